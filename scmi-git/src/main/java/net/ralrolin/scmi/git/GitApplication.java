/*
 * Plugs Git support into the SCMI application: init registers GitDownloadHandler with the core's
 * extension registry, and each createProjectHandler call returns a new GitProjectHandler, while
 * configuration creation stays with the default application.
 */
package net.ralrolin.scmi.git;

import net.ralrolin.scmi.DefaultScmiApplication;
import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.git.handler.impl.GitDownloadHandler;
import net.ralrolin.scmi.git.handler.impl.GitProjectHandler;
import net.ralrolin.scmi.internal.ScmiCore;

import org.apache.log4j.Logger;

public class GitApplication extends DefaultScmiApplication {

    Logger logger = Logger.getLogger(GitApplication.class);
    public void init(IScmiCore core) throws Exception {
        super.init(core);
        logger.debug("init()");
        // The cast assumes the core is the ScmiCore implementation, which exposes the extension
        // registry; any other IScmiCore throws ClassCastException here.
        ScmiCore _core = (ScmiCore)core;
        _core.getExtensionRegistry().registerDownloadHandler(GitDownloadHandler.class);
    }

    public IConfiguration createConfiguration() {
        logger.debug("createConfiguration()");
        return super.createConfiguration();
    }

    public IProjectHandler createProjectHandler() {
        logger.debug("createProjectHandler()");
        return new GitProjectHandler();
    }
}
