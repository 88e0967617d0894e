/*
 * XStream history-request message that names a Project, the last history and files checkpoints the
 * requester holds, and an update cycle.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("history-request")
public class HistoryRequest extends VersionedObject {

    private Project project;
    /**
     * Both checkpoints are plain strings that are stored as given, with no parsing or validation,
     * and null is accepted.
     */
    private String lastHistoryCheckpoint;
    private String lastFilesCheckpoint;
    /**
     * Set through its own setter, separately from any cycle carried in the Project.
     */
    private UpdateCycle updateCycle;

    public Project getProject() {
        return project;
    }

    public void setProject(Project value) {
        this.project = value;
    }

    public String getLastHistoryCheckpoint() {
        return lastHistoryCheckpoint;
    }

    public void setLastHistoryCheckpoint(String value) {
        this.lastHistoryCheckpoint = value;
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
