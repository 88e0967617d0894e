package net.ralrolin.scmi.svn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import net.ralrolin.scmi.AbstractProjectHandler;
import net.ralrolin.scmi.IProjectConfiguration;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.DefaultFileFilter;
import net.ralrolin.scmi.filesrequest.EnvironmentFileFilter;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.internal.ScmiCore;
import net.ralrolin.scmi.plugin.IScmiPlugin;
import net.ralrolin.scmi.plugin.filter.FileFilterIterator;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.wc.ISVNOptions;

/**
 * A project handler for subversion projects.
 */
public class SvnProjectHandler extends AbstractProjectHandler implements ISvnProjectHandler {
	private static final Logger LOG = Logger.getLogger(SvnProjectHandler.class);
	private SvnConfiguration _svnConfig;
	private ISvnClient _svnClient;
	private ISVNOptions _options;

	public static String WORKING_COPY_DIR = "working-copy";
	public static String DELETE_WORKING_COPY = "scmi.cacheless";
	public static String HAS_FILE_METADATA = "scmi.file.metadata";
	public static String LOG_SKIPPED_FILE_PATH = "scmi.filter.log.path";
	/**
	 * Stores filters and the property files for projects locate in project-filters folder.
	 *
	 */
	public static String PROJECT_FILTERS = "project-filters";
	
	private boolean _deleteWorkingCopy;
	private boolean _hasFileMetaData;
	
	private boolean _logSkippedFilePath;
	/**
	 * Pre-file filters for svnkit, keyed by project uid.
	 */
	private Map<String,DefaultFileFilter> fileFilters = new HashMap<String,DefaultFileFilter>();
	
	public SvnProjectHandler(ISVNOptions options) {
		_options = options;
	}

	/**
	 * Sets up the handler for one project. super.init must run first, because getCore() and the
	 * project state directory used below depend on it. A missing or empty location fails before
	 * any filter, client or working copy is set up.
	 */
	public void init(IScmiCore core, IProjectConfiguration configuration, Project project, String projectUid) throws Exception {
		LOG.debug("SvnProjectHandler initialising...");
		
		super.init(core, configuration, project, projectUid);
		String location = project.getLocation();
		if (location == null || location.length() == 0) {
			throw new ScmiException(ErrorType.INVALID_CONFIGURATION, "No svn repository given.");
		}
		
		// Boolean.parseBoolean gives false for a missing (null) property, so all three flags are
		// off unless set to "true".
		_deleteWorkingCopy = Boolean.parseBoolean(configuration.getProperty(DELETE_WORKING_COPY));
		_hasFileMetaData = Boolean.parseBoolean(configuration.getProperty(HAS_FILE_METADATA));

		_logSkippedFilePath = Boolean.parseBoolean(configuration.getProperty(LOG_SKIPPED_FILE_PATH));
		
		//Set pre-file filter for svnkit.
		IScmiPlugin filterPlugin = core.getPlugin("net.ralrolin.scmi.plugin.filter");
		// Without the filter plug-in no pre-filter is stored, and getPreFileFilter then returns
		// null for this project.
		if (null != filterPlugin) {
			synchronized (fileFilters) {
				// Only the first init for a given projectUid stores a filter. Later inits keep the
				// cached one even if the filter settings have changed.
				if (!fileFilters.containsKey(projectUid)) {
					LOG.info("Set pre-filter for svnkit with projectUid: " + projectUid);
					fileFilters.put(projectUid, createFileFilter(configuration, project.getProjectName()));
					LOG.info(String.format("Set pre-filter for svnkit with projectUid %s successfully.", projectUid));
				}
			}
		}
		SvnCredentials credentials = getSvnApplication().createCredentials(configuration, project.getParams());
		_svnClient = getSvnApplication().createSvnClient(configuration, credentials);
		
		// getWorkingCopyDirectory creates the working copy folder as a side effect, so it exists
		// before SvnConfiguration is built.
		_svnConfig = new SvnConfiguration(getSvnApplication().createSvnUrl(location), credentials.getUsername(),
				credentials.getPassword(), _options, getWorkingCopyDirectory(), new File(configuration.getTempDirectory()), _deleteWorkingCopy, _hasFileMetaData);
	}
	
	/**
	 * According to sub filter to create file filter.
	 * @param configuration
	 * @param projectName
	 * @return
	 * @throws Exception
	 */
	public DefaultFileFilter createFileFilter(IProjectConfiguration configuration,String projectName) throws Exception{
		//1.pick up filter from filter.properties.it will be the default filter if subfilter was not specific.
		//The default filter will be override
		String excludeDirs   = configuration.getProperty("net.ralrolin.scmi.plugin.filter.dirs.exclude", ""); //$NON-NLS-1$
		String includeDirs   = configuration.getProperty("net.ralrolin.scmi.plugin.filter.dirs.include", ""); //$NON-NLS-1$
		String excludeFiles  = configuration.getProperty("net.ralrolin.scmi.plugin.filter.files.exclude", ""); //$NON-NLS-1$
		String includeFiles  = configuration.getProperty("net.ralrolin.scmi.plugin.filter.files.include", ""); //$NON-NLS-1$
		boolean subfiltersEnabled = Boolean.parseBoolean(configuration.getProperty("net.ralrolin.scmi.plugin.filter.subfilters.enabled", "").trim());
		//2.based on the sub filter setting,pick up the correct filter if it is true.
		if (subfiltersEnabled) {//First to check if property of subfilters enabled is there.
			File projectFilters = new File(PROJECT_FILTERS);
			if (!projectFilters.exists()) {//Check if Folder "project-filters" exist.
				projectFilters = new File(System.getProperty("user.dir"), PROJECT_FILTERS);
				if (!projectFilters.exists()) {
					throw new ScmiException(ErrorType.INTERNAL_ERROR, "Could not find folder " + PROJECT_FILTERS);
				}
			}
			// If the project-filters path exists but is not a directory, the defaults are used.
			if (projectFilters.isDirectory()) {
				LOG.debug(PROJECT_FILTERS+" folder exist.");
				File[] files = projectFilters.listFiles();
				// The first file whose "projects" list holds the name wins, and the loop stops
				// there. listFiles gives no fixed order, so a project named in two sub-filters may
				// get either one.
				for (int i = 0; i < files.length; i++) {//Iterate all files in Folder "project-filters".
					String subFilterName = files[i].getName();
					// With a blank project name no sub-filter is read, and the default
					// filter.properties values stay.
					if (StringUtils.isNotBlank(projectName)) {
						LOG.debug(String.format("Loading filter property file with name %s for project %s", subFilterName,projectName));
						Properties properties = loadProperties(projectFilters, subFilterName);
						boolean isExist = checkProjectInSubfilter(properties, projectName);
						if (isExist) {
							LOG.debug(String.format("Project: %s will use sub filter with filter content %s", projectName,subFilterName));
							excludeDirs   = properties.getProperty("dirs.exclude",  "");   //$NON-NLS-1$
							includeDirs   = properties.getProperty("dirs.include",  "");   //$NON-NLS-1$
							excludeFiles  = properties.getProperty("files.exclude", "");   //$NON-NLS-1$
							includeFiles  = properties.getProperty("files.include", "");   //$NON-NLS-1$
							break;
						}
					}
				}
			}
		}
		// Every value defaults to "". When no sub-filter matches, the filter.properties values are
		// used.
		return new EnvironmentFileFilter(excludeFiles, includeFiles, excludeDirs, includeDirs);
	}

	
	public SvnApplication getSvnApplication() {
		return (SvnApplication) getCore().getApplication();
	}

	/**
	 * Returns the location of the working copy, creating it if needed.
	 * 
	 * @return The working copy directory.
	 */
	public File getWorkingCopyDirectory() {
		File wc = new File(getProjectStateDirectory(), WORKING_COPY_DIR);
		wc.mkdirs();
		return wc;
	}

	protected IHistoryRequestHandler createHistoryRequestHandler() throws ScmiException {
		return new SvnHistoryRequestHandler(_svnConfig, _svnClient);
	}

	protected IFilesRequestHandler createFilesRequestHandler() throws ScmiException {
		return new SvnFilesRequestHandler(_svnConfig, _svnClient);
	}

	private ArrayList<FileUriMapper> _mappers = new ArrayList<FileUriMapper>();

	public void registerFileUriMapper(FileUriMapper mapper) {
		_mappers.add(mapper);
	}

	public File createFile(String fileUri, String revision) {
		// Mappers are tried in registration order, and the first that can map the URI wins.
		// Otherwise the path is taken relative to the working copy.
		for (FileUriMapper mapper : _mappers) {
			if (mapper.canMap(fileUri)) {
				return new File(mapper.map(fileUri));
			}
		}
		return new File(_svnConfig.getWorkingCopy(), fileUri);

	}

	public SvnConfiguration getSvnConfig() {
		return _svnConfig;
	}

	protected void onFileRetrievalCompleteNotification() {
		// In cacheless mode the working copy is removed once retrieval is done. A delete failure
		// is logged and not passed on.
		if (this._deleteWorkingCopy) {
			try {
				FileUtils.deleteDirectory(_svnConfig.getWorkingCopy());
			} catch (IOException e) {
				LOG.error("Error when deleting the working copy if the value of scmi.cacheless is true in the svn.properties file: ",e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @param folder
	 *            the project-filters folder, read when the class path holds no such file.
	 * @param proFileName
	 *            the file name of filter which will depends on the resource file name.
	 * @throws FileNotFoundException
	 */
	private Properties loadProperties(File folder, String proFileName) throws FileNotFoundException {
		Properties properties = new Properties();
		if (null != proFileName) {
			// The class path copy is read first. The folder file is read only when the class path
			// has no such resource.
			InputStream inputStream = this.getClass().getClassLoader()
					.getResourceAsStream(PROJECT_FILTERS + File.separator + proFileName);
			if (null == inputStream) {//Fall back to a plain file.
				File proFile = new File(folder, proFileName);
				if (!proFile.exists()) {
					throw new FileNotFoundException("File not found: " + proFileName);
				}
				inputStream = new FileInputStream(proFile);
			}
			// A load failure is only logged. The caller then gets empty or partly filled
			// properties, which match no project.
			try {
				properties.load(inputStream);
			} catch (IOException e) {
				LOG.error("Load properties file " + proFileName + " went wrong as",e);
			}finally {
				ScmiUtil.safeClose(inputStream);
			}
		}
		return properties;
	}
	
	/**
	 * Check the current project is in projects for sub filter.
	 * @param properties the properties file of sub filters.
	 * @param projectName the project name.
	 * @return
	 */
	private boolean checkProjectInSubfilter(Properties properties,
			String projectName) {
		// Names in "projects" are split on commas, so a comma inside a name is written as %2C (any
		// case). Example: "Alpha, My%2cApp" matches "Alpha" and "My,App".
		String regex = "%2C";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		boolean isExist = false;
		String projectNamesPro = properties.getProperty("projects");
		if (null!=projectNamesPro) {
			String[] projectNames = projectNamesPro.split(",");
			for (String name : projectNames) {
				if (StringUtils.isNotBlank(name)) {
					name = pattern.matcher(name).replaceAll(",");
					// The match is exact and case-sensitive after trimming the decoded entry.
					if (projectName.equals(name.trim())) {
						isExist = true;
						break;
					}
				}
			}
		}
		return isExist;
	}
	
	/**
	 * Returns null for a projectUid that was never initialised with the filter plug-in present.
	 */
	public DefaultFileFilter getPreFileFilter(String projectUid) {
		return fileFilters.get(projectUid);
	}
}
