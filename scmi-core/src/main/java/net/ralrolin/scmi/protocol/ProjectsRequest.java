/*
 * XStream projects-request message that holds a server uid and the last projects checkpoint. Its
 * equals and hashCode compare these two fields on top of whatever VersionedObject compares.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("projects-request")
public class ProjectsRequest extends VersionedObject {

    private String serverUid;
    private String lastProjectsCheckpoint;

    public String getServerUid() {
        return serverUid;
    }

    public void setServerUid(String value) {
        this.serverUid = value;
    }

    public String getLastProjectsCheckpoint() {
        return lastProjectsCheckpoint;
    }

    public void setLastProjectsCheckpoint(String lastProjectsCheckpoint) {
        this.lastProjectsCheckpoint = lastProjectsCheckpoint;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash so inherited state counts, then mixes in each field with
        // prime 31; a null field adds 0.
        int result = super.hashCode();
        result = prime * result + ((lastProjectsCheckpoint == null) ? 0 : lastProjectsCheckpoint.hashCode());
        result = prime * result + ((serverUid == null) ? 0 : serverUid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Inherited state is compared first, and a mismatch there returns false before either
        // field is looked at.
        if (!super.equals(obj))
            return false;
        // The exact class comparison comes before the cast and makes an instance of a subclass
        // unequal to a ProjectsRequest.
        if (getClass() != obj.getClass())
            return false;
        ProjectsRequest other = (ProjectsRequest) obj;
        // Null-aware comparison: two null checkpoints are equal, while null against non-null is
        // not; serverUid below follows the same rule.
        if (lastProjectsCheckpoint == null) {
            if (other.lastProjectsCheckpoint != null)
                return false;
        } else if (!lastProjectsCheckpoint.equals(other.lastProjectsCheckpoint))
            return false;
        if (serverUid == null) {
            if (other.serverUid != null)
                return false;
        } else if (!serverUid.equals(other.serverUid))
            return false;
        return true;
    }

}
