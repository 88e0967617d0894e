/*
 * XStream delete-response message carrying one Project in addition to the fields inherited from
 * VersionedObject.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("delete-response")
public class DeleteResponse extends VersionedObject {
    private Project project;

    public Project getProject() {
        return project;
    }

    public void setProject(Project value) {
        this.project = value;
    }

}
