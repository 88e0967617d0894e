/*
 * Describes one connection entry: a location, params, an alias and two optional names. It can be
 * shallow-cloned and written to or read from a Hadoop binary stream. write sends a version int,
 * then three strings through Text, then a presence flag before each nullable name. readFields
 * reads that same sequence in the same order and rejects any version newer than its own.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

@XStreamAlias("connection")
public class Connection implements Cloneable, Writable {
    /**
     * Written first by write; readFields accepts any version up to this value and rejects higher
     * ones.
     */
    private static final int WRITABLE_VERSION = 2;

    /**
     * location, params and alias start as empty strings, so the four-argument constructor leaves
     * alias empty.
     */
    private String location = "";
    private String params = "";
    private String alias = "";
    private String hostName;
    private String locationName;

    public Connection() {
    }

    public Connection(String location, String params, String hostName, String locationName) {
        this.location = location;
        this.params = params;
        this.hostName = hostName;
        this.locationName = locationName;
    }

    public Connection(String location, String params, String alias, String hostName, String locationName) {
        this.location = location;
        this.params = params;
        this.alias = alias;
        this.hostName = hostName;
        this.locationName = locationName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String value) {
        this.params = value;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String value) {
        this.alias = value;
    }

    @Override
    public Connection clone() {
        try {
            // A shallow copy is enough because every field is an immutable String.
            return (Connection) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        int version = in.readInt();
        if (version > WRITABLE_VERSION) {
            throw new IOException("unrecognized Connection version: " + version);
        }

        location = Text.readString(in);
        params = Text.readString(in);
        // A version 1 stream carries no alias string, so alias becomes empty instead of swallowing
        // the bytes of the next field.
        alias = version > 1 ? Text.readString(in) : "";

        // A false flag means write saw a null name, and nothing follows it in the stream.
        if (in.readBoolean()) {
            hostName = in.readUTF();
        } else {
            hostName = null;
        }

        if (in.readBoolean()) {
            locationName = in.readUTF();
        } else {
            locationName = null;
        }

    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(WRITABLE_VERSION);

        Text.writeString(out, getLocation());
        Text.writeString(out, getParams());
        Text.writeString(out, getAlias());

        // Each nullable name gets a boolean flag because writeUTF cannot encode null; readFields
        // restores null when the flag is false.
        out.writeBoolean(getHostName() != null);
        if (getHostName() != null) {
            out.writeUTF(getHostName());
        }

        out.writeBoolean(getLocationName() != null);
        if (getLocationName() != null) {
            out.writeUTF(getLocationName());
        }
    }
}
