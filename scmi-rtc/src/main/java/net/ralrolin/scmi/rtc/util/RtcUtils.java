/*
 * Supports an RTC source-control integration in three ways: opening an authenticated repository
 * connection, building configuration from two classpath property files plus a URL-style parameter
 * string, and keeping an on-disk cache of stream and component folders under a project state
 * directory. Change detection compares a cached component folder with a freshly filled temporary
 * folder by relative path and MD5, and tags RTCFile entries as added, updated or removed.
 * replaceCompPath then moves the temporary folder into the cached folder's place, so it must run
 * after the comparison that reads both. Folder names are escaped and, on a name collision,
 * suffixed with "[id]" through composeName. The lookup methods check the suffixed form before the
 * plain one.
 */
package net.ralrolin.scmi.rtc.util;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.IFileContentManager;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IVersionableManager;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import net.ralrolin.scmi.IProjectConfiguration;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.EnvironmentFileFilter;
import net.ralrolin.scmi.filesrequest.IFileFilter;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.rtc.RtcApplication;
import net.ralrolin.scmi.rtc.entity.RTCFile;
import net.ralrolin.scmi.rtc.rtcclient.RTCClient;
import net.ralrolin.scmi.rtc.rtcclient.RTCTarget;
import net.ralrolin.scmi.rtc.rtcclient.RTCTargetComponent;
import net.ralrolin.scmi.rtc.rtcclient.RTCTargetStream;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class RtcUtils {

	private static final Logger LOGGER = Logger.getLogger(RtcUtils.class);

	/**
	 * Names longer than this are cut by composeName to MAX_NAME_LENGTH - 50 characters, with a
	 * hash appended.
	 */
	private static int MAX_NAME_LENGTH = 126;
	/**
	 * A regex character class matching one of \ | / : * ? " < >; inside brackets the | signs are
	 * literal, and each matched character becomes "_" in folder names.
	 */
	private static String SPECIAL_CHARS_PATTERN = "[\\\\|/|:|*|?|\"|<|>|\\|]";

	public static ITeamRepository openRepositoryConnection(RtcConfiguration configuration) {

		// Looks up the repository by the configured base URL, registers a login handler and then
		// logs in, returning the repository once authenticated.
		ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getTeamRepository(
				configuration.getReposBaseURL(), 1);

		NullProgressMonitor monitor = new NullProgressMonitor();

		IProjectConfiguration rtcProjectConfiguration = configuration.getProjectConfiguration();
		// Credentials are read once and captured as finals by the handler below, so every
		// challenge gets these same two strings.
		final String userName = rtcProjectConfiguration.getProperty(Constants.USER_NAME);
		final String password = rtcProjectConfiguration.getProperty(Constants.PASSWORD);

		repository.registerLoginHandler(new ITeamRepository.ILoginHandler() {

			@Override
			public ITeamRepository.ILoginHandler.ILoginInfo challenge(ITeamRepository repository) {
				return new ITeamRepository.ILoginHandler.ILoginInfo() {

					@Override
					public String getUserId() {
						return userName;
					}

					@Override
					public String getPassword() {
						return password;
					}
				};
			}
		});

		try {
			// The handler registered above supplies the credentials; a login failure becomes a
			// GENERAL_ERROR naming the user.
			repository.login(monitor);
		} catch (TeamRepositoryException e) {
			throw new ScmiException(ErrorType.GENERAL_ERROR,
					"Unable to authenticate user[" + rtcProjectConfiguration.getProperty(Constants.USER_NAME)
							+ "]. Please check credential settings in rtc.properties and the location specified on Hub side.",
					e);
		}

		return repository;
	}

	public static void buildRTCConfiguration(RtcConfiguration rtcConfig, String projectParams) {

		// Properties are applied in three layers: the filter file with a "filter." prefix, then
		// the main conf file, then the parameter string. For a repeated key, the later layer's
		// setProperty call is the last one made.
		loadFilterConfigFile(rtcConfig);
		Properties rtcProp = loadFileProperties(Constants.CONF_FILE_PATH);
		for (String key : rtcProp.stringPropertyNames()) {
			rtcConfig.setProperty(key, rtcProp.getProperty(key));
		}
		addProjectParams(rtcConfig, projectParams);
	}

	/**
	 * Construct a new RTCFiles map object with mark of added/removed/updated
	 */
	public static HashMap<String, RTCFile> markAddDeleteFilesInComp(String projStateDir,
			HashMap<String, RTCFile> rtcFileMap, String compPath, String compTmpPath) {

		// The result keeps only changed files. Entries for files gone from the fetched folder are
		// keyed by compPath plus the relative path, while updated and added entries use the bare
		// relative path taken from rtcFileMap.
		HashMap<String, RTCFile> newFileMap = new HashMap<String, RTCFile>();
		// Need to handle the case of when component doesn't exist
		File compPathFile = new File(projStateDir + File.separator + compPath);
		// With no cached folder there is nothing to compare, so the caller's map is returned
		// unchanged, with no actions set here.
		if (!compPathFile.exists()) {
			return rtcFileMap;
		}
		// Both lists hold paths relative to their own folder, so one relative path names the same
		// file in both.
		List<String> compFileList = getLocalFileList(projStateDir, compPath);
		List<String> compTmpFileList = getLocalFileList(projStateDir, compTmpPath);
		if (compFileList != null && compTmpFileList != null) {

			// for delete/update file
			for (String path : compFileList) {
				// The file is cached but absent from the fetched folder, so a new REMOVED entry is
				// built with empty fields and size zero.
				if (compTmpFileList.contains(path) == false) {
					LOGGER.info(String.format("Marking file: %s as removed.", path));
					RTCFile deleteRtcFile = new RTCFile(compPath + File.separator + path, "", 0L, "");
					deleteRtcFile.setAction(EventType.REMOVED);
					newFileMap.put(compPath + File.separator + path, deleteRtcFile);
					File deleteFile = new File(projStateDir + File.separator + compTmpPath, path);
					deleteFile.delete();
					continue;
				} else if (compTmpFileList.contains(path)) {
					// The file is present in both folders: it is marked UPDATED only when the two
					// MD5 digests differ.
					if (ifFilesIdentical(projStateDir, compPath, compTmpPath, path) == false) {
						LOGGER.info(String.format("Marking file: %s as updated.", path));
						RTCFile rtcFile = rtcFileMap.get(path);
						rtcFile.setAction(EventType.UPDATED);
						newFileMap.put(path, rtcFile);
					}
				}
			}

			// for add file
			for (String path : compTmpFileList) {
				// The file exists only in the fetched folder, so its RTCFile from rtcFileMap is
				// marked ADDED.
				if (compFileList.contains(path) == false) {
					LOGGER.info(String.format("Marking file: %s as added.", path));
					RTCFile rtcFile = rtcFileMap.get(path);
					rtcFile.setAction(EventType.ADDED);
					newFileMap.put(path, rtcFile);
				}
			}

			// Files that are identical in both folders get no entry here.
			return newFileMap;
		} else {
			return rtcFileMap;
		}
	}

	private static boolean ifFilesIdentical(String projStateDir, String compPath, String compTmpPath, String path) {

		String localCacheFileAbsPath = projStateDir + File.separator + compPath + File.separator + path;
		String remoteFileAbsPath = projStateDir + File.separator + compTmpPath + File.separator + path;
		// Compares hex MD5 strings of the same relative path under both folders; a read failure in
		// either file surfaces as a ScmiException.
		return getFileDigest(localCacheFileAbsPath).equals(getFileDigest(remoteFileAbsPath));
	}

	private static String getFileDigest(String absPath) {
		byte[] data = null;
		String result = "";
		try {
			data = createChecksum(absPath);
		} catch (Exception e) {
			// Any exception while reading or hashing, including a missing file, becomes a
			// GENERAL_ERROR without the cause attached.
			throw new ScmiException(ErrorType.GENERAL_ERROR,
					String.format("Unable to calculate md5 for file: %s", absPath));
		}
		for (int i = 0; i < data.length; i++) {
			// Adding 0x100 keeps a leading zero: byte 0x0a gives 10 + 256 = 266, hex "10a", and
			// substring(1) gives "0a". A 16-byte MD5 therefore yields 32 hex characters.
			result += Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	private static byte[] createChecksum(String filename) throws Exception {

		// Reads in 1024-byte chunks so the file is never held whole in memory; try-with-resources
		// closes the stream even on failure.
		try (InputStream fis = new FileInputStream(filename)) {
			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;
			do {
				numRead = fis.read(buffer);
				// The loop ends at -1 (end of stream), and only positive counts feed the digest.
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
			return complete.digest();
		}
	}

	/**
	 * For mark all files in deleted component as deleted
	 * 
	 * @param projStateDir
	 * @param compPath
	 * @return a DeleteFiles map object
	 * @throws IOException
	 */
	public static HashMap<String, RTCFile> markAllDeleteFilesInComp(String projStateDir, String compPath)
			throws IOException {
		// Each file under compPath becomes a REMOVED entry keyed by compPath plus its relative
		// path and is deleted. The whole folder is removed afterwards, and an IOException from
		// that step propagates to the caller.
		HashMap<String, RTCFile> deletedFilesMap = new HashMap<String, RTCFile>();
		List<String> compFileList = getLocalFileList(projStateDir, compPath);
		File compPathFile = new File(projStateDir + File.separator + compPath);

		for (String path : compFileList) {
			RTCFile deleteRtcFile = new RTCFile(compPath + File.separator + path, "", 0L, "");
			deleteRtcFile.setAction(EventType.REMOVED);
			deletedFilesMap.put(compPath + File.separator + path, deleteRtcFile);
			File deleteFile = new File(compPathFile, path);
			deleteFile.delete();
		}
		LOGGER.info("Cleaning deleted component: " + compPath);
		FileUtils.deleteDirectory(compPathFile);
		return deletedFilesMap;
	}

	/**
	 * Replace compPath with compTmpPath
	 * 
	 * @param projStateDir
	 * @param compPath
	 * @param compTmpPath
	 */
	public static void replaceCompPath(String projStateDir, String compPath, String compTmpPath) {
		File oldPath = new File(projStateDir, compPath);
		File newPath = new File(projStateDir, compTmpPath);

		// The old folder is deleted first so that the rename has a free target.
		if (oldPath.exists()) {
			try {
				FileUtils.deleteDirectory(oldPath);
			} catch (IOException e) {
				throw new ScmiException(ErrorType.GENERAL_ERROR,
						String.format("Unable to delete old directory: %s", compPath),
						e);
			}
		}
		// A missing temporary folder raises no error; in that case the old folder is simply gone.
		if (newPath.exists() && !newPath.renameTo(oldPath)) {
			throw new ScmiException(ErrorType.GENERAL_ERROR,
					String.format("Unable to rename directory %s to %s", compTmpPath, compPath));
		}
	}



	public static String getExistedComponentFolderPath(File parentFolder, String streamFolderName, String componentName,
			String componentId) {

		// Tries "name[id]" first, then the escaped plain name. For example, with parent /cache,
		// stream S, component "A/B" with id 7 and no "A_B[7]" folder, the result is "/S/A_B".
		File streamFolder = new File(parentFolder, streamFolderName);

		// old components have the suffix "[...]" appended already, we want to
		// make sure we don't
		// accidentally create a new directory when it already exists
		File componentFolder = new File(streamFolder, composeName(componentName, componentId));
		if (!componentFolder.exists()) {
			// maybe the directory was not created with the suffix at first
			componentFolder = new File(streamFolder, componentName.replaceAll(SPECIAL_CHARS_PATTERN, "_"));
		}

		// The parent's absolute path is stripped, so the returned path starts with a separator.
		return componentFolder.getAbsolutePath().substring(parentFolder.getAbsolutePath().length());
	}

	/**
	 * Get the path (relative to parentFolder) of a component name based on the
	 * right golden formatting
	 * 
	 * @param parentFolder
	 * @param streamFolderName
	 * @param componentName
	 * @param componentId
	 * @return
	 */
	public static String getComponentFolderPath(File parentFolder, String streamFolderName, String componentName,
			String componentId) {

		File streamFolder = new File(parentFolder, streamFolderName);

		// The plain escaped name is used when free. If a folder with that name exists, "name[id]"
		// is used instead, so two components with the same name but different ids get distinct
		// folders; the suffixed folder's existence is not checked.
		File componentFolder = new File(streamFolder, componentName.replaceAll(SPECIAL_CHARS_PATTERN, "_"));
		if (componentFolder.exists()) {
			// need suffix
			componentFolder = new File(streamFolder, composeName(componentName, componentId));
		}

		return componentFolder.getAbsolutePath().substring(parentFolder.getAbsolutePath().length());
	}

	/**
	 * For example, "Core" and "C1" give "Core[C1]". Truncation happens before escaping, and
	 * escaping keeps the length because each match is replaced by one "_".
	 */
	public static String composeName(String name, String id) {
		StringBuffer sb = new StringBuffer();
		sb.append(name);
		sb.append("[");
		sb.append(id);
		sb.append("]");

		String result = sb.toString();
		if (result.length() > MAX_NAME_LENGTH) {
			// Keeps the first 76 characters and appends the String hashCode of the full unescaped
			// name, which may begin with "-".
			result = result.substring(0, MAX_NAME_LENGTH - 50) + result.hashCode();
		}

		return result.replaceAll(SPECIAL_CHARS_PATTERN, "_");
	}

	/**
	 * Apply a consistent/clean formatting to streams, based on name and id.
	 * 
	 * @param rootFolder
	 * @param streamName
	 * @param streamId
	 * @return
	 */
	public static String getStreamFolderName(File rootFolder, String streamName, String streamId) {

		String escapedName = streamName.replaceAll(SPECIAL_CHARS_PATTERN, "_");
		File streamFolder = new File(rootFolder, escapedName);
		// Same rule as for components: a free escaped name is used, otherwise the composed
		// "name[id]" form.
		return streamFolder.exists() ? composeName(streamName, streamId) : escapedName;
	}

	/**
	 * Get the stream folder name, by first checking if there is one with the "[.....]" suffix,
	 * then, if not, check if there is one using the streamName.
	 * 
	 * @param rootFolder
	 * @param streamName
	 * @param streamId
	 * @return
	 */
	public static String getExistedStreamFolderName(File rootFolder, String streamName, String streamId) {

		// must check with this first
		String composedName = composeName(streamName, streamId);
		File streamFolder = new File(rootFolder, composedName);
		// If the suffixed folder is absent, the escaped plain name is returned whether or not that
		// folder exists.
		if (!streamFolder.exists()) {
			// Make sure we also check with the escaped version (without the "[....]") just in case
			return streamName.replaceAll(SPECIAL_CHARS_PATTERN, "_");
		}
		return composedName;
	}

	public static IComponentSearchCriteria buildCompSearchCriteria(String compName) {

		IComponentSearchCriteria compSearch = IComponentSearchCriteria.FACTORY.newInstance();
		compSearch.setExactName(compName);
		// Exact name match with oldest first, so when several components share a name the earliest
		// created one leads the results.
		compSearch.setOldestFirst(true);
		return compSearch;
	}

	public static IItemManager getItemManager(ITeamRepository repository) {
		return repository.itemManager();
	}

	public static IFileContentManager getFileContentManager(ITeamRepository repository) {
		return FileSystemCore.getContentManager(repository);
	}

	public static IVersionableManager getVersionableManager(ITeamRepository repository) {
		return getWorkspaceManager(repository).versionableManager();
	}

	public static IWorkspaceManager getWorkspaceManager(ITeamRepository repository) {
		NullProgressMonitor monitor = new NullProgressMonitor();
		// Every call refreshes the workspace manager from the server, so getVersionableManager
		// also pays for that refresh; a refresh failure becomes a GENERAL_ERROR.
		IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repository);
		try {
			workspaceManager.refresh(monitor);
		} catch (TeamRepositoryException e) {
			throw new ScmiException(ErrorType.GENERAL_ERROR, "Unable to refresh workspace.", e);
		}
		return workspaceManager;
	}

	/**
	 * Constructs a component from a handle
	 * 
	 * @param repository
	 * @param handle
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static IComponent getComponentFromHandle(ITeamRepository repository, IComponentHandle handle)
			throws TeamRepositoryException {

		// The fetched item is cast to IComponent, so the handle must refer to a component.
		NullProgressMonitor monitor = new NullProgressMonitor();
		// 2 is the item manager fetch flag
		return (IComponent) getItemManager(repository).fetchCompleteItem(handle, 2,
				monitor);
	}

	private static void addProjectParams(RtcConfiguration configuration, String projectParams) {

		// Parses "k1=v1&k2=v2". Each pair must split into exactly two parts on "=", so "a=",
		// "a=b=c" or an empty string fail with INVALID_CONFIGURATION.
		String[] params = projectParams.split("&");
		for (String param : params) {
			String[] keyValue = param.split("=");
			if (keyValue.length != 2) {
				throw new ScmiException(ErrorType.INVALID_CONFIGURATION, "Invalid parameter specified: " + param);
			} else {
				// Only the project area name is URL-decoded as UTF-8 (for example, "%20" becomes a
				// space); other values are stored raw.
				if (Constants.PARAM_RTC_PROJ_AREA_NAME.equals(keyValue[0])) {
					try {
						configuration.setProperty(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						throw new ScmiException(ErrorType.INTERNAL_ERROR, "Problem decoding parameter: " + e.getMessage(),
								e);
					}
				} else {
					configuration.setProperty(keyValue[0], keyValue[1]);
				}
			}
		}
	}

	private static void loadFilterConfigFile(RtcConfiguration configuration) {
		Properties prop = loadFileProperties(Constants.FILTER_CONF_FILE_PATH);
		// Each key of the filter file is stored as "filter." + key; a key "enabled", for example,
		// becomes the "filter.enabled" read by loadFileFilter.
		for (Iterator<?> it = prop.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			String filterProp = prop.getProperty(key);
			configuration.setProperty("filter." + key, filterProp);
		}
	}

	/**
	 * Load properties from file.
	 * 
	 * @param confFilePath
	 *            the configuration file path
	 * @return the properties
	 */
	private static Properties loadFileProperties(String confFilePath) {
		Properties prop = new Properties();
		// The leading "/" resolves the file from the classpath root; a null stream means the
		// resource was not found.
		InputStream is = RtcApplication.class.getResourceAsStream("/" + confFilePath);
		if (is == null) {
			throw new ScmiException(ErrorType.INVALID_CONFIGURATION,
					"Can not find the \"" + confFilePath + "\" file in the SCMI_HOME folder");
		}
		try {
			prop.load(is);
		} catch (IOException e) {
			throw new ScmiException(ErrorType.INVALID_CONFIGURATION,
					"Can not load the content from the file \"" + confFilePath + "\"");
		} finally {
			// Closes the stream in finally, whether or not loading succeeded.
			ScmiUtil.safeClose(is);
			is = null;
		}

		return prop;
	}

	private static List<String> getLocalFileList(String projStateDir, String compPath) {

		List<String> fileRelPaths = new ArrayList<String>();
		String compAbsPath = projStateDir + File.separator + compPath;

		File dir = new File(projStateDir, compPath);
		// A path that is not a directory yields an empty list, never null.
		if (!dir.isDirectory()) {
			return fileRelPaths;
		}
		// A null extension filter with recursion lists every file in all subfolders; directories
		// themselves are not included.
		Collection<File> files = FileUtils.listFiles(dir, null, true);
		for (File f : files) {
			// The relative path is what remains after cutting the length of projStateDir +
			// separator + compPath from the absolute path.
			String path = f.getAbsolutePath().substring(compAbsPath.length());
			fileRelPaths.add(path);
		}
		return fileRelPaths;
	}

	public static IFileFilter loadFileFilter(RtcConfiguration config) {

		String filterSwitch = config.getProperty("filter.enabled", "false");
		// Only "" or "false" disable the filter, compared case-sensitively, so "FALSE" enables it;
		// when disabled the method returns null, which callers must handle.
		if (filterSwitch.equals("") || filterSwitch.equals("false")) {
			RTCClient.LOGGER.info("Pre-filter not enabled.");
			return null;
		}

		// These key names match the "filter."-prefixed properties copied by loadFileFilter's
		// sibling loadFilterConfigFile.
		return new EnvironmentFileFilter(config.getProjectConfiguration(), "filter.files.exclude",
				"filter.files.include", "filter.dirs.exclude", "filter.dirs.include",
				"filter.sizelimit");
	}

	public static File getLocalCacheRoot(String projStateDir) {

		// A null or blank directory is rejected rather than resolved against the working
		// directory.
		if (projStateDir == null || projStateDir.trim().equals("")) {
			throw new ScmiException(ErrorType.GENERAL_ERROR, "Unable to find project state directory. ");
		}
		return new File(projStateDir);
	}

	/**
	 * This method parses the targetStreamAndCompsParam and builds a RTCTarget object
	 * based on all target streams and components
	 * 
	 * @param targetStreamAndCompsParam
	 * @return RTCTarget
	 */
	public static RTCTarget parseTargetStreamAndComps(String targetStreamAndCompsParam) {

		// Input "Main%20Line:S1[Core#C1|UI],Rel" gives stream "Main Line" with id S1 and
		// components Core (id C1) and UI, plus stream "Rel" with an empty component list.
		RTCTarget target = new RTCTarget();
		List<RTCTargetStream> targetStreamList = new LinkedList<RTCTargetStream>();

		// For null or blank input, the returned target has no stream list set.
		if (targetStreamAndCompsParam == null || targetStreamAndCompsParam.trim().length() == 0) {
			return target;
		}

		try {
			// Tokenize target streams and components
			StringTokenizer streamTokenizer = new StringTokenizer(targetStreamAndCompsParam, ",");
			while (streamTokenizer.hasMoreTokens()) {
				String streamStr = streamTokenizer.nextToken();
				RTCTargetStream targetStream = new RTCTargetStream();
				List<RTCTargetComponent> targetCompList = new LinkedList<RTCTargetComponent>();

				// handle specific components in target stream
				if (streamStr.contains("[") && streamStr.contains("]")) {
					// Only the text between the first "[" and the first "]" is read; components
					// are separated by "|" and each may carry a "#id".
					String compString = streamStr.substring(streamStr.indexOf("[") + 1, streamStr.indexOf("]"));
					StringTokenizer compTokenizer = new StringTokenizer(compString, "|");
					while (compTokenizer.hasMoreTokens()) {
						String compStr = compTokenizer.nextToken();
						RTCTargetComponent targetComp = new RTCTargetComponent();

						if (compStr.contains("#")) {
							StringTokenizer compIdTokenizer = new StringTokenizer(compStr, "#");
							targetComp.setCompName(URLDecoder.decode(compIdTokenizer.nextToken().trim(),"UTF-8"));
							targetComp.setCompId(compIdTokenizer.nextToken().trim());
						} else {
							targetComp.setCompName(URLDecoder.decode(compStr.trim(),"UTF-8"));
						}
						targetCompList.add(targetComp);
					}

					// parse out stream name
					String streamName = streamStr.substring(0, streamStr.indexOf("["));
					if (streamName.contains(":")) {
						StringTokenizer s = new StringTokenizer(streamName, ":");
						targetStream.setStreamName(URLDecoder.decode(s.nextToken().trim(),"UTF-8"));
						targetStream.setStreamId(s.nextToken().trim());
					} else {
						targetStream.setStreamName(URLDecoder.decode(streamName.trim(),"UTF-8"));
					}
				}// handle no specific component in target stream
				else {
					if (streamStr.contains(":")) {
						StringTokenizer s = new StringTokenizer(streamStr, ":");
						targetStream.setStreamName(URLDecoder.decode(s.nextToken().trim(),"UTF-8"));
						targetStream.setStreamId(s.nextToken().trim());
					} else {
						targetStream.setStreamName(URLDecoder.decode(streamStr.trim(),"UTF-8"));
					}
				}
				targetStream.setComponents(targetCompList);
				targetStreamList.add(targetStream);
			}

		} catch (UnsupportedEncodingException e) {
			// On a decoding failure the error is logged and the streams parsed so far are still
			// returned.
			LOGGER.error("Problem decoding parameter as ",e);
		}

		target.setTargetStreams(targetStreamList);

		return target;
	}	
}
