package net.ralrolin.scmi.rtc;

import com.ibm.team.repository.client.TeamPlatform;

import net.ralrolin.scmi.DefaultScmiApplication;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.internal.ScmiCore;
import net.ralrolin.scmi.rtc.core.RTCProjectHandler;
import net.ralrolin.scmi.rtc.core.RtcDownloadHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class that is instantiated to connect via a SCMI connector to an SCM system. Responsible for creating project
 * handlers for each individual project.
 */
public class RtcApplication extends DefaultScmiApplication {
    public static final Logger LOGGER = LoggerFactory.getLogger(RtcApplication.class);

    @Override
    public void init(IScmiCore core) throws Exception {
        super.init(core);
        // Init fails with ClassCastException unless the core is a ScmiCore, since the extension
        // registry is only reached through that type.
        ScmiCore scmiCore = (ScmiCore)core;
        scmiCore.getExtensionRegistry().registerDownloadHandler(RtcDownloadHandler.class);

        // Started only after the download handler is registered; dispose shuts the platform down
        // again.
        TeamPlatform.startup();
    }

    @Override
    public void dispose() {
        super.dispose();

        // Runs after the base disposal, so anything it releases still has the platform running.
        TeamPlatform.shutdown();
    }

    /**
     * Called to create project handler for each project.
     */
    public IProjectHandler createProjectHandler() {
        return new RTCProjectHandler();
    }

}
