/*
 * XStream mapping of the project element in SCMI requests: server and project uids, a location,
 * free-form params and a name. In ClearcaseConnectorTest the location names the view, such as
 * "crawl", and params restrict the crawl, such as "vobs=demo". Each value is null when its element
 * is absent.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("project")
public class Project {

    private String serverUid;
    private String projectUid;
    private String location;
    private String params;
    private String projectName;

    public String getServerUid() {
        return serverUid;
    }

    public void setServerUid(String value) {
        this.serverUid = value;
    }

    public String getProjectUid() {
        return projectUid;
    }

    public void setProjectUid(String value) {
        this.projectUid = value;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String value) {
        this.params = value;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String value) {
        this.projectName = value;
    }

}
