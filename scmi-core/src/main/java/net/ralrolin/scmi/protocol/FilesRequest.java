/*
 * XStream mapping of a files-request element, with the protocol version as an attribute inherited
 * from VersionedObject. The request carries the project, an optional last files checkpoint and an
 * update cycle. ClearcaseConnectorTest leaves the checkpoint out for a full crawl and sends one
 * for an incremental crawl.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("files-request")
public class FilesRequest extends VersionedObject {

    private Project project;
    private String lastFilesCheckpoint;
    private UpdateCycle updateCycle;

    public Project getProject() {
        return project;
    }

    public void setProject(Project value) {
        this.project = value;
    }

    public String getLastFilesCheckpoint() {
        return lastFilesCheckpoint;
    }

    public void setLastFilesCheckpoint(String value) {
        this.lastFilesCheckpoint = value;
    }

    public UpdateCycle getUpdateCycle() {
        return updateCycle;
    }

    public void setUpdateCycle(UpdateCycle updateCycle) {
        this.updateCycle = updateCycle;
    }

}
