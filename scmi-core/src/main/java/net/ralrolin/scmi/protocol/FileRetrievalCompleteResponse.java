/*
 * XStream fileRetrievalComplete-response message that carries a Project alongside the fields
 * inherited from VersionedObject.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("fileRetrievalComplete-response")
public class FileRetrievalCompleteResponse extends VersionedObject {
    private Project project;

    public Project getProject() {
        return project;
    }

    public void setProject(Project value) {
        this.project = value;
    }

}
