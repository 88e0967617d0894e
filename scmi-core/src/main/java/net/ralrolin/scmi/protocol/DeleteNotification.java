/*
 * XStream delete-notification message that carries a Project next to the fields it inherits from
 * VersionedObject.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("delete-notification")
public class DeleteNotification extends VersionedObject {

    protected Project project;

    public Project getProject() {
        return project;
    }

    public void setProject(Project value) {
        this.project = value;
    }

}
