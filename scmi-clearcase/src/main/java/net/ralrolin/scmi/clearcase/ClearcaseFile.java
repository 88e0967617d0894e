package net.ralrolin.scmi.clearcase;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.protocol.EventType;

public class ClearcaseFile extends ScmiFile {
    
    /** The revision is the both branch and revision number, concatenated */
    private String _branchAndRevision;
    
    /** The branch */
    private String _branch;
    
    /** The minor revision version */
    private int _revisionNumber;
    
    /**
     * The revision must be a decimal integer, or parseInt throws NumberFormatException. The branch
     * is joined without a separator, so "\main\" and "4" give "\main\4".
     */
    public ClearcaseFile(EventType eventType, String path, String branch, String revision) {
        // The superclass gets the bare revision, while getRevision returns branch plus revision.
        super(eventType, path, revision);
        _branchAndRevision = branch + revision;
        _branch = branch;
        _revisionNumber = Integer.parseInt(revision);
    }
    
    public String getBranch() {
        return _branch;
    }
    
    public int getRevisionNumber() {
        return _revisionNumber;
    }

    /**
     * The branch plus the revision number, used for downloading a specific
     * file at a requested version. For example "\main\1234".
     */
    public String getRevision() {
        return _branchAndRevision;
    }
    
}
