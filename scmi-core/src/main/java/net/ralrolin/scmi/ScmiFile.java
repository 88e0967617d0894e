package net.ralrolin.scmi;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralrolin.resourcedefs.customfield.CustomGroupField;
import net.ralrolin.resourcedefs.customfield.ICustomField;
import net.ralrolin.resourcedefs.customfield.ICustomFieldHolder;
import net.ralrolin.scmi.protocol.EventType;

import org.apache.hadoop.io.Writable;

/**
 * This class represents a file returned by the source control system
 */
public class ScmiFile implements ICustomFieldHolder, Writable {   
    /*
     * NOTE: make sure to bump WRITABLE_FORMAT_VERSION as changes are made to the write
     */
	private static final int WRITABLE_FORMAT_VERSION = 4;

	/**
	 * equals and hashCode use action, custom fields, last modified, path, revision and size;
	 * _resource, _downloadHandlerId and _urlParameters take no part in them, and _resource is not
	 * written by write.
	 */
	private EventType _action;
	private String _path;
	private String _revision;
	private Object _resource;
	private CustomGroupField _customFields = new CustomGroupField("root");
	private Long _lastModified;
	private Long _size;
    private String _downloadHandlerId;	
    // Map of parameters that will be used in URL for downloading file contents
	private Map<String, String> _urlParameters = new HashMap<String, String>();

	
	/**
	 * Default constructor. Lets the class be used as writable.
	 */
	public ScmiFile() { 
	}

   /**
     * Constructor
     *
     * @param type the type of operation that was performed on the file
     * @param path the path to the file
     * @param revision the revision identifier of this file
     */
    
    public ScmiFile (EventType type, String path, String revision) {this(type, path, revision, null, null);}

    /**
     * Constructor 
     * 
     * @param type the type of operation that was performed on the file
     * @param path the path to the file
     * @param revision the revision identifier of this file
     * @param size the size of the file on the repository
     * @param lastModified the date of the last modification on the repository
     */
    public ScmiFile (EventType type, String path, String revision, Long size, Long lastModified) {
    	_action = type;
    	_path = path;
    	_revision = revision;
    	_lastModified = lastModified;
    	_size = size;
    }

   /**
     * Get the type of change that was performed on the file
     *
     * @return the action that was performed
     */
    public EventType getAction() {
        return _action;
    }
    
    /**
     * Set the type of change that was performed on the file
     * 
     * @param eventType The event type
     */
    public void setAction(EventType eventType){
    	_action = eventType;
    }
    
    /**
     * Get the path of this file, relative to the SCM
     *
     * @return the path to this file on the remote
     */
    public String getPath() {
        return _path;
    }

    /**
     * Set the path of this file. Should be relative to the SCM.
     * 
     * @param path The path to the file
     */
    public void setPath(String path){
    	_path = path;
    }
    
    /**
     * Get the revision of this file
     *
     * @return the revision identifier
     */
    public String getRevision() {
        return _revision;
    }

    /**
     * Set the revision of this file
     * 
     * @param value The revision identifier
     */
    public void setRevision(String value){
    	_revision = value;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_action == null) ? 0 : _action.hashCode());
        result = prime * result
                + ((_customFields == null) ? 0 : _customFields.hashCode());
        result = prime * result
                + ((_lastModified == null) ? 0 : _lastModified.hashCode());
        result = prime * result + ((_path == null) ? 0 : _path.hashCode());
        result = prime * result
                + ((_revision == null) ? 0 : _revision.hashCode());
        result = prime * result + ((_size == null) ? 0 : _size.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ScmiFile other = (ScmiFile) obj;
        if (_action == null) {
            if (other._action != null)
                return false;
        } else if (!_action.equals(other._action))
            return false;
        if (_customFields == null) {
            if (other._customFields != null)
                return false;
        } else if (!_customFields.equals(other._customFields))
            return false;
        if (_lastModified == null) {
            if (other._lastModified != null)
                return false;
        } else if (!_lastModified.equals(other._lastModified))
            return false;
        if (_path == null) {
            if (other._path != null)
                return false;
        } else if (!_path.equals(other._path))
            return false;
        if (_revision == null) {
            if (other._revision != null)
                return false;
        } else if (!_revision.equals(other._revision))
            return false;
        if (_size == null) {
            if (other._size != null)
                return false;
        } else if (!_size.equals(other._size))
            return false;
        return true;
    }
    
    /**
     * Returns details on the event
     * 
     * @return a human-readable representation of the event
     */
    @Override
    public String toString() {
    	// A null action is shown as a placeholder so toString works on a partly built file.
    	if (getAction() != null)
    		return getPath() + " (" + getAction().value() + " at revision " + getRevision() + ")";
    	else
    		return getPath() + " ( [null action] at revision " + getRevision() + ")";
    }
    
    /////////////////
    // ICustomFieldHolder methods below
    /////////////////
    
	/**
	 * Sets the resource as something separate from the resource beans that might
	 * be worth holding on to
	 * 
	 * @param resource The resource itself
	 */
	public void setResource(Object resource) {
		_resource = resource;
	}
	
	/**
	 * Gets the resource as something separate from the resource beans that might
	 * be worth holding on to
	 * 
	 * @return The resource if it was set earlier
	 */
	public Object getResource() {
		return _resource;
	}

	public void addCustomField(ICustomField customField) {
		_customFields.addCustomField(customField);
	}

	@Override
	public List<ICustomField> getCustomFields() {
		return _customFields.getCustomFields();
	}
	
    /**
     * Replace the custom fields of the resource
     * 
     * @param customFields the fields to store
     */
    public void setCustomFields(List<ICustomField> customFields) {
    	// Replaces the group instead of clearing it; a null list throws NullPointerException from
    	// the loop.
    	_customFields = new CustomGroupField("root");
        for (ICustomField customField : customFields)
        	addCustomField(customField);
    }



	/////////////////
	// Writable methods below
	/////////////////
	/** 
	 * Read the data in this resource
	 * 
	 * @param in stream to read data from
	 * @throws IOException if there is an error reading the field
	 */
	@Override
	public void readFields(DataInput in) throws IOException {
		// The leading version decides which fields follow. A version newer than
		// WRITABLE_FORMAT_VERSION is rejected; older ones are read with the fields they lack
		// skipped.
		int formatVersion = in.readInt();
		if (formatVersion > WRITABLE_FORMAT_VERSION) {
			throw new IOException("Unsupported ScmiFile format version " + formatVersion);
		}
		_path = in.readUTF();
		// The action is stored by enum name, so renaming an EventType constant breaks reading
		// stored data; an unknown name throws IllegalArgumentException.
		_action = EventType.valueOf(in.readUTF());
		_revision = in.readUTF();

		// Size and last-modified exist from version 2 on, each preceded by a presence flag as
		// written by write.
		if (formatVersion > 1) {
			if (in.readBoolean()) {
				_size = in.readLong();			
			} else {
				_size = null;
			}
			
			if (in.readBoolean()) {
				_lastModified = in.readLong();
			} else {
				_lastModified = null;
			}
		}

		// Custom fields come right after the fixed fields in every version; this order must match
		// write.
		_customFields.readFields(in);
		// Cleared first because Hadoop may reuse one instance for many records, and earlier
		// parameters would otherwise remain.
		_urlParameters.clear();
		
		// The download handler id and URL parameters exist from version 3 on.
		if (formatVersion > 2) {
			if (in.readBoolean()) {
				_downloadHandlerId = in.readUTF();
			} else {
				_downloadHandlerId = null;						
			}
			
			// A count, then that many key/value pairs.
			int parameters = in.readInt();
			for (int i = 0; i < parameters; ++i) {
				String key = in.readUTF();
				String value = in.readUTF();
				_urlParameters.put(key, value);
			}
		}
	}

	/**
	 * Writes down the data in this resource
	 * 
	 * @param out output buffer to write the data to
	 * @throws IOException if there is an error writing the field
	 */
	public void write(DataOutput out) throws IOException {
		// Always writes the current version with every field, in the order readFields expects.
		// Path, action and revision must be non-null here, since writeUTF and name() throw on
		// null.
		out.writeInt(WRITABLE_FORMAT_VERSION);
		out.writeUTF(_path);
		out.writeUTF(_action.name());
		out.writeUTF(_revision);

		// A presence flag precedes each optional long, so null survives the round trip.
		out.writeBoolean(_size != null);
		if (_size != null) {
			out.writeLong(_size);
		}
		out.writeBoolean(_lastModified != null);
		if (_lastModified != null) {
			out.writeLong(_lastModified);
		}
		
		_customFields.write(out);
		
        out.writeBoolean(_downloadHandlerId != null);
        if (_downloadHandlerId != null) {
            out.writeUTF(_downloadHandlerId);
        }
		// Keys and values must be non-null, as each is written with writeUTF.
		out.writeInt(_urlParameters.size());
		for (Map.Entry<String, String> p : _urlParameters.entrySet()) {
			out.writeUTF(p.getKey());
			out.writeUTF(p.getValue());
		}
	}

	/**
	 * @return the date of the last file change
	 */
	public Long getLastModified() {
		// Milliseconds since the epoch, per the setter; null when not set.
		return _lastModified;
	}

	/**
	 * @param lastModified the last modified date to set in milliseconds since the epoch
	 */
	public void setLastModified(Long lastModified) {
		_lastModified = lastModified;
	}

	/**
	 * @return the size of the file
	 */
	public Long getSize() {
		return _size;
	}

	/**
	 * @param size the size of the file to set
	 */
	public void setSize(Long size) {
		_size = size;
	}

	/**
	 * @return name of the file
	 */
	public String getName() {
		// Last segment of the path as java.io.File splits it, e.g. "src/a/B.java" gives "B.java".
		return new File(_path).getName();
	}

    /**
     * @return ID of the download handler that provides access to this file.
     */
	public String getDownloadHandlerId() {
        return _downloadHandlerId;
    }

    public Map<String, String> getUrlParameters() {
	    // The map itself, not a copy: entries callers add are written by write.
	    return _urlParameters;
    }

    public void setDownloadHandlerId(String downloadHandlerId) {
        _downloadHandlerId = downloadHandlerId;
    }

    public List<ICustomField> getCustomFields(String name) {
	    return _customFields.getCustomFields(name);
    }

}
