package net.ralrolin.scmi.rtc.core;

import java.io.File;

import net.ralrolin.scmi.AbstractProjectHandler;
import net.ralrolin.scmi.IProjectConfiguration;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.rtc.util.RtcConfiguration;
import net.ralrolin.scmi.rtc.util.RtcUtils;

/**
 * Main class of connectors handling of IBM RTC project: responsible for:
 * getting access to files and its contents inside the RTC repository,
 * getting information of the workspace, project name, etc.
 */
public class RTCProjectHandler extends AbstractProjectHandler implements IProjectHandler {

	private Project project;
	private RtcConfiguration rtcConfig;

	@Override
	public void init(IScmiCore core, IProjectConfiguration configuration, Project project, String projectUid) throws Exception {
		super.init(core, configuration, project, projectUid);
		this.project = project;
		this.rtcConfig = new RtcConfiguration(configuration);
		// Must run before any request handler is created, because both handlers receive this same
		// rtcConfig.
		RtcUtils.buildRTCConfiguration(this.rtcConfig, this.project.getParams());
	}

	protected IFilesRequestHandler createFilesRequestHandler() throws ScmiException {
		// Relies on init having set rtcConfig and project; called earlier, both arguments are
		// null.
		return new RtcFileRequestHandler(this.rtcConfig, this.project);
	}

	protected IHistoryRequestHandler createHistoryRequestHandler() throws ScmiException {
		return new RtcHistoryRequestHandler(this.rtcConfig, this.project);
	}

	/**
	 * get the root directory of cache for RTC project
	 */
	public File getWorkingCopyDirectory() {
		File wc = new File(getProjectStateDirectory().getPath());
		// The mkdirs result is ignored, so the returned directory may not exist if creation fails.
		wc.mkdirs();
		return wc;
	}

	/**
	 * create a file instance for the given file path
	 */
	public File createFile(String fileUri) {
		// The value is taken as a plain path, not parsed as a URI; relative paths resolve against
		// the process working directory.
		return new File(fileUri);
	}

}
