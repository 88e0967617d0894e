/*
 * Sets up a ClearCase project from the project record and its configuration, then supplies
 * handlers that share one ClearcaseConfig and one cleartool wrapper. init() must run first. It
 * requires a non-empty location, which is used as the view tag, copies the charset and cleartool
 * path properties, requires the configured view root directory to exist, and parses the project's
 * parameter string, turning a "vobs" entry into a VOB whitelist. The files handler runs a
 * cleartool version check each time it is created; the history handler does not.
 */
package net.ralrolin.scmi.clearcase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ralrolin.scmi.AbstractProjectHandler;
import net.ralrolin.scmi.IProjectConfiguration;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

public class ClearcaseProjectHandler extends AbstractProjectHandler {

	private static final Logger LOGGER = Logger.getLogger(ClearcaseProjectHandler.class);

	private static final String TOOL_PATH_KEY = "scmi.clearcase.toolPath";
	private static final String VIEW_ROOT_KEY = "scmi.clearcase.viewRoot";
	private static final String TOOL_CHARSET_KEY = "scmi.clearcase.charset";

	private ClearcaseConfig _clearcaseConfig;
	private AbstractCleartool _cleartool;

	@Override
	public void init(IScmiCore core, IProjectConfiguration configuration, Project project,
			String projectUid) throws Exception {
		super.init(core, configuration, project, projectUid);
		_cleartool = new Cleartool();

		String location = project.getLocation();
		if (location == null || location.length() == 0) {
			throw new ScmiException(ErrorType.INVALID_CONFIGURATION,
					"No viewtag given in the location field.");
		}
		_clearcaseConfig = new ClearcaseConfig(location, configuration);
		_clearcaseConfig.setCharset(configuration.getProperty(TOOL_CHARSET_KEY));
		_clearcaseConfig.setCleartoolPath(configuration.getProperty(TOOL_PATH_KEY));

		File viewRoot = new File(configuration.getProperty(VIEW_ROOT_KEY));
		if (!viewRoot.exists()) {
			throw new ScmiException(ErrorType.INVALID_CONFIGURATION, VIEW_ROOT_KEY + " was set to "
					+ configuration.getProperty(VIEW_ROOT_KEY) + " but that directory does not exist.");
		}
		_clearcaseConfig.setViewRoot(viewRoot);

		String userParamsList = project.getParams();
		// A null parameter string is treated as empty, so parsing still yields a map and the
		// "vobs" lookup below cannot see null.
		Map<String, String> ralrolinSuppliedParams = ScmiUtil.parseUrlParameters(userParamsList == null ? "" : userParamsList);
		_clearcaseConfig.setParameters(ralrolinSuppliedParams);

		if (ralrolinSuppliedParams.containsKey("vobs")) {
			// Entries are split on commas and trimmed, so a value of "a, b" gives the whitelist
			// ["a", "b"]; an inner empty entry such as in "a,,b" is kept as "".
			String[] vobs = ralrolinSuppliedParams.get("vobs").split(",");
			List<String> vobnameList = new ArrayList<String>(vobs.length);
			for (String vobname : vobs) {
				vobnameList.add(vobname.trim());
			}
			_clearcaseConfig.setVobWhitelist(vobnameList);
		}
	}

	@Override
	protected IFilesRequestHandler createFilesRequestHandler() throws ScmiException {
		// Fails here, before any files handler exists, if the installed cleartool does not pass
		// the check.
		_cleartool.doVersionCheck(_clearcaseConfig);
		return new ClearcaseFilesRequestHandler(_clearcaseConfig, _cleartool,this);
	}

	@Override
	protected IHistoryRequestHandler createHistoryRequestHandler() throws ScmiException {
		return new ClearcaseHistoryRequestHandler(_clearcaseConfig, _cleartool);
	}

	@Override
	public boolean isFilemetadataRequestSupport() {
		return false;
	}
}
