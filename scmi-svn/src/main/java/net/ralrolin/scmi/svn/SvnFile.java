package net.ralrolin.scmi.svn;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.protocol.EventType;

import org.apache.hadoop.io.Writable;
import org.tmatesoft.svn.core.SVNNodeKind;

/**
 * SVN representation of a file: a snapshot of file state at a given revision.
 */
public class SvnFile extends ScmiFile implements Writable {
    /**
     * No constructor sets this, so it stays null until setNodeKind is called.
     */
    private SVNNodeKind _nodeKind;

    /**
     * Typical convenience constructor for creating an instance of this class.
     */
    public SvnFile(EventType type, String path, long revision, long lastModified, long size) {
        // Takes lastModified before size, the reverse of the other constructor; revision 42
        // becomes the string "42".
        super(type, path, Long.toString(revision), size, lastModified);
    }

    public SvnFile(EventType type, String path, String revision, long size, long lastModified) {
        super(type, path, revision, size, lastModified);
    }

    /**
     * Empty instance, to be filled when read back as a {@link Writable}.
     */
    public SvnFile() {
    }


    public SVNNodeKind getNodeKind() {
        return _nodeKind;
    }

    public void setNodeKind(SVNNodeKind nodeKind) {
        _nodeKind = nodeKind;
    }
}
