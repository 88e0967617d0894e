/*
 * XStream projects-response message that carries a projects checkpoint and the list of project
 * definitions it covers.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("projects-response")
public class ProjectsResponse extends VersionedObject {
    private String projectsCheckpoint;
    /**
     * Starts empty and has no setter, so callers add definitions to the live list returned by the
     * getter.
     */
    private List<ProjectDefinition> projectDefinitions = new ArrayList<ProjectDefinition>();

    public List<ProjectDefinition> getProjectDefinitions() {
        return projectDefinitions;
    }

    public String getProjectsCheckpoint() {
        return projectsCheckpoint;
    }

    public void setProjectsCheckpoint(String projectsCheckpoint) {
        this.projectsCheckpoint = projectsCheckpoint;
    }
}
