/*
 * Crawls the assets of one community on a RAM server into a local cache under the project state
 * directory and reports which cached files were added, updated or removed. buildLocalRepository
 * drives the flow: it parses an optional checkpoint string into alcpMap, lists the remote assets,
 * compares both to mark each asset ADDED, UPDATED, IDENTICAL or DELETED, then downloads each
 * version of added and updated assets into a "_tmp" folder and diffs it against the existing
 * folder. After caching it rebuilds alcpMap, which getLastFileCheckpoint serialises for the next
 * run. The RAM session is opened lazily by getSession and released when buildLocalRepository or
 * cacheChangeSets ends.
 */
package net.ralrolin.scmi.ram.ramclient;

import com.ibm.ram.client.RAMArtifact;
import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.client.RAMAssetQueryBuilder;
import com.ibm.ram.client.RAMCommunity;
import com.ibm.ram.client.RAMFolderArtifact;
import com.ibm.ram.client.RAMSession;
import com.ibm.ram.common.data.Artifact;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.AssetSearchResult;
import com.ibm.ram.common.data.SearchResult;
import com.ibm.ram.common.data.exception.RAMRuntimeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.ralrolin.resourcedefs.customfield.CustomDateField;
import net.ralrolin.resourcedefs.customfield.CustomTextField;
import net.ralrolin.resourcedefs.customfield.ICustomField;
import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.EnvironmentFileFilter;
import net.ralrolin.scmi.filesrequest.IFileFilter;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.ram.entity.AssetLastCheckPoint;
import net.ralrolin.scmi.ram.entity.RamChangeset;
import net.ralrolin.scmi.ram.entity.RamDiffEntry;
import net.ralrolin.scmi.ram.entity.RamFile;
import net.ralrolin.scmi.ram.util.AssetAction;
import net.ralrolin.scmi.ram.util.RAMConstants;
import net.ralrolin.scmi.ram.util.RAMUtils;
import net.ralrolin.scmi.ram.util.RamConfiguration;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * 
 * RAMClient is the client that connects to RAM server and reads/downloads assets and its contents from RAM
 *
 */
public class RAMClient {

	/**
	 * Supplies the project parameters from which the community name and the optional asset name
	 * list are read.
	 */
	private Project proj;
	/**
	 * Holds server, credential, page size and filter settings, read through get with keys from
	 * RAMConstants.
	 */
	private RamConfiguration config;
	/**
	 * Root of the local cache; every asset path built here is relative to it, and
	 * getLocalCacheRoot throws if it is null or blank.
	 */
	private String projStateDir;
	/**
	 * Created on first use by getSession through ramLogin and released by ramLogout.
	 */
	private RAMSession session = null;
	/**
	 * Returned by getHttpClient when set; while it is null a client is obtained from RAMUtils on
	 * each call.
	 */
	private DefaultHttpClient client;
	/**
	 * Checkpoints keyed by asset uid: filled from the incoming checkpoint string, compared with
	 * remote assets in markAssetsActions, rebuilt in updateAssetLastCheckpoint and serialised by
	 * getLastFileCheckpoint.
	 */
	private HashMap<String, AssetLastCheckPoint> alcpMap = new HashMap<String, AssetLastCheckPoint>();

	/**
	 * Stays null unless filtering is enabled in loadFileFilter; a null filter lets every non-empty
	 * file through in recCacheFiles.
	 */
	private IFileFilter filter;

	public static final Logger LOGGER = LoggerFactory.getLogger(RAMClient.class);

	/**
	 * 
	 * Constructor of RAM client
	 * 
	 * @param project
	 * @param configuration
	 * @param projectStatesDir
	 */
	public RAMClient(Project project, RamConfiguration configuration, String projectStatesDir) {
		this.proj = project;
		this.config = configuration;
		this.projStateDir = projectStatesDir;
		// The filter is built during construction, so filter settings must already be in the
		// configuration when the client is created.
		loadFileFilter();
	}

	/**
	 * 
	 * A fully crawl of remote assets which will store assets and contents locally
	 * 
	 * @param assetLastCheckPoint last checkpoint string
	 * 
	 * @return list of files which are changed and need to be downloaded
	 */
	public List<RamFile> buildLocalRepository(String assetLastCheckPoint) {

		// The try/finally releases the session on every exit, including a thrown ScmiException.
		try {
			// A non-blank checkpoint makes the crawl incremental; parsing it also looks up each
			// stored asset on the server and marks the ones that are gone as DELETED.
			if (assetLastCheckPoint != null && assetLastCheckPoint.trim().length() != 0) {
				LOGGER.info("Received last check point: " + assetLastCheckPoint);
				loadAssetLastCheckPoints(assetLastCheckPoint);
			}

			// With no checkpoint the whole cache directory is deleted, so a fresh crawl never
			// diffs against stale files and every remote asset keeps the action ADDED.
			if (assetLastCheckPoint == null || assetLastCheckPoint.trim().length() == 0) {
				try {
					LOGGER.info("Fresh crawl: removing previous local cache.");
					FileUtils.deleteDirectory(getLocalCacheRoot());
				} catch (IOException e) {
					throw new ScmiException(ErrorType.GENERAL_ERROR, "Failed to remove previous local cache. ", e);
				}
			}

			/*
			 * parameters of the bot
			 */
			String communityName = getTargetCommunityName();

			/*
			 * load assets
			 */
			HashMap<String, AssetLastCheckPoint> remoteAssetsMap = loadRAMAssetsFromCommunity(communityName);

			// markAssetsActions runs only when a checkpoint was loaded; otherwise each asset keeps
			// the ADDED action set in loadRAMAssetsFromCommunity.
			if (alcpMap.size() != 0) {
				remoteAssetsMap = markAssetsActions(remoteAssetsMap);
			}
			List<RamFile> filePathList;
			try {
				filePathList = cacheRemoteAssets(remoteAssetsMap);
			} catch (IOException e) {
				LOGGER.error("Failed to get file path list");
				throw new ScmiException(ErrorType.GENERAL_ERROR, "Failed to get file path list. ", e);
			}

			// Runs only after every page has been cached, so if caching throws, alcpMap is not
			// rebuilt from the remote assets.
			updateAssetLastCheckpoint(remoteAssetsMap);

			return filePathList;
		} finally {
			// log out
			ramLogout();
		}
	}

	// search RAM asset from RAM server
	private RAMAsset searchSingleRamAssetById(String assetId) {
		RAMAsset asset = null;
		// Any exception is logged and swallowed, so a failed lookup returns null exactly like a
		// missing asset, and loadAssetLastCheckPoints then treats that asset as deleted.
		try {
			asset = getSession().getAsset(assetId);
		} catch (Exception e) {
			LOGGER.error("Failed to search asset by id: " + assetId + "due to exception: " + e);
		}
		return asset;
	}

	/**
	 * 
	 * @return a list of changeset
	 */
	public List<RamChangeset> cacheChangeSets() {
		// Gathers changesets for every version of every asset in the target community, making one
		// activity report request per version; nothing is written to the local cache here.
		List<RamChangeset> changesetList = new ArrayList<RamChangeset>();
		try {
			String communityName = getTargetCommunityName();
			HashMap<String, AssetLastCheckPoint> assetList = loadRAMAssetsFromCommunity(communityName);
			for (AssetLastCheckPoint alcp : assetList.values()) {
				RAMAsset currentAsset = alcp.getAsset();
				String[] versionList = currentAsset.getVersions();
				for (String version : versionList) {
					// Each version is loaded on its own so the activity report can be requested
					// for that version.
					RAMAsset versionedAsset = getSession().getAsset(
							new AssetIdentification(currentAsset.getIdentification().getGUID(), version));
					List<RamChangeset> versionedAssetChangeList = parseAssetChangesetXML(getHttpClient(),
							getRamWebServiceBaseString(), versionedAsset.getIdentification().getGUID(), version);
					changesetList.addAll(versionedAssetChangeList);
				}
			}
		} finally {
			// Releases the session even when an asset or report lookup throws.
			ramLogout();
		}
		return changesetList;
	}

	/**
	 * 
	 * @return last checkpoint string
	 */
	public String getLastFileCheckpoint() {

		// Before buildLocalRepository has filled alcpMap there is nothing to serialise.
		if (alcpMap.size() == 0) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (AssetLastCheckPoint alcp : alcpMap.values()) {
			// Deleted assets are left out, so they are absent from the next checkpoint string.
			if (alcp.getAssetAction().equals(AssetAction.DELETED)) {
				continue;
			}
			// One entry per asset, for example uid abc, time 1500 and versions 1.0 and 2.0 give
			// "assetId=abc,lastCheckPoint=1500,versions=1.0|2.0"; entries are joined by "###", the
			// format loadAssetLastCheckPoints parses.
			builder.append("assetId=" + alcp.getAssetUid());
			builder.append(",");
			builder.append("lastCheckPoint=" + alcp.getLastCheckedDate().getTime());
			builder.append(",");
			StringBuilder versionsBuilder = new StringBuilder("versions=");
			for (String version : alcp.getVersionList()) {
				versionsBuilder.append(version);
				versionsBuilder.append("|");
			}
			String version = versionsBuilder.toString();
			// Drops the "|" appended after the last version.
			builder.append(version.subSequence(0, version.length() - 1));
			builder.append("###");
		}

		String s = builder.toString();
		if (s.trim().length() == 0) {
			return "";
		} else {
			// Strips the "###" appended after the last entry.
			String result = s.substring(0, s.length() - 3);
			LOGGER.info("Returning last check point: " + result);
			return result;
		}
	}

	/*
	 * Load in-scope file filter
	 */
	private void loadFileFilter() {
		IConfiguration ralrolinConfig = config.getRalrolinConfig();
		String filterSwitch = config.get("filter.enabled", "");
		// Only an empty value or "false" disables filtering; any other value, "no" for instance,
		// enables it.
		if (filterSwitch.equals("") || filterSwitch.equals("false")) {
			LOGGER.info("Pre-filter not enabled.");
			return;
		} else {
			LOGGER.info("Pre-filter enabled.");
		}

		// Copies each key starting with the filter prefix into the shared configuration, which is
		// the configuration handed to EnvironmentFileFilter together with the key names below.
		for (String s : config.keySet()) {
			if (s.startsWith(RAMConstants.FILTER_CONF_PREFIX)) {
				ralrolinConfig.setProperty(s, config.get(s));
			}
		}
		this.filter = new EnvironmentFileFilter(ralrolinConfig, "filter.files.exclude", "filter.files.include",
				"filter.dirs.exclude", "filter.dirs.include", "filter.sizelimit");
	}

	/**
	 * Defaults to 1000; a configured value that is not an integer makes parseInt throw
	 * NumberFormatException.
	 */
	private Integer getPageSize() {
		Integer pageSize = 1000;
		String pageSizeStr = config.get(RAMConstants.PAGESIZE);
		if (pageSizeStr != null) {
			pageSize = Integer.parseInt(pageSizeStr);
			LOGGER.info(String.format("Page size set to: %d", pageSize));
		}
		return pageSize;
	}

	/**
	 * Returns the community's assets, or only those named in the asset parameter, keyed by
	 * normalized uid and marked ADDED with their current last-change date and version list.
	 */
	private HashMap<String, AssetLastCheckPoint> loadRAMAssetsFromCommunity(String communityName) {

		HashMap<String, AssetLastCheckPoint> resultAssets = new HashMap<String, AssetLastCheckPoint>();

		RAMCommunity community = getCommunity(communityName);
		List<String> targetAssets = getTargetAssetNameList();
		RAMAssetQueryBuilder queryBuilder = new RAMAssetQueryBuilder(getSession());
		queryBuilder.addSearchFilter(community);
		// set max result to Int.MAX in order to fetch all assets
		queryBuilder.setMaxResults(Integer.MAX_VALUE);
		// This first query supplies the total count, and its results are used directly when the
		// total fits in one page.
		SearchResult assetsSearchResult = getSession().getAssets(queryBuilder);
		if (null != assetsSearchResult) {

			LinkedList<AssetSearchResult> searchResult = new LinkedList<AssetSearchResult>();
			// Total Search results includes all pages
			int totalAssets = assetsSearchResult.getTotalResultsCount();
			// A community with no assets is an error, not an empty crawl.
			if (totalAssets == 0) {
				LOGGER.warn("Asset not found. Please check your parameter settings.");
				throw new ScmiException(ErrorType.GENERAL_ERROR, "Asset not found. Please check your parameter settings.");
			}

			int pageSize = getPageSize();

			// paging results if need
			if (totalAssets > pageSize) {

				LOGGER.info(String.format("Assets more than page size %d, paging...", pageSize));
				// For example 2500 assets with page size 1000 give 2500 / 1000 + 1 = 3 queries,
				// starting at indexes 0, 1000 and 2000.
				int pageCount = totalAssets / pageSize + 1;

				for (int i = 0; i < pageCount; i++) {
					RAMAssetQueryBuilder pageQuery = new RAMAssetQueryBuilder(getSession());
					pageQuery.addSearchFilter(community);
					pageQuery.setMaxResults(pageSize);
					pageQuery.setResultsStartIndex(pageSize * i);
					SearchResult pageResult = getSession().getAssets(pageQuery);
					LinkedList<AssetSearchResult> pageList = new LinkedList<AssetSearchResult>(Arrays.asList(pageResult
							.getAssetSearchResults()));
					searchResult.addAll(pageList);
					LOGGER.info(String.format("Adding %d assets to assets list. ", pageList.size()));
				}
			} else {
				searchResult.addAll(Arrays.asList(assetsSearchResult.getAssetSearchResults()));
			}

			for (AssetSearchResult result : searchResult) {
				// Results that carry no asset are skipped.
				RAMAsset asset = (RAMAsset) result.getAsset();

				if (null != asset) {
					List<String> versions = new LinkedList<String>();
					versions.addAll(Arrays.asList(asset.getVersions()));
					// An empty name list keeps every asset; otherwise the asset name must equal
					// one of the trimmed list entries exactly, case included.
					if (targetAssets.size() == 0) {
						// Each kept asset costs one activity report request through
						// getAssetLastChangePoint; assets with the same normalized uid overwrite
						// each other.
						resultAssets.put(RAMUtils.normalizeAssetUID(asset.getIdentification().getGUID()),
								new AssetLastCheckPoint(asset, getAssetLastChangePoint(asset), AssetAction.ADDED,
										versions));
					} else {
						if (targetAssets.contains(asset.getName())) {
							resultAssets.put(RAMUtils.normalizeAssetUID(asset.getIdentification().getGUID()),
									new AssetLastCheckPoint(asset, getAssetLastChangePoint(asset), AssetAction.ADDED,
											versions));
						}
					}
				}
			}
		}
		return resultAssets;
	}

	/**
	 * Uses the commit time of the first activity in the report for the asset's current version; it
	 * is the newest change only if the report lists activities newest first, and an empty report
	 * makes get(0) throw.
	 */
	private Date getAssetLastChangePoint(RAMAsset asset) {
		List<RamChangeset> changesets = parseAssetChangesetXML(getHttpClient(), getRamWebServiceBaseString(),
				asset.getIdentification().getGUID(), asset.getVersion());
		Date lastChanged = new Date(changesets.get(0).getCommitTime());
		LOGGER.info(String.format("Last checkpoint acquired for asset %s, last modified version %s: %s", asset
				.getIdentification().getGUID(), asset.getVersion(), lastChanged.toString()));
		return lastChanged;
	}

	// cache all assets and contents locally and return list of files which are ready to
	// be downloaded
	private List<RamFile> cacheRemoteAssets(HashMap<String, AssetLastCheckPoint> assets) throws IOException {
		// Splits the asset map into pages of pageSize entries by walking one iterator across all
		// pages, so each entry lands in exactly one page whatever the HashMap order.
		int pageSize = getPageSize();
		List<RamFile> assetFilesPathList = new LinkedList<RamFile>();
		Set<Map.Entry<String, AssetLastCheckPoint>> fullEntrySet = assets.entrySet();
		Iterator<Map.Entry<String, AssetLastCheckPoint>> entryIterator = fullEntrySet.iterator();
		// For example 2 assets with page size 1000 give one page, and the inner loop stops after
		// the second entry when the iterator runs dry.
		int pageCount = assets.size() / pageSize + 1;

		LOGGER.info(String.format("Assets page count: %d.", pageCount));

		for (int page = 0; page < pageCount; page++) {
			// The capacity of 1000 is only a sizing hint; a page may hold more entries when
			// pageSize is larger.
			HashMap<String, AssetLastCheckPoint> pageMap = new HashMap<String, AssetLastCheckPoint>(1000);
			int start = page * pageSize;
			int end = (page + 1) * pageSize;
			for (int j = start; j < end; j++) {
				if (!entryIterator.hasNext()) {
					LOGGER.info("Reaching end of last page. Breaking.");
					break;
				}
				Map.Entry<String, AssetLastCheckPoint> entry = entryIterator.next();
				pageMap.put(entry.getKey(), entry.getValue());
			}
			LOGGER.info(String.format("Processing page: %d out of %d page(s).", page + 1, pageCount));

			List<RamFile> fileList = processAssetPage(pageMap);

			assetFilesPathList.addAll(fileList);
		}

		return assetFilesPathList;
	}

	// download all new and updated assets in the page map
	private List<RamFile> processAssetPage(HashMap<String, AssetLastCheckPoint> assets) throws IOException {

		List<RamFile> assetFilesPathList = new LinkedList<RamFile>();
		// Looked up once per page; the community id is the first segment of every asset path.
		String communityId = Integer.toString(getCommunity(getTargetCommunityName()).getId());

		for (AssetLastCheckPoint alcp : assets.values()) {

			// If asset removed, mark its cached files as removed and delete the local asset folder
			if (!alcp.getAssetAction().equals(AssetAction.UPDATED) && !alcp.getAssetAction().equals(AssetAction.ADDED)) {
				if (alcp.getAssetAction().equals(AssetAction.DELETED)) {
					List<RamFile> deletedFiles = markAssetOrVersionDeleted(buildAssetPath(communityId,
							alcp.getAssetUid(), null));
					assetFilesPathList.addAll(deletedFiles);
				}
				continue;
			}

			RAMAsset asset = alcp.getAsset();
			String assetGUID = alcp.getAssetUid();

			// get asset version list
			String[] versionList = asset.getVersions();
			List<String> remoteVersions = new LinkedList<String>();
			remoteVersions.addAll(Arrays.asList(versionList));

			// remove out-of-date versions of an updated asset
			if (alcp.getAssetAction().equals(AssetAction.UPDATED)) {
				List<String> lastVersions = alcp.getVersionList();
				for (String lastVer : lastVersions) {
					// remove deleted versions from local cache
					if (!remoteVersions.contains(lastVer)) {
						LOGGER.info(String.format("Version %s in asset %s has been removed.", lastVer, assetGUID));
						List<RamFile> removedVersionFiles = markAssetOrVersionDeleted(buildAssetPath(communityId,
								assetGUID, lastVer));
						assetFilesPathList.addAll(removedVersionFiles);
					}
				}
			}
			// replace old version list with the new list
			alcp.setVersionList(remoteVersions);

			// Download asset content of every ram asset version
			// need to search versions separately because we have to process each version
			// separately too
			for (String version : remoteVersions) {

				// A fresh map per version, so markFilesAddDelete compares only that version's
				// files.
				HashMap<String, RamFile> assetFilesMap = new HashMap<String, RamFile>();
				RAMAsset versionedAsset = null;
				// A RAM runtime failure on any version aborts the whole crawl, while a null result
				// only skips that version.
				try {
					versionedAsset = getSession().getAsset(
							new AssetIdentification(asset.getIdentification().getGUID(), version));
				} catch (RAMRuntimeException e) {
					LOGGER.error(String.format("Get version %s for %s with name %s went wrong as:", version, assetGUID,
							asset.getName()), e);
					throw new ScmiException(ErrorType.GENERAL_ERROR, String.format("Failed to get version %s of asset %s. ",
							version, assetGUID), e);
				}
				if (null != versionedAsset) {

					// process download
					String assetPath = buildAssetPath(communityId, assetGUID, version);
					// Files are downloaded into "<assetPath>_tmp" first so the existing folder
					// stays intact for the comparison in markFilesAddDelete.
					String assetTmpPath = assetPath.concat("_tmp");

					// Save Asset Manifest first
					RamFile assetManifestFile = createAssetManifestFile(versionedAsset, assetTmpPath);
					assetFilesPathList.add(assetManifestFile);

					// Recursively process artifact tree(files)
					Artifact[] artifacts = versionedAsset.getArtifactsRoot().getChildren();
					for (int i = 0; i < artifacts.length; i++) {
						Artifact currentArtifact = artifacts[i];
						// Every file of the version gets the asset's last checked date as its
						// revision and date, not a per-file value.
						Date lastChange = alcp.getLastCheckedDate();
						recCacheFiles(assetFilesMap, currentArtifact, lastChange, assetPath, assetTmpPath,
								File.separator);
					}

					// For a version folder that did not exist before, every downloaded file comes
					// back as ADDED; otherwise only the differences.
					HashMap<String, RamFile> markedRemoteFiles = markFilesAddDelete(assetFilesMap, assetPath, assetTmpPath);
					assetFilesPathList.addAll(markedRemoteFiles.values());

					// Called after the diff, because the diff reads both the existing and the
					// temporary folder.
					RAMUtils.replaceAssetPath(projStateDir, assetPath, assetTmpPath);
				}
			}
		}
		return assetFilesPathList;
	}

	// if asset been removed from asset store, marked as deleted and remove local cache
	private List<RamFile> markAssetOrVersionDeleted(String relPath) {

		// With a null version relPath is the whole asset folder. Events carry size and revision
		// zero and, unlike markFilesAddDelete, no download handler id.
		List<RamFile> deletedFilesList = new ArrayList<RamFile>();

		// The listing is taken before the folder is deleted; each listed path is relative to
		// relPath and joined back onto it.
		List<String> assetFileList = RAMUtils.getLocalFileList(projStateDir, relPath);
		for (String path : assetFileList) {
			RamFile deletedRamFile = new RamFile(EventType.REMOVED, relPath + File.separator + path, 0l, 0l, 0);
			deletedFilesList.add(deletedRamFile);
		}

		LOGGER.info("Cleaning deleted component: " + relPath);
		File assetPathFile = new File(projStateDir + File.separator + relPath);
		try {
			// A failure to delete the folder is only printed, so the REMOVED events are still
			// returned.
			FileUtils.deleteDirectory(assetPathFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return deletedFilesList;
	}

	// incremental diff local cache and remote assets
	private HashMap<String, RamFile> markFilesAddDelete(HashMap<String, RamFile> remoteFiles, String assetPath,
			String assetTmpPath) throws IOException {
		// Compares the existing version folder with the freshly downloaded "_tmp" folder by
		// relative file path.
		HashMap<String, RamFile> newFileMap = new HashMap<String, RamFile>();
		File assetPathFile = new File(projStateDir + File.separator + assetPath);
		// For a folder that did not exist, the map built by recCacheFiles is returned unchanged.
		if (!assetPathFile.exists()) {
			// new asset
			return remoteFiles;
		}
		List<String> assetFileList = RAMUtils.getLocalFileList(projStateDir, assetPath);
		List<String> assetTmpFileList = RAMUtils.getLocalFileList(projStateDir, assetTmpPath);

		// nothing to compare if either file list is missing
		if (assetFileList == null || assetTmpFileList == null) {
			return newFileMap;
		}

		for (String path : assetFileList) {
			// Manifest files are never reported as removed and are never content-compared; a new
			// one is still reported as added.
			if (!assetTmpFileList.contains(path) && !path.endsWith(".manifest")) {
				LOGGER.info(String.format("Marking file: %s as removed.", path));
				RamFile deletedRamFile = new RamFile(EventType.REMOVED, assetPath + File.separator + path, 0l, 0l, 0);
				deletedRamFile.setDownloadHandlerId(RAMConstants.DOWNLOAD_ID);
				// Removed entries are keyed by full path and added or updated ones by the path
				// inside the folder; the caller uses only the values.
				newFileMap.put(assetPath + File.separator + path, deletedRamFile);
			}
		}

		for (String path : assetTmpFileList) {
			if (!assetFileList.contains(path)) {
				LOGGER.info(String.format("Marking file: %s as added.", path));

				RamFile addedRamFile = new RamFile(EventType.ADDED, assetPath + File.separator + path, 0l, 0l, 0);
				addedRamFile.setDownloadHandlerId(RAMConstants.DOWNLOAD_ID);
				newFileMap.put(path, addedRamFile);
			} else if (!path.endsWith(".manifest") && !FileUtils.contentEquals(new File(projStateDir, assetPath
					+ File.separator + path), new File(projStateDir, assetTmpPath + File.separator + path))) {
				LOGGER.info(String.format("Marking file: %s as updated.", path));
				RamFile updatedRamFile = new RamFile(EventType.UPDATED, assetPath + File.separator + path, 0l, 0l, 0);
				updatedRamFile.setDownloadHandlerId(RAMConstants.DOWNLOAD_ID);
				newFileMap.put(path, updatedRamFile);
			}
		}
		return newFileMap;
	}

	// parse assets reports to changesets
	private List<RamChangeset> parseAssetChangesetXML(DefaultHttpClient httpClient, String ramWsBaseString,
			String assetUID, String assetVersion) {

		// Fetches the activity report XML through RAMUtils and builds one changeset per
		// assetActivity element found anywhere in it, in document order.
		List<RamChangeset> assetChangesets = new ArrayList<RamChangeset>();

		Document doc = RAMUtils.getXMLFormatActivities(httpClient, ramWsBaseString,
				RAMUtils.normalizeAssetUID(assetUID), assetVersion);
		XPath xpathSelector = DocumentHelper.createXPath("//assetActivity");
		List<Element> results = xpathSelector.selectNodes(doc);

		for (Element assetActivityElem : results) {

			RamChangeset changeset = new RamChangeset();
			/*
			 * asset Activity Name
			 */
			assetActivityElem.selectSingleNode("name").getStringValue();
			String actAuthor = assetActivityElem.selectSingleNode("user/name").getStringValue();
			// One literal author string from the report is replaced by the shorter name assigned
			// below.
			if (actAuthor.equals("%nls.repository_process_user_name Repository Process")) {
				actAuthor = "Repository Process";
			}

			String actTimeStamp = assetActivityElem.selectSingleNode("timestamp").getStringValue();

			String actId = assetActivityElem.selectSingleNode("activityId").getStringValue();

			String actTypeId = assetActivityElem.selectSingleNode("typeId").getStringValue();

			changeset.setAuthor(actAuthor);
			changeset.setChangesetId(actId);
			// The timestamp must parse as a long; getAssetLastChangePoint passes it to new Date,
			// which reads it as milliseconds.
			changeset.setCommitTime(Long.valueOf(actTimeStamp));

			List<RamDiffEntry> diffEntries = new ArrayList<RamDiffEntry>();
			changeset.setDiffEntries(diffEntries);
			/*
			 * Single asset Activity data
			 */
			Node longStringData = assetActivityElem.selectSingleNode("longStringData");
			// An activity without longStringData gets no diff entries and ends with an empty
			// commit message.
			String data = null;
			if (longStringData != null) {
				data = longStringData.getStringValue();
				// Type ids other than the two tested below mark their files as UPDATED.
				EventType type = EventType.UPDATED;
				if (actTypeId.equals("680")) {
					// asset activity of asset creation (new)
					type = EventType.ADDED;
				} else if (actTypeId.equals("690")) {
					// asset activity of asset deletion
					type = EventType.REMOVED;
				}
				fillDiffEntriesAndComments(changeset, data, type);
			}

			// Null or blank messages are stored as "".
			if (changeset.getCommitMessage() == null || changeset.getCommitMessage().trim().equals("")) {
				changeset.setCommitMessage("");
			}

			assetChangesets.add(changeset);
		}

		return assetChangesets;
	}

	// last checkpoint string in the format as
	//
	// assetId=<uid>,lastCheckPoint=<date long>,versions=<v1|v2|v3>
	private void loadAssetLastCheckPoints(String assetLastCheckPoint) {

		// StringTokenizer treats each character of "###" as a delimiter, so any run of "#"
		// characters separates entries and empty entries are skipped.
		StringTokenizer assetTokenizer = new StringTokenizer(assetLastCheckPoint, "###");
		while (assetTokenizer.hasMoreTokens()) {
			String assetString = assetTokenizer.nextToken();

			StringTokenizer kvToken = new StringTokenizer(assetString, ",");
			int kvTokenCount = kvToken.countTokens();

			// Every entry must split into exactly three comma-separated parts; key order does not
			// matter and unknown keys are ignored.
			if (kvTokenCount != 3) {
				throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to parse lastCheckPoint: " + assetString);
			}

			String assetId = "";
			// Defaults apply when a recognised key is absent: an empty uid and the current time.
			Date assetLastChkPt = new Date();
			List<String> versions = new LinkedList<String>();

			while (kvToken.hasMoreTokens()) {
				String param = kvToken.nextToken().trim();
				StringTokenizer sT = new StringTokenizer(param, "=");
				// A part containing a second "=" splits into more than two tokens and is rejected.
				if (sT.countTokens() != 2) {
					throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to parse lastCheckPoint parameter: "
							+ param);
				}
				String key = sT.nextToken();
				String value = sT.nextToken();
				if (key.equals("assetId")) {
					assetId = value;
				} else if (key.equals("lastCheckPoint")) {
					// A non-numeric value makes Long.valueOf throw NumberFormatException.
					assetLastChkPt = new Date(Long.valueOf(value));
				} else if (key.equals("versions")) {
					StringTokenizer verTokenizer = new StringTokenizer(value, "|");
					while (verTokenizer.hasMoreElements()) {
						versions.add(verTokenizer.nextToken());
					}
				}
			}

			// Each entry costs one server lookup; a found asset starts as IDENTICAL, while a
			// missing one keeps the stored uid because there is no asset to read it from.
			RAMAsset asset = searchSingleRamAssetById(assetId);
			AssetLastCheckPoint alcp = new AssetLastCheckPoint(asset, assetLastChkPt, AssetAction.IDENTICAL, versions);
			if (asset == null) {
				alcp.setDeletedAssetUID(assetId);
				alcp.setAssetAction(AssetAction.DELETED);
			}
			// Keyed by the uid exactly as written in the string; markAssetsActions looks remote
			// assets up by getAssetUid, so the two must match for an asset to count as known.
			alcpMap.put(assetId, alcp);

		}
	}

	// updating last check point
	private void updateAssetLastCheckpoint(HashMap<String, AssetLastCheckPoint> assetsList) {
		// After a fresh crawl the remote map is taken over as is, keeping the ADDED action and the
		// dates read in loadRAMAssetsFromCommunity.
		if (alcpMap.size() == 0) {
			for (AssetLastCheckPoint alcp : assetsList.values()) {
				alcpMap.put(alcp.getAssetUid(), alcp);
			}
			return;
		}

		// With no remote assets the loaded checkpoints are kept unchanged.
		if (assetsList.size() == 0) {
			return;
		}

		for (AssetLastCheckPoint alcp : assetsList.values()) {
			// Deleted assets leave the map so they are not serialised.
			if (alcp.getAssetAction().equals(AssetAction.DELETED)) {
				alcpMap.remove(alcp.getAssetUid());
			} else if (alcp.getAssetAction().equals(AssetAction.ADDED)) {
				RAMAsset asset = alcp.getAsset();
				List<String> versionList = new LinkedList<String>();
				versionList.addAll(Arrays.asList(asset.getVersions()));
				// Added, updated and identical assets alike re-read their last change date and
				// versions from the server and are reset to IDENTICAL, costing one more activity
				// request per asset.
				Date lastChanged = getAssetLastChangePoint(alcp.getAsset());
				alcpMap.put(alcp.getAssetUid(),
						new AssetLastCheckPoint(alcp.getAsset(), lastChanged, AssetAction.IDENTICAL, versionList));
			} else {
				RAMAsset asset = alcp.getAsset();
				Date commitDate = getAssetLastChangePoint(asset);
				List<String> versionList = new LinkedList<String>();
				versionList.addAll(Arrays.asList(asset.getVersions()));
				AssetLastCheckPoint chkPt = new AssetLastCheckPoint(asset, commitDate, AssetAction.IDENTICAL,
						versionList);
				LOGGER.info(String.format("Asset: %s, last checkpoint date: %s", asset.getName(), commitDate));
				alcpMap.put(chkPt.getAssetUid(), chkPt);
			}
		}
	}

	// mark assets as added, deleted, and updated
	private HashMap<String, AssetLastCheckPoint> markAssetsActions(HashMap<String, AssetLastCheckPoint> remoteAssetsMap) {
		// Remote assets not found in alcpMap keep the ADDED action they were given.
		HashMap<String, AssetLastCheckPoint> resultAssets = new HashMap<String, AssetLastCheckPoint>();

		for (AssetLastCheckPoint alcp : remoteAssetsMap.values()) {

			if (alcpMap.containsKey(alcp.getAssetUid())) {

				AssetLastCheckPoint oldAlcp = alcpMap.get(alcp.getAssetUid());
				List<String> alcpVersionList = alcp.getVersionList();
				List<String> oldVersionList = oldAlcp.getVersionList();
				// sort assets version list for comparison
				Collections.sort(alcpVersionList);
				Collections.sort(oldVersionList);

				// For example a stored date of 1500 and a remote date of 1600 mark the asset
				// UPDATED, as does any difference in the version sets.
				if (oldAlcp.getLastCheckedDate().before(alcp.getLastCheckedDate())
						|| !alcpVersionList.equals(oldVersionList)) {
					
					// An old asset updated
					// oldAlcp.getLastCheckedDate().before(alcp.getLastCheckedDate()) : asset updated
					// !alcpVersionList.equal(oldVersionList) : new version committed or asset removed
					LOGGER.info(String.format("Mark asset %s as updated.", alcp.getAssetUid()));
					alcp.setAssetAction(AssetAction.UPDATED);
					// set old alcp version as the version to be able to verify which version to be
					// remove, if any
					alcp.setVersionList(oldVersionList);

				} else if (oldAlcp.getLastCheckedDate().equals(alcp.getLastCheckedDate())) {
					// identical last checked date
					LOGGER.info(String.format("Mark asset %s as identical.", alcp.getAssetUid()));
					alcp.setAssetAction(AssetAction.IDENTICAL);
				}
			}
			resultAssets.put(alcp.getAssetUid(), alcp);
		}

		// Stored assets absent from the remote map are marked DELETED, reusing the stored
		// checkpoint object.
		for (String oldAssetKey : alcpMap.keySet()) {
			AssetLastCheckPoint alcp = alcpMap.get(oldAssetKey);
			if (!remoteAssetsMap.keySet().contains(oldAssetKey)) {
				// asset got removed
				LOGGER.info(String.format("Mark asset %s as deleted.", alcp.getAssetUid()));
				alcp.setAssetAction(AssetAction.DELETED);
				resultAssets.put(oldAssetKey, alcp);
			}
		}
		return resultAssets;
	}

	// fill diff entries and commit comment from the activity data xml
	@SuppressWarnings("unchecked")
	private void fillDiffEntriesAndComments(RamChangeset changeset, String data, EventType eventType) {

		// Parses the activity data as XML and reads the mapentry children of a root element named
		// map.
		try {
			// parse without resolving external entities or DTDs
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(new StringReader(data));
			XPath xpathSelector = DocumentHelper.createXPath("map/mapentry");
			List<Element> results = xpathSelector.selectNodes(doc);

			for (Element mapentryEle : results) {

				Node name = mapentryEle.selectSingleNode("string");
				// An update comment entry sets the commit message: the rich-client message key
				// yields a fixed text, otherwise the first variable's text or an empty string.
				if (name != null && name.getStringValue().equals("KEY_UPDATE_COMMENT")) {
					Element msgEle = (Element) mapentryEle.selectSingleNode("messages/message");
					if (msgEle.attributeValue("key") != null
							&& msgEle.attributeValue("key").equals("event.update.richclient.comment")) {
						changeset.setCommitMessage("Asset updated using the rich client.");
					} else {
						Node variableNode = mapentryEle.selectSingleNode("messages/message/variable");
						String updateComment = "";
						if (variableNode != null) {
							updateComment = variableNode.getStringValue();
						}
						changeset.setCommitMessage(updateComment);
					}
				} else if (name != null && name.getStringValue().equals("KEY_SOLUTION_CHANGE")) {
					// Each string in a solution change entry becomes one diff entry with the
					// caller's event type, revision "0" and size 0.
					List<Element> filePathEles = mapentryEle.selectNodes("objectarray/stringarray/string");
					for (Element ele : filePathEles) {
						String filePath = ele.getStringValue();
						RamFile ramFile = new RamFile();
						ramFile.setPath(filePath);
						ramFile.setAction(eventType);
						ramFile.setRevision("0");
						ramFile.setSize(0L);

						RamDiffEntry diff = new RamDiffEntry();
						diff.setFile(ramFile);
						changeset.getDiffEntries().add(diff);
					}
				}
			}
		} catch (DocumentException | SAXException e) {
			LOGGER.warn(String.format("Failed to get asset activities comment for changeset: %s",
					changeset.getChangesetId()));
			throw new ScmiException(ErrorType.INTERNAL_ERROR, String.format(
					"Failed to get asset activities comment for changeset: %s", changeset.getChangesetId()), e);
		}

	}

	// build asset path as <communityId>/<first letter of asset id>/<normalized asset id>[/<version>]
	private static String buildAssetPath(String communityId, String assetId, String version) {

		// For example community "12", asset id "abc" and version "1.0" give "12", "A", the
		// normalized id and "1.0" joined by File.separator; the letter folder comes from the raw
		// id, uppercased.
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(communityId);
		pathBuilder.append(File.separator);
		pathBuilder.append(assetId.substring(0, 1).toUpperCase());
		pathBuilder.append(File.separator);
		pathBuilder.append(RAMUtils.normalizeAssetUID(assetId));
		// if version is null, build path without version for deleting remaining files under
		// asset root
		if (version != null) {
			pathBuilder.append(File.separator);
			pathBuilder.append(version);
		}
		return pathBuilder.toString();
	}

	// Use tree-walk to recursively process artifacts and downloading artifact files
	private void recCacheFiles(HashMap<String, RamFile> resultFilesList, Artifact artifact, Date assetLastChangedDate,
			String assetPath, String assetTmpPath, String relFolderPath) {

		// Zero-size files are skipped and never reported; other artifact types besides file and
		// folder are ignored.
		if ("file".equals(artifact.getType())) {
			RAMArtifact ramArtifact = (RAMArtifact) artifact;
			// skip empty files
			if (ramArtifact.getSize() != 0) {
				// The event path uses assetPath while the bytes go under assetTmpPath; for example
				// relFolderPath "/docs/" and name "a.txt" give "<assetPath>/docs/a.txt".
				String fileRelPath = assetPath + relFolderPath;
				String tmpFileRelpath = assetTmpPath + relFolderPath;
				RamFile file = new RamFile();
				String filePath = fileRelPath + ramArtifact.getName();
				file.setPath(filePath);
				file.setAction(EventType.ADDED);
				file.setDownloadHandlerId(RAMConstants.DOWNLOAD_ID);
				// The revision is the asset's last checked date in milliseconds.
				file.setRevision(String.valueOf(assetLastChangedDate.getTime()));
				setAuthorAndDate(file, "Ralrolin-RAM-SCMI", assetLastChangedDate);

				// The filter sees the RamFile with its final path, not the temporary one.
				if (this.filter == null || (this.filter != null && this.filter.includeFile(file))) {
					try {
						// Any download failure aborts the crawl with ScmiException.
						copyFiles(tmpFileRelpath, ramArtifact);

						// fill file list with artifact and relative file path
						resultFilesList.put(filePath, file);
					} catch (FileNotFoundException e) {
						LOGGER.error("File not found: " + file.getPath());
						throw new ScmiException(ErrorType.GENERAL_ERROR, "File not found: " + file.getPath(), e);
					} catch (IOException e) {
						LOGGER.error("Failed to download file due to I/O exception: " + file.getPath());
						throw new ScmiException(ErrorType.GENERAL_ERROR, "Failed to download file: " + file.getPath(), e);
					} catch (Exception e) {
						LOGGER.error(String.format("Failed to download file. Remote name: %s, remote path: %s",
								ramArtifact.getName(), ramArtifact.getPath()));
						throw new ScmiException(ErrorType.GENERAL_ERROR, "Failed to download file: " + file.getPath(), e);
					}
				} else {
					LOGGER.info(String.format("File %s has been discarded by pre-filter. ", file.getPath()));
				}
			}
		} else if ("folder".equals(artifact.getType()) && !artifact.getName().contains(".com.ibm.ram.data")) {
			RAMFolderArtifact folderArtifact = (RAMFolderArtifact) artifact;
			Artifact[] artifacts = folderArtifact.getChildren();
			for (Artifact child : artifacts) {
				// relFolderPath grows by the folder name and a separator at each level.
				recCacheFiles(resultFilesList, child, assetLastChangedDate, assetPath, assetTmpPath, relFolderPath
						+ folderArtifact.getName() + File.separator);
			}
		}
	}

	private void copyFiles(String fileRelPath, RAMArtifact artifact) throws IOException {
		// copy to local cache
		File localFilePath = new File(getLocalCacheRoot() + File.separator + fileRelPath);
		File localFile = new File(localFilePath, artifact.getName());
		// Names that resolve outside the cache root, for example through "..", are rejected with
		// IOException.
		if (!isInsideDirectory(getLocalCacheRoot(), localFile)) {
			throw new IOException("Artifact path outside of local cache: " + artifact.getPath());
		}
		if (!localFilePath.exists()) {
			localFilePath.mkdirs();
		}
		InputStream is = null;
		BufferedOutputStream localFileOS = null;
		BufferedInputStream remoteFileIS = null;

		// number of bytes downloaded
		is = artifact.downloadContents();
		remoteFileIS = new BufferedInputStream(is);
		int fileSize;
		// Stays false if the copy throws; the partly written file is then deleted and the
		// exception goes on to recCacheFiles.
		boolean copied = false;
		try {
			localFileOS = new BufferedOutputStream(new FileOutputStream(localFile));
			// IOUtils.copy returns the byte count, or -1 when more than Integer.MAX_VALUE bytes
			// were copied.
			fileSize = IOUtils.copy(remoteFileIS, localFileOS);
			copied = true;
		} finally {
			ScmiUtil.safeClose(remoteFileIS);
			ScmiUtil.safeClose(localFileOS);
			if (!copied) {
				// leave no partly written file in the cache
				localFile.delete();
			}
		}

		LOGGER.info(String.format("Retrieved file: %s size(byte): %s", localFile.getName(), fileSize));
	}

	private RAMCommunity getCommunity(String communityName) {
		// Each call performs a session lookup; a null community throws ScmiException.
		RAMCommunity community = getSession().getCommunity(communityName);
		LOGGER.info("Find out community with " + communityName);
		if (community == null) {
			LOGGER.warn("Community " + communityName + " not found. Please check your parameter settings.");
			throw new ScmiException(ErrorType.GENERAL_ERROR, "Community " + communityName
					+ " not found. Please check your parameter settings.");
		}
		return community;
	}

	private String getTargetCommunityName() {
		// Reads the community name from the project parameters on every call.
		return RAMUtils.getProjectParameters(proj.getParams()).get(RAMConstants.PARAM_RAM_COMMUNITY);
	}

	private List<String> getTargetAssetNameList() {
		List<String> result = new ArrayList<String>();
		String assetsList = RAMUtils.getProjectParameters(proj.getParams()).get(RAMConstants.PARAM_RAM_ASSET);
		// For example "A, B ,C" gives [A, B, C]; a missing or empty parameter gives an empty list,
		// meaning all assets.
		if (assetsList != null && assetsList.length() != 0) {
			StringTokenizer sTokenizer = new StringTokenizer(assetsList, ",");
			while (sTokenizer.hasMoreTokens()) {
				result.add(sTokenizer.nextToken().trim());
			}
		}
		LOGGER.info("Get aserts list from parameter: " + result);
		return result;
	}

	// get the asset activities rest api string
	private String getRamWebServiceBaseString() {
		// For example a base "<server>/ram" becomes "<server>/ram/ram.ws/reporting/".
		String baseURL = config.get(RAMConstants.SERVER_BASE);

		if (!baseURL.endsWith("/")) {
			baseURL = baseURL + "/";
		}

		return baseURL + "ram.ws/reporting/";
	}

	// cache asset manifest to local cache
	private RamFile createAssetManifestFile(RAMAsset asset, String assetPath) {
		// assetPath here is the "_tmp" folder, so the manifest is written next to the freshly
		// downloaded files.
		File assetDir = new File(getLocalCacheRoot() + File.separator + assetPath);
		File assetManifest = new File(assetDir, asset.getName() + ".manifest");
		try {
			if (!isInsideDirectory(getLocalCacheRoot(), assetManifest)) {
				throw new ScmiException(ErrorType.GENERAL_ERROR, "Asset manifest path outside of local cache: "
						+ asset.getName());
			}
		} catch (IOException e) {
			throw new ScmiException(ErrorType.GENERAL_ERROR, "Unable to resolve asset manifest path: "
					+ asset.getName(), e);
		}
		if (!assetDir.exists()) {
			assetDir.mkdirs();
		}
		try {
			// A FileNotFoundException becomes a ScmiException without the original cause.
			PrintWriter writer = new PrintWriter(assetManifest);
			writer.println("Asset manifest: " + asset.getManifestAsString());
			ScmiUtil.safeClose(writer);
		} catch (FileNotFoundException e) {
			LOGGER.error("File not found: " + assetManifest.getAbsolutePath());
			throw new ScmiException(ErrorType.GENERAL_ERROR, "File not found: " + assetManifest.getAbsolutePath());
		}

		// Cuts the last four characters, the "_tmp" suffix, so the event points at the final
		// folder; for example "12/A/abc/1.0_tmp" gives "12/A/abc/1.0/<name>.manifest".
		String manifestFilePath = assetPath.substring(0, assetPath.length() - 4) + File.separator + asset.getName()
				+ ".manifest";
		RamFile manifestFile = new RamFile(EventType.ADDED, manifestFilePath, 0, 0, 0);
		// The manifest is dated now, not with the asset's change date.
		setAuthorAndDate(manifestFile, "Ralrolin-RAM-SCMI", Calendar.getInstance().getTime());
		manifestFile.setDownloadHandlerId(RAMConstants.DOWNLOAD_ID);
		return manifestFile;
	}

	private void setAuthorAndDate(RamFile file, String author, Date date) {
		// Replaces the file's custom fields with exactly these two.
		CustomDateField commitDateField = new CustomDateField();
		commitDateField.setName(RAMConstants.LAST_CHANGED_DATE_KEY);
		commitDateField.setDate(date);
		CustomTextField commitAuthorField = new CustomTextField();
		commitAuthorField.setName(RAMConstants.LAST_CHANGED_AUTHOR_KEY);
		commitAuthorField.setText(author);

		ArrayList<ICustomField> customFieldList = new ArrayList<ICustomField>();
		customFieldList.add(commitDateField);
		customFieldList.add(commitAuthorField);
		file.setCustomFields(customFieldList);
	}

	// check that a file resolves to a location below the given base directory
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before comparing.
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/cache2/x" from matching base "/cache".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	private File getLocalCacheRoot() {
		// Every cache path passes through here, so a missing state directory stops the crawl.
		if (projStateDir == null || projStateDir.trim().equals("")) {
			throw new ScmiException(ErrorType.GENERAL_ERROR, "Unable to find project state directory. ");
		}
		return new File(projStateDir);
	}

	// Login to RAM server
	private void ramLogin() {
		// Logs in only when no session exists; credentials come from the configuration.
		if (session == null) {
			String userName = config.get(RAMConstants.USER_NAME);
			String pwd = config.get(RAMConstants.PASSWORD);

			try {
				this.session = new RAMSession(RAMUtils.getRamConnectionString(config), userName, pwd);
			} catch (RAMRuntimeException e) {
				LOGGER.warn("RAMRuntimeException: " + e);
				// The original exception is logged but not attached as the cause.
				throw new ScmiException(ErrorType.INTERNAL_ERROR,
						"Failed to login to RAM server. Please check project location and/or username+password combination.");
			}
		}
	}

	// Log Out
	private void ramLogout() {
		// Does nothing when no session was ever created.
		if (session != null) {
			session.release();
			LOGGER.info("RAMClient logged out.");
		}
	}

	private DefaultHttpClient getHttpClient() {
		// While no client is held, each call obtains one from RAMUtils.
		if (client != null) {
			return client;
		} else {
			return RAMUtils.getHttpClient(config);
		}
	}

	private RAMSession getSession() {
		// Logs in lazily, so the first server call of a crawl opens the session.
		if (session != null) {
			return session;
		} else {
			ramLogin();
			return session;
		}
	}
}
