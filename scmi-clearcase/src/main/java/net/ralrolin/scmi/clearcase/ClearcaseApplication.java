/*
 * Plugs ClearCase into DefaultScmiApplication. Each call creates a new ClearcaseProjectHandler,
 * and ClearcaseDownloadHandler is the default download handler class.
 */
package net.ralrolin.scmi.clearcase;

import net.ralrolin.scmi.DefaultScmiApplication;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;

/**
 * ClearCase provider
 */
public class ClearcaseApplication extends DefaultScmiApplication {
    
    public IProjectHandler createProjectHandler() {
        return new ClearcaseProjectHandler();
    }

    public Class<? extends IDownloadHandler> getDefaultDownloadHandler() {
        return ClearcaseDownloadHandler.class;
    }

}
