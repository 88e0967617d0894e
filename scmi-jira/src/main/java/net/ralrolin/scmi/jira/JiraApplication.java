/*
 * Plugs the tracker integration into the default application by supplying JiraProjectHandler for
 * projects and JiraDownloadHandler as the default download handler class.
 */
package net.ralrolin.scmi.jira;

import net.ralrolin.scmi.DefaultScmiApplication;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;

public class JiraApplication extends DefaultScmiApplication {

    public IProjectHandler createProjectHandler() {
        return new JiraProjectHandler();
    }

    public Class<? extends IDownloadHandler> getDefaultDownloadHandler() {
        return JiraDownloadHandler.class;
    }

}
