/*
 * XStream files-response message that returns a Project together with a files checkpoint. The
 * checkpoint is kept as an opaque string that is neither parsed nor checked here.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("files-response")
public class FilesResponse extends VersionedObject {

    protected Project project;
    protected String filesCheckpoint;

    public Project getProject() {
        return project;
    }

    public void setProject(Project value) {
        this.project = value;
    }

    public String getFilesCheckpoint() {
        return filesCheckpoint;
    }

    public void setFilesCheckpoint(String value) {
        this.filesCheckpoint = value;
    }

}
