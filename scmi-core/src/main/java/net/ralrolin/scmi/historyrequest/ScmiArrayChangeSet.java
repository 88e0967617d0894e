/*
 * Change set that keeps its files in an in-memory list. It can copy any IScmiChangeSet by draining
 * that set's file iterator, and it is written to and read from Hadoop streams as a Writable.
 * ChangeSetSorter stores these objects in sequence and map files, and Commit appends files through
 * getFiles. Equality checks the inherited fields and then compares the file lists without regard
 * to order.
 */
package net.ralrolin.scmi.historyrequest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.ralrolin.scmi.DisposableArrayIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.hadoop.io.Writable;

public class ScmiArrayChangeSet extends AbstractScmiChangeSet implements Writable {

	private List<ScmiFile> _files = new ArrayList<ScmiFile>();

	/**
	 * The no-argument constructor lets Hadoop create an empty instance, which readFields then
	 * fills in place.
	 */
	public ScmiArrayChangeSet() {

	}

	public ScmiArrayChangeSet(String author, Date date, String id, 
	        String comment) {
		setAuthor(author);
		setDate(date);
		setId(id);
    	setComment(comment);
	}
	
	public ScmiArrayChangeSet(IScmiChangeSet changeSet) throws ScmiException {
	    super(changeSet);
	    IDisposableIterator<? extends ScmiFile> fileIterator = changeSet.createFileIterator();
        try {
            while (fileIterator.hasNext()) {
                _files.add(fileIterator.next());
            }
        } finally {
            // The source's file iterator is disposed even when reading a file fails.
            ScmiUtil.safeDispose(fileIterator);
        }
	}

	public IDisposableIterator<ScmiFile> createFileIterator() {
		if (_files == null) {
			return null;
		}

		return new DisposableArrayIterator<ScmiFile>(_files);
	}

	public void setFiles(List<ScmiFile> files) {
		// The list passed in is copied, so later changes to the caller's list do not reach this
		// change set.
		_files = new ArrayList<ScmiFile>(files);
	}

	public void setFiles(ScmiFile... files) {
		_files = new ArrayList<ScmiFile>(Arrays.asList(files));
	}

	/**
	 * The live list is returned, so additions made by callers such as Commit.addFiles change this
	 * change set directly.
	 */
	public List<ScmiFile> getFiles() {
		return _files;
	}

	// ===========================================================================
	// Hadoop Writable implementation
	// ===========================================================================
	public void readFields(DataInput input) throws IOException {
		// Fields are read in exactly the order write emits them: id, date, comment, author, file
		// count, then action, path and revision for each file. Changing one method without the
		// other makes stored files unreadable.
		setId(input.readUTF());
		setDate(new Date(input.readLong()));
		setComment(input.readUTF());
		setAuthor(input.readUTF());

		// The list is replaced rather than appended to, so a reused instance does not keep the
		// files of a previous record.
		_files = new ArrayList<ScmiFile>();
		int numberOfFiles = input.readInt();
		for (int i = 0; i < numberOfFiles; i++) {
			// The action is stored as the ordinal of EventType. Reordering or inserting enum
			// constants changes how existing data is read back.
			_files.add(new ScmiFile(EventType.values()[input.readInt()], input
					.readUTF(), input.readUTF()));
		}
	}

	public void write(DataOutput output) throws IOException {
		ScmiUtil.writeUtf(output, getId());
		output.writeLong(getDate().getTime());
		ScmiUtil.writeUtf(output, getComment());
		ScmiUtil.writeUtf(output, getAuthor());

		// The count prefix tells readFields how many file triples follow.
		output.writeInt(_files.size());
		for (ScmiFile file : _files) {
			output.writeInt(file.getAction().ordinal());
			ScmiUtil.writeUtf(output, file.getPath());
			ScmiUtil.writeUtf(output, file.getRevision());
		}
	}

	@Override
	public String toString() {
		// Only the date is shown, and a null date is guarded against.
		if (getDate() != null) {
			return "ScmiArrayChangeSet[date=" + getDate().getTime() + "]";
		} else {
			return "ScmiArrayChangeSet[date=undefined]";
		}
	}

	// ===========================================================================
	// End
	// ===========================================================================
	public void addFile(ScmiFile file) {
		_files.add(file);
	}
	
	
	@Override
	public boolean equals(Object obj){
		if(!super.equals(obj)) return false;
		if(obj instanceof ScmiArrayChangeSet){
			ScmiArrayChangeSet other=(ScmiArrayChangeSet)obj;
			// Sizes are compared first. The containment loop then ignores the order of the files.
			if(_files.size()!=other.getFiles().size())return false;
			for(ScmiFile file:_files){
				if(!other.getFiles().contains(file))return false;
			}
			return true;
		}
		return false;
	}
}
