package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Base of every SCMI request and response: the protocol version is the element's <code>version</code> attribute.
 */
public class VersionedObject {

    @XStreamAsAttribute
    private int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Equality and hash use only the exact class and the version, so subclass fields never affect
     * them; two requests of one type and version compare equal.
     */
    @Override
    public int hashCode() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return version == ((VersionedObject) obj).version;
    }

}
