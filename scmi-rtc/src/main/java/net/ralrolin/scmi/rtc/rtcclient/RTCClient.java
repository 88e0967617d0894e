/*
 * Mirrors the files of RTC stream components into a local cache folder and reports which files
 * changed since the last crawl; it also lists change sets and their per-file diff entries. A crawl
 * depends on ordering. lastCheckPointMap must first hold the previous run's per-stream component
 * checkpoints, which setLastCheckPointMap can supply. getTargetStreamMap then finds the streams,
 * and getCompsFromStreamMap classifies each component as added, deleted, updated or identical
 * against those checkpoints. Finally, cacheRemoteRepositoryDelta copies, refreshes or removes
 * component folders, returns the affected files and serializes the rebuilt checkpoints. The shared
 * recPathMap holds the files of one component at a time and is copied into the result after each
 * component step.
 */
package net.ralrolin.scmi.rtc.rtcclient;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.ralrolin.resourcedefs.customfield.CustomUrlField;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.IFileFilter;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.rtc.entity.ComponentLastCheckPoint;
import net.ralrolin.scmi.rtc.entity.RTCChangeset;
import net.ralrolin.scmi.rtc.entity.RTCDiffEntry;
import net.ralrolin.scmi.rtc.entity.RTCFile;
import net.ralrolin.scmi.rtc.entity.RtcComponent;
import net.ralrolin.scmi.rtc.entity.StreamLastCheckPoint;
import net.ralrolin.scmi.rtc.util.ComponentAction;
import net.ralrolin.scmi.rtc.util.Constants;
import net.ralrolin.scmi.rtc.util.RtcConfiguration;
import net.ralrolin.scmi.rtc.util.RtcUtils;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTC client utilities crawl files from RTC repository and parse changesets
 * from repository using RTC connector resources.
 */
public class RTCClient {

	/**
	 * Shared by all instances; logs progress for every component, change set and retrieved file.
	 */
	public static final Logger LOGGER = LoggerFactory
			.getLogger(RTCClient.class);

	/**
	 * Connection settings; supplies the project area name, the stream parameter parsed into the
	 * target, and the repository base URL used in file links.
	 */
	private RtcConfiguration config;
	/**
	 * Single repository session opened by the constructor; every search, fetch and content
	 * download goes through it, and dispose logs it out and drops it.
	 */
	private ITeamRepository repository;
	/**
	 * Project state folder; it holds the serialized checkpoint file, and its local cache root
	 * holds the mirrored stream and component folders.
	 */
	private String projectStateDirectory;
	/**
	 * No-op monitor passed to every server call, so progress is reported nowhere.
	 */
	private IProgressMonitor monitor = new NullProgressMonitor();
	/**
	 * Scratch map for one component at a time, keyed by file path relative to the component
	 * folder, valued by the RTCFile to report. processCompAdd, processCompUpdate and
	 * processCompRemove clear or replace it, and callers copy its values out right after each
	 * step, so its contents never carry over to another component.
	 */
	private HashMap<String, RTCFile> recPathMap = new HashMap<String, RTCFile>();
	/**
	 * Per-stream checkpoints keyed by stream id: the previous run's checkpoints until
	 * cacheRemoteRepositoryDelta clears it, then the checkpoints built during this run.
	 */
	private Map<String, StreamLastCheckPoint> lastCheckPointMap;
	/**
	 * Pre-filter loaded from the config; when non-null, files it rejects are neither copied nor
	 * reported.
	 */
	private IFileFilter filter;
	/**
	 * Project id; together with its own hash code it names the checkpoint file.
	 */
	private String projectUid;
	/**
	 * Project area name without a trailing slash; used as the owner name in stream searches and as
	 * a path segment in file web links.
	 */
	private String projectAreaName ;

	/**
	 * Opens the repository connection and loads the filter during construction, so the server is
	 * contacted here and not at first use; every later call reuses this.repository.
	 */
	public RTCClient(Project project, RtcConfiguration config, String projStateDir) {
		LOGGER.info(String.format(
				"Initializing RTCClient for project %s with config %s",
				project.getLocation(), config.toString()));
		this.config = config;
		this.projectStateDirectory = projStateDir;
		this.repository = RtcUtils.openRepositoryConnection(this.config);
		this.filter = RtcUtils.loadFileFilter(config);
		this.projectUid = project.getProjectUid();
		this.projectAreaName = config.getProjectAreaName();

		// Strips one trailing slash, e.g. "Sales/" becomes "Sales", so exact owner matching and
		// the "/web/projects/" link both see the bare name; a name ending in "//" keeps one slash.
		if (null != projectAreaName && projectAreaName.endsWith("/")) {
			this.projectAreaName = projectAreaName.substring(0,
					projectAreaName.length() - 1);
		}
	}

	/**
	 * Cache remote repository data
	 * 
	 * @param streams
	 * @param componentsStreamMap
	 * @return
	 */
	public List<RTCFile> cacheRemoteRepositoryDelta(
			Map<String, IWorkspaceConnection> streams,
			Map<String, List<RtcComponent>> componentsStreamMap,
			List<String> addedStreamIds, List<String> identicalStreamIds,
			List<String> deletedStreamIds) {
		// Collects the files reported by every component step in processing order: deleted streams
		// first, then added streams, then identical streams.
		List<RTCFile> rtcFileList = new LinkedList<RTCFile>();

		// Guarantees a map to fill below even when no previous checkpoints were supplied.
		if (null == this.lastCheckPointMap) {
			this.lastCheckPointMap = new HashMap<String, StreamLastCheckPoint>();
		}

		// Local cache root under the project state folder; every stream and component folder path
		// used below is resolved against it.
		File stateDir = RtcUtils.getLocalCacheRoot(this.projectStateDirectory);

		try {

			// Deal with deleted stream
			if (deletedStreamIds.size() > 0) {
				// Must run before the clear below: deleted streams are known only through the
				// previous run's checkpoints, which give their names and component folders.
				dealDeletedStreams(deletedStreamIds, stateDir, rtcFileList);
			}
			
			// Set lastCheckPoint to empty map, then fill with new values.
			if (null != this.lastCheckPointMap) {
				// From here on the map holds only this run's checkpoints, so deleted streams drop
				// out of the saved file; added and identical streams each put a fresh entry in
				// dealWithComponents.
				this.lastCheckPointMap.clear();
			}
			
			// Deal with added streams
			if (addedStreamIds.size() > 0) {
				// true creates a new stream folder name instead of looking up an existing folder.
				dealAddedIdenticalStreams(true, addedStreamIds, stateDir,
						rtcFileList, streams, componentsStreamMap);
			}

			// Deal with identical streams
			if (identicalStreamIds.size() > 0) {
				// false reuses the stream folder already present in the cache.
				dealAddedIdenticalStreams(false, identicalStreamIds, stateDir,
						rtcFileList, streams, componentsStreamMap);
			}
			
			// Save lastCheckPoint to local file.
			saveLastCheckPoint(this.lastCheckPointMap, stateDir);

		} catch (TeamRepositoryException e) {
			// A repository failure in any stream aborts the whole delta and the caller gets no
			// file list; folders already written or removed in the cache stay as they are.
			LOGGER.error("Team repository exception: ", e);
			throw new ScmiException(ErrorType.INTERNAL_ERROR,
					"Unable to build local repository for workspace: "
							+ this.config.getStreamParam());
		} catch (IOException e) {
			// I/O failures while deleting or swapping cache folders are wrapped the same way, with
			// the cause attached.
			LOGGER.error("IOException: ", e);
			throw new ScmiException(ErrorType.INTERNAL_ERROR,
					"Unable to build local repository due to I/O exception", e);
		}

		return rtcFileList;
	}


	/**
	 * Removes the cache folders of streams that no longer exist and reports every file of their
	 * components as deleted. Each id needs an entry in lastCheckPointMap, because the stream name
	 * and component list come only from there.
	 */
	private void dealDeletedStreams(List<String> streamIds, File stateDir,
			List<RTCFile> rtcFileList) throws IOException {

		if (null != this.lastCheckPointMap) {
			for (String streamId : streamIds) {

				// The stored name together with the id locates the folder that was created when
				// the stream was first added.
				String streamName = this.lastCheckPointMap.get(streamId)
						.getStreamName();
				String streamFolderName = RtcUtils.getExistedStreamFolderName(
						stateDir, streamName, streamId);
				List<ComponentLastCheckPoint> compClcps = this.lastCheckPointMap
						.get(streamId).getComponentCheckPoints();
				for (ComponentLastCheckPoint compCheckPoint : compClcps) {
					// Replaces recPathMap with deletion entries for this component's files; the
					// next line copies them out before the following component overwrites the map.
					processCompRemove(
							stateDir,
							RtcUtils.getExistedComponentFolderPath(stateDir,
									streamFolderName,
									compCheckPoint.getName(),
									compCheckPoint.getId()));
					rtcFileList.addAll(this.recPathMap.values());
				}
				// Deleting the stream folder after its components also removes anything in it that
				// no checkpoint named.
				FileUtils.deleteDirectory(new File(stateDir, streamFolderName));
			}
		}
	}

	/**
	 * Runs dealWithComponents for each stream id; isAdded decides only whether the stream folder
	 * name is created fresh or looked up on disk.
	 */
	private void dealAddedIdenticalStreams(boolean isAdded,
			List<String> streamIds, File stateDir, List<RTCFile> rtcFileList,
			Map<String, IWorkspaceConnection> streams,
			Map<String, List<RtcComponent>> componentsStreamMap)
			throws ItemNotFoundException, ComponentNotInWorkspaceException,
			IOException {

		for (String streamId : streamIds) {

			// streams must hold a connection for every id in the list.
			String streamName = streams.get(streamId).getName();
			String streamFolderName = (isAdded) ? RtcUtils
					.getStreamFolderName(stateDir, streamName, streamId)
					: RtcUtils.getExistedStreamFolderName(stateDir, streamName,
							streamId);

			dealWithComponents(streamName, streamFolderName, streamId,
					stateDir, streams.get(streamId),
					componentsStreamMap.get(streamId), rtcFileList);
		}
	}

	/**
	 * Process the components of a stream and record their checkpoints.
	 * 
	 * @param streamName
	 * @param streamFolderName
	 * @param streamId
	 * @param stateDir
	 * @param workspaceConnection
	 * @param componentList
	 * @param rtcFileList
	 * @throws IOException
	 * @throws ItemNotFoundException
	 * @throws ComponentNotInWorkspaceException
	 */
	private void dealWithComponents(String streamName, String streamFolderName,
			String streamId, File stateDir,
			IWorkspaceConnection workspaceConnection,
			List<RtcComponent> componentList, List<RTCFile> rtcFileList)
			throws IOException, ItemNotFoundException,
			ComponentNotInWorkspaceException {

		// One checkpoint per stream, rebuilt from scratch on every run; at the end it replaces any
		// earlier entry for this stream id.
		StreamLastCheckPoint streamCheckPoint = new StreamLastCheckPoint();
		streamCheckPoint.setStreamId(streamId);
		streamCheckPoint.setStreamName(streamName);
		List<ComponentLastCheckPoint> compLastCheckPoints = new ArrayList<ComponentLastCheckPoint>();

		// For each component, a checkpoint is recorded unless the component is deleted, and then
		// its cache folder is synced according to its action.
		for (RtcComponent rtcComp : componentList) {

			ComponentAction action = rtcComp.getCompAction();

			// Deleted components get no checkpoint, so later runs no longer compare against them.
			if (!action.equals(ComponentAction.DELETED)) {

				// Classified components normally arrive with a date; a missing one is taken from
				// the server's latest change set, which is epoch 0 for a component with none.
				if (null == rtcComp.getLastCheckedDate()) {
					Date lastCommitDate = getComponentLastChangedDate(rtcComp
							.getComp());
					LOGGER.info(String.format(
							"Component: %s, last checkpoint date: %s",
							rtcComp.getCompName(), lastCommitDate));
					rtcComp.setLastCheckedDate(lastCommitDate);
				}

				// The checkpoint stores the date the component was last seen to change; the next
				// run compares the server against it.
				compLastCheckPoints.add(new ComponentLastCheckPoint(rtcComp
						.getCompName(), rtcComp.getCompId(), rtcComp
						.getLastCheckedDate()));
			}

			// Deal with the changed
			if (action.equals(ComponentAction.IDENTICAL)) {
				// Also skips the copy at the end of the loop, so files left in recPathMap by a
				// previous component are not reported for an unchanged one.
				continue;
			} else if (action.equals(ComponentAction.ADDED)
					|| action.equals(ComponentAction.UPDATED)) {

				if (action.equals(ComponentAction.ADDED)) {
					// Full crawl into a new component folder; every file kept by the filter is
					// reported as added.
					processCompAdd(stateDir, streamId, streamFolderName, rtcComp,
							workspaceConnection.configuration(rtcComp.getComp()));
				} else if (action.equals(ComponentAction.UPDATED)) {
					// Crawls into a temporary folder and reports only the differences against the
					// existing folder.
					processCompUpdate(stateDir, streamId, streamFolderName,
							rtcComp,
							workspaceConnection.configuration(rtcComp.getComp()));
				}

			} else if (action.equals(ComponentAction.DELETED)) {
				// A deleted component's cached files all become deletion entries.
				processCompRemove(stateDir, RtcUtils
						.getExistedComponentFolderPath(stateDir,
								streamFolderName, rtcComp.getCompName(), rtcComp
										.getCompId()));
			}

			// Copies this component's entries out now, since the next component's step clears or
			// replaces recPathMap.
			rtcFileList.addAll(this.recPathMap.values());
		}
		streamCheckPoint.setComponentCheckPoints(compLastCheckPoints);
		this.lastCheckPointMap.put(streamId, streamCheckPoint);
	}

	/**
	 * Save lastCheckPoint to local file.
	 */
	public void saveLastCheckPoint(Map<String, StreamLastCheckPoint> lastCheckPoint, File stateDir) {
		// A null map writes nothing and leaves any earlier checkpoint file untouched.
		if (null == lastCheckPoint) {
			return;
		}
		// A missing cache root skips the save, even though the file is written to the project
		// state folder rather than into stateDir.
		if (!stateDir.exists()) {
			return;
		}
		
		// Example: a projectUid of "abc" has hashCode 96354, so the file is "abc96354";
		// loadLastCheckpoint has to be given this same name to read it back.
		String fileName = this.projectUid + this.projectUid.hashCode();
		
		ObjectOutputStream outputStream = null;
		try {
			
			File outPutFile = new File(this.projectStateDirectory, fileName);
			// Any previous file is removed first, so the new map fully replaces the old one.
			if (outPutFile.exists()) {
				outPutFile.delete();
			}
			outputStream = new ObjectOutputStream(new FileOutputStream(outPutFile));
			// Uses Java serialization, so the checkpoint classes must be Serializable, and
			// incompatible changes to them make older files unreadable.
			outputStream.writeObject(lastCheckPoint);

		} catch (FileNotFoundException e) {
			// The write failure is logged and rethrown as INTERNAL_ERROR; the finally block still
			// closes the stream.
			LOGGER.error("Can't save last check point as file not found ", e);
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Can't save last check point", e);
		} catch (IOException e) {
			LOGGER.error("Can't save last check point as ", e);
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Can't save last check point", e);
		} finally {
			// closeQuietly accepts a null stream when opening failed and ignores errors raised
			// while closing.
			IOUtils.closeQuietly(outputStream);
		}

	}

	/**
	 * Load last checkpoint from local cache file if exists.
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map<String, StreamLastCheckPoint> loadLastCheckpoint(
			String lastChkPt) {

		// Reads from the project state folder, the same folder that saveLastCheckPoint writes to.
		File inputFile = new File(this.projectStateDirectory, lastChkPt);
		Map<String, StreamLastCheckPoint> checkPoints = null;
		FileInputStream fileStream = null;
		ObjectInputStream objectStream = null;

		// A missing file returns null, just like a failed read, so callers cannot tell a first run
		// from an unreadable file.
		if (inputFile.exists()) {

			// This empty map is overwritten on success and replaced by null on failure, so it is
			// never what gets returned.
			checkPoints = new HashMap<String, StreamLastCheckPoint>();
			try {
				fileStream = new FileInputStream(inputFile);
				objectStream = new ObjectInputStream(fileStream);
				// The stored object must be a HashMap; the key and value types are not checked by
				// this cast.
				checkPoints = (HashMap<String, StreamLastCheckPoint>) objectStream
						.readObject();

			} catch (ClassNotFoundException e) {
				// A stored class that can no longer be loaded is treated the same as having no
				// checkpoint.
				LOGGER.error(
						"File " + inputFile.getAbsolutePath()
								+ " is not exist. ", e);
				checkPoints = null;
			} catch (IOException e) {
				// A corrupt or truncated file also yields null instead of an exception.
				LOGGER.error("Deserialize checkpoint went wrong as ", e);
				checkPoints = null;
			} finally {
				// close the object stream and the file stream under it
				IOUtils.closeQuietly(objectStream);
				IOUtils.closeQuietly(fileStream);
			}
		}

		return checkPoints;
	}

	/**
	 * New added or contain identical components in stream
	 * 
	 * @return
	 */
	public Map<String, List<RtcComponent>> getCompsFromStreamMap(
			List<String> addedStreamIds, List<String> identicalStreamIds,
			Map<String, IWorkspaceConnection> streamMap, RTCTarget target) {

		// Keyed by stream id; each value lists that stream's components classified for this run.
		Map<String, List<RtcComponent>> componentsStreamMap = new HashMap<String, List<RtcComponent>>();
		
		// A null or empty target stream list means no stream filter applies, so every given stream
		// is included.
		List<RTCTargetStream> targetStreams = target.getTargetStreams();

		for (String addedStreamId : addedStreamIds) {
			// streamMap must hold every added and identical id.
			IWorkspaceConnection workSpace = streamMap.get(addedStreamId);
			if (null != targetStreams && targetStreams.size()!=0) {
				// target.containsStream matches the stream by both name and id.
				if (target.containsStream(workSpace.getName(),  addedStreamId)) {
					componentsStreamMap.put(
							addedStreamId,
							getComponentsForAddedWorkspace(workSpace,
									addedStreamId, target));
				}
			} else {
				componentsStreamMap.put(
						addedStreamId,
						getComponentsForAddedWorkspace(workSpace, addedStreamId,
								target));
			}

		}

		// Identical streams are classified against lastCheckPointMap, so that map must be non-null
		// before this loop runs.
		for (String streamId : identicalStreamIds) {
			IWorkspaceConnection workSpace = streamMap.get(streamId);
			if (null != targetStreams && targetStreams.size()!=0) {
				if (target.containsStream(workSpace.getName(),  streamId)) {
					componentsStreamMap.put(streamId,
							getComponentsFromWorkspace(workSpace, streamId, target));
				}
			} else {
				componentsStreamMap.put(streamId,
						getComponentsFromWorkspace(workSpace, streamId, target));
			}
		}

		// An empty result, e.g. when the target names streams that none of the given ids match, is
		// raised as an error instead of returning an empty map.
		if (componentsStreamMap.size() == 0) {
			throw new ScmiException(ErrorType.GENERAL_ERROR,
					"No compents exist.");
		}

		return componentsStreamMap;
	}

	/**
	 * Discovery changesets from RTC server after lastHistoryRev.
	 * 
	 * @param lastHistoryRev
	 * @return
	 */
	public List<RTCChangeset> getRTCChangesetsForWorkspace(
			String lastHistoryRev, String lastFileRev) {

		// Collects change sets from every target stream in map iteration order; a change set
		// reachable from several streams is listed once per stream.
		List<RTCChangeset> changesetList = new ArrayList<RTCChangeset>();

		// The target is parsed from the config again and the streams are looked up on the server
		// again on every call.
		RTCTarget target = RtcUtils.parseTargetStreamAndComps(this.config
				.getStreamParam());
		Map<String, IWorkspaceConnection> workspaceMap = getTargetStreamMap(target);

		for (String streamId : workspaceMap.keySet()) {

			IWorkspaceConnection workspace = workspaceMap.get(streamId);
			IChangeSetSearchCriteria changeSetSearchCriteria = IChangeSetSearchCriteria.FACTORY
					.newInstance();
			// Limits the search to change sets in this stream's context.
			changeSetSearchCriteria.setContext(workspace.getContextHandle());

			if (lastHistoryRev != null) {
				// lastHistoryRev is read as decimal milliseconds since the epoch, and a
				// non-numeric value throws NumberFormatException; a null value searches the whole
				// history.
				Timestamp ts = new Timestamp(Long.valueOf(lastHistoryRev));
				changeSetSearchCriteria.setModifiedAfter(ts);
			}

			try {
				// Search change sets
				List<IChangeSetHandle> changeSetHandles = RtcUtils
						.getWorkspaceManager(this.repository).findChangeSets(
								changeSetSearchCriteria, Integer.MAX_VALUE,
								this.monitor);

				// Parse changesets
				for (IChangeSetHandle handle : changeSetHandles) {

					RTCChangeset rtcChangeset = new RTCChangeset();
					// Each handle costs two fetches: one for the change set and one for its
					// author.
					IChangeSet changeSet = (IChangeSet) RtcUtils.getItemManager(
							this.repository).fetchCompleteItem(handle, 0,
							this.monitor);
					IContributorHandle contributorHandle = changeSet.getAuthor();
					IContributor contributor = (IContributor) RtcUtils
							.getItemManager(this.repository)
							.fetchCompleteItem(contributorHandle, 0,
									this.monitor);

					rtcChangeset.setAuthor(contributor.getName());
					rtcChangeset
							.setChangesetId(changeSet.getItemId().getUuidValue());
					rtcChangeset.setCommitMessage(changeSet.getComment());
					// The commit time is the change set's last change date in milliseconds.
					long commitTimeinMS = changeSet.getLastChangeDate()
							.getTime();

					rtcChangeset.setCommitTime(commitTimeinMS);

					LOGGER.info(String
							.format("Parsed changeset %s by author %s, commited timestamp: %s",
									changeSet.getItemId().getUuidValue(),
									contributor.getName(), commitTimeinMS));

					changesetList.add(rtcChangeset);

				}

			} catch (TeamRepositoryException e) {
				// The first failing stream aborts the call; change sets collected so far are not
				// returned.
				LOGGER.error("Failed to get changeset", e);
				throw new ScmiException(ErrorType.GENERAL_ERROR,
						"Failed to get changeset", e);
			}
		}
		return changesetList;
	}

	/**
	 * Find RTCDiffEntry objects for changeset from RTC server
	 * 
	 * @param changesetId
	 * @return
	 */
	public List<RTCDiffEntry> getDiffEntryForChangeset(String changesetId) {

		List<RTCDiffEntry> diffEntryList = new ArrayList<RTCDiffEntry>();

		// Every change set of every target stream is fetched and compared by id, so the cost grows
		// with the streams' history and not with the one change set asked for.
		RTCTarget target = RtcUtils.parseTargetStreamAndComps(this.config
				.getStreamParam());
		Map<String, IWorkspaceConnection> workspaceMap = getTargetStreamMap(target);

		for (String streamId : workspaceMap.keySet()) {

			IWorkspaceConnection workspace = workspaceMap.get(streamId);
			IChangeSetSearchCriteria changeSetSearchCriteria = IChangeSetSearchCriteria.FACTORY
					.newInstance();
			changeSetSearchCriteria.setContext(workspace.getContextHandle());

			try {
				// Search change sets
				List<IChangeSetHandle> changeSetHandles = RtcUtils
						.getWorkspaceManager(this.repository).findChangeSets(
								changeSetSearchCriteria, Integer.MAX_VALUE,
								this.monitor);

				for (IChangeSetHandle handle : changeSetHandles) {
					LOGGER.info("Fetching diff entry for changeset: "
							+ handle.getItemId().getUuidValue());
					IChangeSet changeSet = (IChangeSet) RtcUtils.getItemManager(
							this.repository).fetchCompleteItem(handle, 0,
							this.monitor);

					// A change set found in several streams contributes its entries once per
					// stream.
					if (changeSet.getItemId().getUuidValue()
							.equals(changesetId)) {
						List<IChange> changeList = changeSet.changes();

						for (IChange change : changeList) {

							RTCDiffEntry diffEntry = new RTCDiffEntry();

							IFileItem newFile = null;
							IFileItem oldFile = null;
							IVersionableHandle newStateHandle = change
									.afterState();
							IVersionableHandle oldStateHandle = change
									.beforeState();
							IVersionable newVersionable = null;
							IVersionable oldVersionable = null;
							// Only the "name" property is requested for each side of the change.
							List<String> requiredProp = new ArrayList<String>();
							requiredProp.add("name");

							// Only the states that are present get fetched: a missing before-state
							// means an addition and a missing after-state means a deletion.
							if (null != newStateHandle) {
								newVersionable = RtcUtils
										.getVersionableManager(this.repository)
										.fetchPartialState(
												change.afterState(),
												requiredProp, this.monitor);
							}
							if (null != oldStateHandle) {
								oldVersionable = RtcUtils
										.getVersionableManager(this.repository)
										.fetchPartialState(
												change.beforeState(),
												requiredProp, this.monitor);
							}

							// Ignore none-file change
							if (newVersionable != null
									&& !(newVersionable instanceof IFileItem)
									|| (oldVersionable != null && !(oldVersionable instanceof IFileItem))) {
								// Drops the whole change when either present side is not a file,
								// e.g. a folder change; && binds tighter than ||, so each side is
								// tested on its own.
								continue;
							}

							if (null != newVersionable
									&& newVersionable instanceof IFileItem) {
								newFile = (IFileItem) newVersionable;
							}

							if (null != oldVersionable
									&& oldVersionable instanceof IFileItem) {
								oldFile = (IFileItem) oldVersionable;
							}

							// The raw kind is stored; below, 1, 16 and 2 must match exactly, while
							// 4 is tested as a bit.
							diffEntry.setChangeType(change.kind());

							// Change kinds: 1 add, 16 delete, 2 modify, 4 rename (also with modify)
							if (change.kind() == 1) {
								diffEntry.setNewFile(new RTCFile(
										EventType.ADDED, newFile.getName(), 0L,
										changeSet.getLastChangeDate().getTime(),
										newFile.size()));
							} else if (change.kind() == 16) {
								diffEntry.setOldFile(new RTCFile(
										EventType.REMOVED, oldFile.getName(), 0L,
										changeSet.getLastChangeDate().getTime(),
										oldFile.size()));
							} else if (change.kind() == 2) {
								diffEntry.setNewFile(new RTCFile(
										EventType.UPDATED, newFile.getName(), 0L,
										changeSet.getLastChangeDate().getTime(),
										newFile.size()));
							} else if ((change.kind() & 4) != 0) {
								// Reached for any kind with bit 4 set other than exactly 1, 16 or
								// 2, e.g. 6 for a rename with a modification: the new name is
								// reported as added and the old name as removed.
								diffEntry.setNewFile(new RTCFile(
										EventType.ADDED, newFile.getName(), 0L,
										changeSet.getLastChangeDate().getTime(),
										newFile.size()));
								diffEntry.setOldFile(new RTCFile(
										EventType.REMOVED, oldFile.getName(), 0L,
										changeSet.getLastChangeDate().getTime(),
										oldFile.size()));
							}

							// Any non-zero kind is kept, including kinds that match none of the
							// branches above, which then carry no file.
							if (diffEntry.getChangeType() != 0) {
								diffEntryList.add(diffEntry);
							}
						}
					}
				}
			} catch (TeamRepositoryException e) {
				// A repository failure in any stream aborts the call, and the changeset id is
				// named in the error.
				LOGGER.error("Failed to get diff entries for changeset: "
						+ changesetId, e);
				throw new ScmiException(ErrorType.GENERAL_ERROR,
						"Failed to get diff entries for changeset: "
								+ changesetId, e);
			}
		}
		return diffEntryList;
	}

	/**
	 * Return the matched streams matched from project area and stream name if has
	 * 
	 * @param target
	 * @param streamsMap
	 * @param owner
	 * @param streamName
	 */
	private void searchStreamsWithOwner(RTCTarget target,
			Map<String, IWorkspaceConnection> streamsMap, String owner,
			String streamName) {
		// Adds to streamsMap every workspace owned exactly by owner that matches the kind filter
		// shared with the other stream searches. The map is filled in place and keyed by workspace
		// id, so a stream found under two owners is stored once.
		IWorkspaceSearchCriteria searchCriteria = IWorkspaceSearchCriteria.FACTORY
				.newInstance();
		searchCriteria.setKind(1);
		searchCriteria.setExactOwnerName(owner);

		// A name narrows the server search to that exact, trimmed name; null returns all of the
		// owner's workspaces of this kind.
		if (null != streamName) {
			searchCriteria.setExactName(streamName.trim());
		}

		try {
			List<IWorkspaceHandle> streams = RtcUtils.getWorkspaceManager(
					this.repository).findWorkspaces(searchCriteria,
					Integer.MAX_VALUE, this.monitor);

			if (null != streams && streams.size() > 0) {

				List<RTCTargetStream> targetStreamList = target.getTargetStreams();
				for (IWorkspaceHandle handle : streams) {
					IWorkspaceConnection connection = RtcUtils
							.getWorkspaceManager(this.repository)
							.getWorkspaceConnection(handle, this.monitor);
					// Refreshes the connection's cached state before its name is read and it is
					// stored.
					connection.refresh(this.monitor);
					
					// With target streams listed, only streams matching by name and id are kept;
					// otherwise every one found is kept.
					if (targetStreamList != null && targetStreamList.size()!=0) {
						if (target.containsStream(connection.getName(),
								 handle.getItemId().getUuidValue())) {
							streamsMap.put(handle.getItemId().getUuidValue(), connection);
						}
					} else {
						streamsMap.put(handle.getItemId().getUuidValue(), connection);
					}
				}
			}

		} catch (TeamRepositoryException e) {
			// A failure for any owner aborts the whole lookup, and the message names the
			// configured stream parameter.
			throw new ScmiException(ErrorType.GENERAL_ERROR,
					"Failed to retrieve RTC workspace(stream) ["
							+ this.config.getStreamParam() + "].", e);
		}
	}

	/**
	 * Get related streams according to target parameter. If there is target
	 * specified in config, only matching streams are returned, or all streams
	 * in the project area will be returned.
	 * 
	 * @param target
	 * @return key: streamId, value: workspace connection
	 */
	public Map<String, IWorkspaceConnection> getTargetStreamMap(RTCTarget target) {

		// Keyed by stream id, valued by the open connection.
		HashMap<String, IWorkspaceConnection> streamMap = new HashMap<String, IWorkspaceConnection>();
		String streamName = null;

		// The config target stream
		if (null != target.getTargetStreams()
				&& target.getTargetStreams().size() == 1) {
			streamName = target.getTargetStreams().get(0).getStreamName();
		}

		// Owners are the project area plus its team areas. null means the project area was not
		// found or is archived, and then only the project area name is searched.
		List<String> owners = getStreamOwners();
		if (null != owners) {
			for (String owner : owners) {
				searchStreamsWithOwner(target, streamMap, owner, streamName);
			}
		} else {
			searchStreamsWithOwner(target, streamMap, this.projectAreaName, streamName);
		}

		// Finding no stream is an error; the message names the stream only when exactly one was
		// targeted.
		if (streamMap.size() == 0) {
			String message = (null != streamName) ? String
					.format("Stream %s under project area %s does not exist.",
							streamName, this.projectAreaName) : String
					.format("Project area %s is empty.", this.projectAreaName);
			throw new ScmiException(ErrorType.GENERAL_ERROR, message);
		}

		return streamMap;
	}

	/**
	 * return components contained by the new added stream
	 * 
	 * @param workSpace
	 * @param streamId
	 * @return
	 */
	private List<RtcComponent> getComponentsForAddedWorkspace(
			IWorkspaceConnection workSpace, String streamId, RTCTarget target) {

		// Every component of a new stream is reported as ADDED, because no checkpoint exists for
		// it yet.
		List<RtcComponent> resultCompList = new LinkedList<RtcComponent>();

		try {
			
			// null when the target does not list this stream; in that case no component filter
			// applies.
			RTCTargetStream targetStream = target.getTargetStream(workSpace.getName(),  streamId);
			
			List<IComponentHandle> compHandles = workSpace.getComponents();
			for (IComponentHandle handle : compHandles) {
				IComponent comp = RtcUtils.getComponentFromHandle(
						this.repository, handle);
				// The last change date is fetched for every component, including those the filter
				// below drops, at one change-set search each.
				Date commitDate = getComponentLastChangedDate(comp);
				
				// A listed stream with an empty component list means all of its components are
				// taken.
				if (null != targetStream && targetStream.getComponents().size()!=0) {
					if (target.streamContainsComponent( workSpace.getName(), streamId, comp.getName(), comp.getItemId().getUuidValue())) {
						resultCompList.add(new RtcComponent(comp, commitDate,
								ComponentAction.ADDED, comp.getItemId()
										.getUuidValue(), comp.getName()));
					}
				} else {
					resultCompList.add(new RtcComponent(comp, commitDate,
							ComponentAction.ADDED, comp.getItemId()
									.getUuidValue(), comp.getName()));
				}

			}

		} catch (TeamRepositoryException e) {
			LOGGER.error("Failed to retrieve components", e);
			throw new ScmiException(ErrorType.GENERAL_ERROR,
					"Failed to retrieve components", e);
		}
		return resultCompList;
	}

	/**
	 * Get all components through workspace
	 * 
	 * @return
	 */
	private List<RtcComponent> getComponentsFromWorkspace(
			IWorkspaceConnection workSpace, String streamId, RTCTarget target) {

		List<RtcComponent> resultCompList = new LinkedList<RtcComponent>();

		try {

			List<IComponentHandle> handles = workSpace.getComponents();

			// Add or delete compnonet
			List<RtcComponent> identicalComponents = new ArrayList<RtcComponent>();
			// Reads the previous checkpoint for this stream; without one every component is ADDED.
			// Components present on both sides come back through identicalComponents, not through
			// the return value.
			resultCompList
					.addAll(detectCompAddRemove(handles, streamId, workSpace.getName(),
							this.lastCheckPointMap.get(streamId),
							identicalComponents, target.getTargetStream( workSpace.getName(), streamId)));

			// Check identical components changes.
			for (RtcComponent rtcComp : identicalComponents) {
				IComponent component = rtcComp.getComp();

				// A component without a stored date is left out of the result entirely, not even
				// as IDENTICAL.
				if (null == component || null == rtcComp.getLastCheckedDate()) {
					continue;
				}

				Date lastCommitDate = getComponentLastChangedDate(component);

				// if lastCommitDate < rtcComp.getLastCheckedDate(), just
				// replace the file.
				if (lastCommitDate.before(rtcComp.getLastCheckedDate())) {
					rtcComp.setCompAction(ComponentAction.UPDATED);
					rtcComp.setLastCheckedDate(lastCommitDate);
					resultCompList.add(rtcComp);
					continue;
				}

				// If contained new changeset, mark them as CompAction.UPDATED
				if (null != searchComponentContainsNewChangeset(component,
						rtcComp.getLastCheckedDate())) {
					rtcComp.setCompAction(ComponentAction.UPDATED);
					rtcComp.setLastCheckedDate(lastCommitDate);
					resultCompList.add(rtcComp);
					continue;
				}

				// Unchanged components are still returned as IDENTICAL, so dealWithComponents
				// keeps their checkpoints.
				resultCompList.add(rtcComp);
			}

			LOGGER.info(String.format(
					"%d components for stream %s with %s need to be updated.",
					resultCompList.size(), workSpace.getName(), streamId));
			// An empty list is only a warning; getCompsFromStreamMap still stores it for the
			// stream.
			if (resultCompList.size() == 0) {
				LOGGER.warn(String
						.format("No component found in workspace: %s"
								+ "(Or it has not been modified since last crawl).",
								workSpace.getName()));
			}

		} catch (TeamRepositoryException e) {
			LOGGER.error("Failed to retrieve components", e);
			throw new ScmiException(ErrorType.GENERAL_ERROR,
					"Failed to retrieve components", e);
		}
		return resultCompList;
	}

	/**
	 * Compare the remote components with the last checkpoint and return the
	 * added and deleted components. Components present on both sides are
	 * added to the identicalComponents list.
	 * 
	 * @param handles
	 *            The latest components under workspace
	 * @param streamId
	 * @param streamCheckPoint
	 * @param identicalComponents
	 * @return
	 * @throws TeamRepositoryException
	 */
	private List<RtcComponent> detectCompAddRemove(
			Collection<IComponentHandle> handles, final String streamId,
			final String streamName, StreamLastCheckPoint streamCheckPoint,
			List<RtcComponent> identicalComponents, RTCTargetStream targetStream)
			throws TeamRepositoryException {

		// Returns the added and deleted components; identical ones go into the caller's
		// identicalComponents list instead.
		List<RtcComponent> result = new ArrayList<RtcComponent>();

		HashMap<String, IComponent> remoteCompMap = new HashMap<String, IComponent>();
		HashMap<String, ComponentLastCheckPoint> localCompMap = new HashMap<String, ComponentLastCheckPoint>();

		// With no checkpoint for the stream, every remote component is ADDED and
		// identicalComponents stays empty; the target's component list is not applied on this
		// path.
		if (null == streamCheckPoint) {

			for (IComponentHandle handle : handles) {
				IComponent comp = RtcUtils.getComponentFromHandle(
						this.repository, handle);
				result.add(new RtcComponent(comp,
						getComponentLastChangedDate(comp),
						ComponentAction.ADDED, comp.getItemId().getUuidValue(),
						comp.getName()));
			}
		} else {

			// To remote components
			for (IComponentHandle handle : handles) {
				// Keyed by component id, so remote and checkpointed components are matched by id,
				// not by name.
				remoteCompMap.put(handle.getItemId().getUuidValue(),
						RtcUtils.getComponentFromHandle(this.repository, handle));
			}

			// To local components
			List<ComponentLastCheckPoint> compCheckPoints = streamCheckPoint
					.getComponentCheckPoints();
			if (null != compCheckPoints && compCheckPoints.size() > 0) {
				for (ComponentLastCheckPoint clcp : compCheckPoints) {
					localCompMap.put(clcp.getId(), clcp);
				}
			}

			// Example: with a checkpoint of {A, B} and a server holding {B, C}, A becomes DELETED
			// with no component or date, B goes to identicalComponents with its stored date, and C
			// is handled below as added.
			for (String localId : localCompMap.keySet()) {
				ComponentLastCheckPoint clcp = localCompMap.get(localId);
				if (!remoteCompMap.keySet().contains(localId)) {
					LOGGER.info(String.format(
							"Detect component: %s, id: %s will be deleted",
							clcp.getName(), localId));
					result.add(new RtcComponent(null, null,
							ComponentAction.DELETED, clcp.getId(), clcp
									.getName()));
				} else {
					LOGGER.info(String.format(
							"Detect identical component: %s, id: %s",
							clcp.getName(), localId));
					identicalComponents.add(new RtcComponent(
							remoteCompMap.get(localId), clcp.getLastCheckPoint(),
							ComponentAction.IDENTICAL, clcp.getId(), clcp
									.getName()));
				}
			}

			// When the target lists components, only entries given by name alone can add
			// components, and entries with an id are skipped here. A name matching several remote
			// components adds each one not yet in the checkpoint.
			if (null != targetStream && null != targetStream.getComponents()
					&& targetStream.getComponents().size() > 0) {

				for (RTCTargetComponent targetComponent : targetStream
						.getComponents()) {

					if (null != targetComponent.getCompId()
							&& targetComponent.getCompId().trim().length() != 0) {
						continue;
					} else {
						Collection<IComponent> components = remoteCompMap.values();
						for (IComponent component : components) {
							if (component.getName().equals( targetComponent.getCompName())) {
								String compId = component.getItemId().getUuidValue();
								if (!localCompMap.containsKey( compId)) {
									Date commitDate = getComponentLastChangedDate(component);
									result.add(new RtcComponent(component, commitDate,
											ComponentAction.ADDED, compId,
											component.getName()));
								}
							}
						}
					}
				}

			} else {

				// Without a component list, every remote component missing from the checkpoint is
				// added.
				for (String remoteId : remoteCompMap.keySet()) {
					if (!localCompMap.keySet().contains(remoteId)) {
						IComponent comp = remoteCompMap.get(remoteId);
						LOGGER.info(String.format(
								"Added component: %s, id: %s", comp.getName(),
								remoteId));
						result.add(new RtcComponent(comp, getComponentLastChangedDate(comp),
										ComponentAction.ADDED, comp
												.getItemId().getUuidValue(), comp
												.getName()));
					}
				}
			}

		}

		return result;

	}

	/**
	 * Mark all components of a deleted stream as deleted.
	 * 
	 * @param streamCheckPoint
	 * @return
	 */
	@SuppressWarnings("unused")
	private List<RtcComponent> processStreamDelete(
			StreamLastCheckPoint streamCheckPoint) {

		// Builds a DELETED entry, with no component or date, for every checkpointed component of
		// the stream; a null checkpoint gives an empty list.
		List<RtcComponent> deleteCompList = new ArrayList<RtcComponent>();

		if (null != streamCheckPoint) {

			LOGGER.info("Detected stream delete: "
					+ streamCheckPoint.getStreamName());

			// The checkpoint's component list must be non-null here.
			for (ComponentLastCheckPoint clcp : streamCheckPoint
					.getComponentCheckPoints()) {
				LOGGER.info("Marking component " + clcp.toString()
						+ " as deleted due to deletion of parent stream.");
				deleteCompList.add(new RtcComponent(null, null,
						ComponentAction.DELETED, clcp.getId(), clcp.getName()));
			}
		}

		return deleteCompList;

	}

	/**
	 * Crawl and copy component from RTC to the local component folder.
	 * 
	 * @param stateDir
	 * @param streamId
	 * @param streamFolderName
	 * @param rtcComp
	 * @param configuration
	 * @throws ItemNotFoundException
	 * @throws ComponentNotInWorkspaceException
	 */
	private void processCompAdd(File stateDir, String streamId,
			String streamFolderName, RtcComponent rtcComp,
			IConfiguration configuration) throws ItemNotFoundException,
			ComponentNotInWorkspaceException {

		// Starts recPathMap empty so that only this component's files are reported.
		this.recPathMap.clear();

		// Builds a new folder path for this component inside the stream folder.
		String componentFolderPath = RtcUtils.getComponentFolderPath(stateDir,
				streamFolderName, rtcComp.getCompName(), rtcComp.getCompId());
		// Crawls from the root: null parent, empty relative prefix, and the real folder rather
		// than a temporary one.
		crawlFiles(streamId, rtcComp.getCompId(),
				configuration, null, "", componentFolderPath, false);

	}

	/**
	 * Crawl and copy component from RTC to local temp directory and delete the
	 * replaced, add the new files.
	 * 
	 * @param stateDir
	 * @param streamId
	 * @param streamFolderName
	 * @param rtcComp
	 * @param configuration
	 * @throws IOException
	 */
	private void processCompUpdate(File stateDir, String streamId,
			String streamFolderName, RtcComponent rtcComp,
			IConfiguration configuration) throws IOException {

		// The steps below must run in order: the crawl fills recPathMap, markAddDeleteFilesInComp
		// compares the old and temporary folders and returns the marked entries, and only after
		// that are the folders swapped.
		this.recPathMap.clear();

		String existedComponentFolderPath = RtcUtils
				.getExistedComponentFolderPath(stateDir, streamFolderName,
						rtcComp.getCompName(), rtcComp.getCompId());
		// The temporary folder sits beside the existing one with "_tmp" appended; crawlFiles
		// strips exactly these four characters to get the final path.
		String tmpComponentFolder = existedComponentFolderPath
				+ "_tmp";

		File compTmpFile = new File(stateDir, tmpComponentFolder);
		// A leftover temporary folder from an earlier run is removed so that stale files do not
		// enter the comparison.
		if (compTmpFile.exists()) {
			FileUtils.deleteDirectory(compTmpFile);
		}

		// Crawl all the files and intermediate folders to tmp
		crawlFiles(streamId, rtcComp.getCompId(),
				configuration, null, "", tmpComponentFolder, true);

		// Mark files will be add or deleted with prefix
		this.recPathMap = RtcUtils.markAddDeleteFilesInComp(
				stateDir.getAbsolutePath(), this.recPathMap,
				existedComponentFolderPath, tmpComponentFolder);

		// Replace the old component with new and delete ori ones.
		RtcUtils.replaceCompPath(stateDir.getAbsolutePath(),
				existedComponentFolderPath, tmpComponentFolder);
	}

	/**
	 * Crawl files recursively.
	 * 
	 * @param streamId
	 * @param componentId
	 * @param configuration
	 * @param parent
	 * @param indent
	 * @param compPath
	 * @param isTmp
	 */
	private void crawlFiles(String streamId, String componentId,
			IConfiguration configuration, IFolderHandle parent, String indent,
			String compPath, boolean isTmp) {

		// Walks one folder level of the component and recurses into its subfolders.
		try {
			Map<String, IVersionableHandle> children = null;

			// A null parent means the component root.
			if (parent == null) {
				children = configuration.childEntriesForRoot(this.monitor);
			} else {
				children = configuration.childEntries(parent, this.monitor);
			}

			if (children != null) {
				// Depth-first: each file is copied and recorded as it is met, and each folder is
				// recursed into with its name and a separator appended to indent.
				for (String name : children.keySet()) {
					IVersionableHandle item = children.get(name);
					if (item instanceof IFileItemHandle) {
						IFileItemHandle fileItemHandle = (IFileItemHandle) item;
						IFileItem fileItem = (IFileItem) RtcUtils
								.getVersionableManager(this.repository)
								.fetchCompleteState(fileItemHandle,
										this.monitor);
						IContributor contributor = (IContributor) RtcUtils
								.getItemManager(this.repository)
								.fetchCompleteItem(fileItem.getModifiedBy(), 0,
										this.monitor);
						// Example: compPath "s1/c1_tmp", indent "src/" and file "A.java" give
						// "s1/c1/src/A.java", so the recorded path names the final folder even
						// while content goes to the temporary one.
						String filePath = "";
						if (isTmp) {
							// strip the "_tmp" suffix of the temporary folder
							filePath = compPath.substring(0,
									compPath.length() - 4)
									+ File.separator
									+ indent
									+ fileItem.getName().trim();
						} else {
							filePath = compPath + File.separator + indent
									+ fileItem.getName().trim();
						}

						String author = contributor.getName();
						long commitDate = fileItem.getFileTimestamp().getTime();
						// The revision is the state id of this file version.
						String revision = fileItem.getStateId().getUuidValue();
						RTCFile file = new RTCFile(filePath, revision,
								commitDate, author);

						// Filtering runs before copying, so rejected files never reach the disk.
						if (null != this.filter) {

							if (null != this.filter
									&& !this.filter.includeFile(file)) {
								LOGGER.info(String
										.format("File %s has been discarded by pre-filter. ",
												file.getPath()));
								continue;
							}
						}

						// The content goes to the folder actually being crawled, temporary or not,
						// under the cache root.
						File localPath = new File(RtcUtils
								.getLocalCacheRoot(this.projectStateDirectory),
								compPath + File.separator + indent);
						copyRtcFile(localPath, fileItemHandle, fileItem);

						// Every crawled file starts as ADDED; for updates,
						// markAddDeleteFilesInComp then sets the final actions.
						file.setAction(EventType.ADDED);

						StringBuffer sb = new StringBuffer();
						// The web link is built from the base URL, project area, stream id,
						// component id and file item id.
						sb.append(config.getReposBaseURL()).append(
								"/web/projects/").append(projectAreaName)
								.append("#action=com.ibm.team.scm.browseElement&")
								.append("workspaceItemId=").append(streamId)
								.append("&componentItemId=").append(componentId)
								.append("&itemType=com.ibm.team.filesystem.FileItem")
								.append("&itemId=")
								.append(fileItem.getItemId().getUuidValue());
						String fileURLString = sb.toString();
						
						LOGGER.debug(String.format(
								"The fileURL is %s for file %s", fileURLString,
								localPath.getPath()));
						
						URL fileURL = null;
						try {
							// A malformed link leaves fileURL null, but the custom field still
							// keeps the link string.
							fileURL = new URL(fileURLString);
						} catch (MalformedURLException e) {
							LOGGER.debug("Convert file URL went wrong as: ", e);
						}

						file.getCustomFields().add(
								new CustomUrlField(Constants.URL_RAWURL, fileURL,
										fileURLString));

						// key, value :: relative file path, RTCFile
						this.recPathMap.put(indent + fileItem.getName(), file);
					} else if (item instanceof IFolderHandle) {
						IFolderHandle folderHandle = (IFolderHandle) item;
						IFolder folder = (IFolder) RtcUtils
								.getVersionableManager(this.repository)
								.fetchCompleteState(folderHandle, this.monitor);
						// Recurses with the same stream, component and target folder, one level
						// deeper.
						crawlFiles(streamId, componentId, configuration,
								(IFolderHandle) item, indent
										+ folder.getName().trim()
										+ File.separator, compPath, isTmp);
					}
				}

			}
		} catch (TeamRepositoryException e) {
			// A repository failure aborts the whole crawl; files copied before it stay on disk.
			LOGGER.warn("Crawl files from rtc server went wrong as ", e);
			throw new ScmiException(ErrorType.INTERNAL_ERROR,
					"Crawl files from rtc server went wrong as " + e.getMessage(), e);
		}

	}

	/**
	 * Mark all the files of a component as deleted.
	 * 
	 * @param stateDir
	 * @param compPath
	 * @throws IOException
	 */
	private void processCompRemove(File stateDir, String compPath)
			throws IOException {

		// The clear matters only if the call below throws; otherwise recPathMap is replaced by
		// deletion marks for every file under compPath.
		this.recPathMap.clear();
		this.recPathMap = RtcUtils.markAllDeleteFilesInComp(stateDir
				.getAbsolutePath(), compPath);
	}

	/**
	 * Copy RTC file to local cache
	 * 
	 * @param localPath
	 * @param handle
	 * @param fileItem
	 */
	private void copyRtcFile(File localPath, IFileItemHandle handle,
			IFileItem fileItem) throws TeamRepositoryException {

		// Creates missing parent folders so that nested files can be written.
		if (!localPath.exists()) {
			localPath.mkdirs();
		}

		// Overwrites any existing local file with the same name.
		File localFile = new File(localPath, fileItem.getName());
		IFileContent fileContent = fileItem.getContent();
		BufferedInputStream remoteFileIS = null;
		BufferedOutputStream localFileOS = null;

		try {

			// Streams the content from the server to disk through buffers, so file size does not
			// bound memory use.
			remoteFileIS = new BufferedInputStream(
					RtcUtils.getFileContentManager(this.repository)
							.retrieveContentStream(handle, fileContent,
									this.monitor));
			localFileOS = new BufferedOutputStream(new FileOutputStream(
					localFile));

			// IOUtils.copy returns -1 for content larger than 2 GB, and that value is what gets
			// logged.
			int fileSize = IOUtils.copy(remoteFileIS, localFileOS);
			LOGGER.info(String.format("Retrieved file: %s size(byte): %s.",
					localFile.getAbsolutePath(), fileSize));

			localPath = null;
			localFile = null;
			fileContent = null;

		} catch (FileNotFoundException e) {
			LOGGER.error("File [" + localFile.getAbsolutePath() + "] not found.", e);
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "File ["
					+ localFile.getAbsolutePath() + "] not found.", e);
		} catch (IOException e) {
			LOGGER.error("Failed to retreive file [" + localFile
					+ "] from RTC repository due to I/O exception.", e);
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to retrieve file ["
					+ localFile + "] from RTC repository due to I/O exception.", e);
		} catch (Exception e) {
			LOGGER.error("Failed to retreive file [" + localFile
					+ "] from RTC repository due to other exception.", e);
			// Other exceptions, including TeamRepositoryException, are logged and rethrown
			// unchanged.
			throw e;
		} finally {
			// Both streams are closed even when the copy fails.
			ScmiUtil.safeClose(remoteFileIS);
			ScmiUtil.safeClose(localFileOS);
		}
	}

	/**
	 * Return the component if contains new changeset comapre with
	 * lastCheckedDate, or null if has no changes.
	 * 
	 * @param component
	 * @param lastCheckedDate
	 * @return
	 * @throws TeamRepositoryException
	 */
	private IComponent searchComponentContainsNewChangeset(
			IComponent component, Date lastCheckedDate)
			throws TeamRepositoryException {

		// The list holds at most one change set, so this only answers whether any change exists
		// after lastCheckedDate.
		List<IChangeSet> newChangeSetsSinceCLCP = searchChangeSetsForComponent(
				component, lastCheckedDate);
		if (newChangeSetsSinceCLCP.size() > 0) {
			return component;
		}

		return null;
	}

	/**
	 * Finds components repository-wide by name, then picks one by id, or, when the id is blank,
	 * takes the first that is also in this workspace; returns null when the name search finds
	 * nothing.
	 */
	private IComponent searchSingleComponent(final String compName,
			final String compId, IWorkspaceConnection workspace)
			throws TeamRepositoryException {

		IComponent result = null;
		IComponentSearchCriteria compSearch = RtcUtils
				.buildCompSearchCriteria(compName);
		List<IComponentHandle> components = RtcUtils
				.getWorkspaceManager(this.repository).findComponents(
						compSearch, Integer.MAX_VALUE, this.monitor);

		if (components.size() > 0) {
			result = filterComponentListById(components, compId, workspace);
		}

		return result;
	}

	/**
	 * Check whether exists duplication stream names in a project
	 * 
	 * @param streamName
	 * @return
	 */
	private boolean hasDuplicateStreamNames(String streamName) {

		// True only when more than one stream owned by the project area has this exact name; a
		// failed search counts as no duplicates.
		boolean result = false;
		List<IWorkspaceHandle> workspaceHandles = searchStreamsByName(streamName);
		if (null != workspaceHandles && workspaceHandles.size() > 1) {
			result = true;
		}

		return result;
	}

	/**
	 * Return project area object by its name
	 * 
	 * @param projectAreaName
	 * @return
	 */
	private IProjectArea findProjectAreaByName(String projectAreaName) {

		try {
			IProcessClientService processClientService = (IProcessClientService) this.repository
					.getClientLibrary(IProcessClientService.class);
			// The name is percent-encoded as a URI path before lookup, e.g. a space becomes %20.
			URI uri = URI.create(URIUtil.encodePath(projectAreaName));
			IProcessArea processArea = processClientService.findProcessArea(
					uri, null, null);

			// Covers both a null result and a process area that is not a project area.
			if (!(processArea instanceof IProjectArea)) {
				return null;
			}

			return (IProjectArea) processArea;

		} catch (URIException e) {
			LOGGER.warn("Encode project area name went wrong for "
					+ projectAreaName, e);
		} catch (TeamRepositoryException e) {
			LOGGER.warn("Find project area with name " + projectAreaName
					+ " went wrong as: ", e);
		}

		// Encoding or lookup failures are logged and give null, the same result as not found.
		return null;
	}

	/**
	 * Return owners of streams depend on the current project area. First, we
	 * search it by project area name, and then, crawl the team area.
	 * 
	 * @return
	 */
	public List<String> getStreamOwners() {

		IProjectArea projectArea = findProjectAreaByName(this.projectAreaName);

		List<String> owners = null;

		// An unknown or archived project area gives null, which getTargetStreamMap treats as
		// searching by project area name only.
		if (null != projectArea && !projectArea.isArchived()) {
			owners = new ArrayList<String>();
			// The project area comes first, then the team areas in the order the project area
			// returns them.
			owners.add(this.projectAreaName);
			List<ITeamAreaHandle> teamAreaHandles = projectArea.getTeamAreas();

			if (null != teamAreaHandles && teamAreaHandles.size() > 0) {
				for (ITeamAreaHandle teamAreaHandle : teamAreaHandles) {

					try {
						ITeamArea teamArea = (ITeamArea) this.repository
								.itemManager().fetchCompleteItem(
										teamAreaHandle,
										2, null);
						owners.add(teamArea.getName());
					} catch (TeamRepositoryException e) {
						// A team area that fails to load is skipped; the others still become
						// owners.
						LOGGER.error("Fetch team areas went wrong as: ", e);
					}
				}
			}
		}

		return owners;
	}

	/**
	 * Exact name match among streams owned by the project area only; returns null on failure,
	 * otherwise the server's list, which may be empty.
	 */
	private List<IWorkspaceHandle> searchStreamsByName(String streamName) {
		IWorkspaceSearchCriteria searchCriteria = IWorkspaceSearchCriteria.FACTORY
				.newInstance();
		searchCriteria.setKind(1);
		searchCriteria.setExactOwnerName(this.projectAreaName);
		searchCriteria.setExactName(streamName);

		List<IWorkspaceHandle> workspaceHandles = null;
		try {
			workspaceHandles = RtcUtils.getWorkspaceManager(this.repository)
					.findWorkspaces(searchCriteria, Integer.MAX_VALUE,
							this.monitor);
		} catch (TeamRepositoryException e) {
			LOGGER.warn("Find streams with " + streamName + " went wrong as ", e);
		}

		return workspaceHandles;
	}

	/**
	 * Resolves a stream by name, then by id. Returns null when the search fails or none of the
	 * same-named streams has that id. Throws INVALID_CONFIGURATION when opening the matched stream
	 * fails.
	 */
	@SuppressWarnings("unused")
	private IWorkspaceConnection searchSingleStream(String streamName,
			String streamId) {

		IWorkspaceConnection conn = null;

		List<IWorkspaceHandle> workspaceHandles = searchStreamsByName(streamName);

		if (null != workspaceHandles) {
			for (IWorkspaceHandle workspaceHandle : workspaceHandles) {

				if (workspaceHandle.getItemId().getUuidValue().equals(streamId)) {

					try {
						conn = RtcUtils.getWorkspaceManager(this.repository)
								.getWorkspaceConnection(workspaceHandle,
										this.monitor);
					} catch (TeamRepositoryException e) {
						LOGGER.error(
								String.format(
										"Could not find stream with name: %s and id: %s as ",
										streamName, streamId), e);
						throw new ScmiException(
								ErrorType.INVALID_CONFIGURATION,
								String.format(
										"Could not find stream with name: %s and id: %s.",
										streamName, streamId));
					}
					break;
				}
			}
		}

		return conn;
	}

	/**
	 * Lists every stream owned by the project area and opens the one with the given id; returns
	 * null if none matches or the search fails, and the failure is only printed to standard error.
	 */
	private IWorkspaceConnection searchSingleStreamById(String streamId) {

		IWorkspaceConnection conn = null;
		IWorkspaceSearchCriteria searchCriteria = IWorkspaceSearchCriteria.FACTORY
				.newInstance();
		searchCriteria.setKind(1);
		searchCriteria.setExactOwnerName(this.projectAreaName);

		try {
			List<IWorkspaceHandle> streams = RtcUtils.getWorkspaceManager(
					this.repository).findWorkspaces(searchCriteria,
					Integer.MAX_VALUE, this.monitor);
			for (IWorkspaceHandle handle : streams) {

				if (handle.getItemId().getUuidValue().equals(streamId)) {
					conn = RtcUtils.getWorkspaceManager(this.repository)
							.getWorkspaceConnection(handle, this.monitor);
					break;
				}
			}
		} catch (TeamRepositoryException e) {
			e.printStackTrace();
		}

		return conn;
	}

	private List<IChangeSet> searchChangeSetsForComponent(IComponent comp,
			Date lastCheckPoint) {

		List<IChangeSet> changeSets = new ArrayList<IChangeSet>();
		IChangeSetSearchCriteria changeSetSearchCriteria = IChangeSetSearchCriteria.FACTORY
				.newInstance();
		changeSetSearchCriteria.setComponent(comp);

		// A null checkpoint searches the whole history, which is how getComponentLastChangedDate
		// asks for the latest change.
		if (lastCheckPoint != null) {
			Timestamp ts = new Timestamp(lastCheckPoint.getTime());
			changeSetSearchCriteria.setModifiedAfter(ts);
		}

		try {
			List<IChangeSetHandle> changeSetHandles = RtcUtils
					.getWorkspaceManager(this.repository).findChangeSets(
								changeSetSearchCriteria, Integer.MAX_VALUE,
								this.monitor);

			LOGGER.info(String
					.format("Find out %d change set after checkpoint %s for component %s:%s",
							changeSetHandles.size(), lastCheckPoint,
							comp.getName(), comp.getItemId().getUuidValue()));

			// Only the first handle is fetched, so the result holds zero or one change set, and
			// callers treat it as the most recent one.
			if (changeSetHandles.size() != 0) {
				IChangeSet changeSet = (IChangeSet) RtcUtils
						.getItemManager(this.repository).fetchCompleteItem(
								changeSetHandles.get(0), 0, this.monitor);
				changeSets.add(changeSet);
			}
			return changeSets;
		} catch (TeamRepositoryException e) {
			// Any search or fetch failure becomes INTERNAL_ERROR naming the component.
			throw new ScmiException(ErrorType.INTERNAL_ERROR,
					"Failed to cache lastCheckPoint for component: "
							+ comp.getName());
		}
	}

	/**
	 * Get the last modified timestamp of a component
	 * 
	 * @param comp
	 *            An IComponent object
	 * @return
	 */
	private Date getComponentLastChangedDate(IComponent comp) {

		// Find the last modification changeset of the component
		List<IChangeSet> changesetList = searchChangeSetsForComponent(comp, null);
		// A component without change sets gets epoch 0, which is earlier than any real change
		// date.
		if (changesetList.isEmpty()) {
			return new Date(0);
		}
		IChangeSet lastChangeset = changesetList.get(0);
		// Builds a new Date from the change set's timestamp, so later setLastCheckedDate calls do
		// not share that object.
		return new Date(lastChangeset.getLastChangeDate().getTime());
	}

	/**
	 * Keeps the handles whose id is among the workspace's components, in input order; the list
	 * lookup makes the cost the input size times the workspace's component count.
	 */
	private List<IComponentHandle> filterCompByWorkSpace(
			List<IComponentHandle> compHandles,
			IWorkspaceConnection workspace) throws TeamRepositoryException {

		List<IComponentHandle> results = new ArrayList<IComponentHandle>();

		List<IComponentHandle> wsComps = workspace.getComponents();
		List<String> compIds = new ArrayList<String>();
		for (IComponentHandle handle : wsComps) {
			compIds.add(handle.getItemId().getUuidValue());
		}

		for (IComponentHandle handle : compHandles) {
			if (compIds.contains(handle.getItemId().getUuidValue())) {
				results.add(handle);
			}
		}
		return results;
	}

	private IComponent filterComponentListById(
			List<IComponentHandle> components, String compId,
			IWorkspaceConnection workspace) throws TeamRepositoryException {

		IComponent result = null;
		// With a blank id, the first handle that is also present in the workspace is chosen, and
		// the log reports how many matched.
		if (compId == null || compId.trim().length() == 0) {
			// no id given: take the first match in the current workspace
			List<IComponentHandle> compsInWorkspace = filterCompByWorkSpace(
					components, workspace);
			result = RtcUtils.getComponentFromHandle(this.repository,
					compsInWorkspace.get(0));
			LOGGER.warn(String
					.format("Found %d components in workspace but no compId provided. Return 1st match.",
							compsInWorkspace.size()));
		} else {
			LOGGER.info(String.format("Filtering component by id %s", compId));
			// With an id, each candidate is fetched in turn until one matches; null if none does.
			for (IComponentHandle handle : components) {
				IComponent comp = RtcUtils.getComponentFromHandle(
						this.repository, handle);
				if (comp.getItemId().getUuidValue().equals(compId)) {
					result = comp;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Logs the repository out, if it is logged in.
	 */
	private void closeRepositoryConnection() {
		// Logs out only when a session exists and is still logged in.
		if ((this.repository != null) && this.repository.loggedIn()) {
			this.repository.logout();
		}
	}

	/**
	 * Dispose the crawl
	 */
	public void dispose() {
		// Afterwards the repository and recPathMap are null, so this client cannot crawl again and
		// a new instance is needed.
		closeRepositoryConnection();
		this.repository = null;

		if (null != this.recPathMap) {
			this.recPathMap.clear();
		}
		this.recPathMap = null;

		if (null != this.lastCheckPointMap) {
			this.lastCheckPointMap.clear();
			this.lastCheckPointMap = null;
		}
	}

	public String getProjectStateDirPath() {
		return this.projectStateDirectory;
	}

	/**
	 * Supplies the previous run's checkpoints, such as the map loadLastCheckpoint returns. The map
	 * is used as given, and cacheRemoteRepositoryDelta clears and refills it, so the caller's map
	 * object changes too. It must be non-null before getCompsFromStreamMap classifies identical
	 * streams.
	 */
	public void setLastCheckPointMap(
			Map<String, StreamLastCheckPoint> lastCheckPointMap) {
		this.lastCheckPointMap = lastCheckPointMap;
	}
}
