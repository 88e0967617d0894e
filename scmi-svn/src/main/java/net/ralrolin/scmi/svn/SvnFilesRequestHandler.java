/*
 * Builds the iterator of changed files for a files crawl of an SVN repository. createFileIterator
 * reads the remote head revision and then chooses a path from the stored checkpoint: a fresh
 * checkout at head when there is none, an update of the kept working copy from the checkpoint to
 * head, or, when the working copy is set to be deleted, a read of the repository log (or a
 * comparison of two listings) from the checkpoint to head. Checkout and update events are
 * collected in an SvnEventCache, which is then closed and read back; the log path discards that
 * cache. Either source is wrapped in a FileSizeRecorder. getCheckpoint afterwards reports the
 * revision reached, which in delete-working-copy mode is the head recorded by createFileIterator,
 * so that call must come first.
 */
package net.ralrolin.scmi.svn;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.AbstractFilesRequestHandler;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Handles crawling the SVN repository. Checks out a copy to the filesystem, updates it when necessary
 * and returns an iterator over the changed files.
 */
public class SvnFilesRequestHandler extends AbstractFilesRequestHandler implements IFilesRequestHandler {

    private static Logger LOG = Logger.getLogger(SvnFilesRequestHandler.class);

    /**
     * URL parameter of the project; any non-empty value makes an existing checkpoint read as
     * revision 0.
     */
    private static final String FORCE_CHECKOUT_KEY = "forceCo";

    private ISvnClient _svnClient;

    private SvnConfiguration _svnConfig;

    /**
     * Computed once in the constructor and passed to every SvnEventCache.
     */
    private int workingCopyPathLength;

    /**
     * Head revision read at the start of createFileIterator; stays 0 until that call runs.
     */
    private long _remoteRevision;

    public SvnFilesRequestHandler(SvnConfiguration svnConfig, ISvnClient svnClient) {
        _svnClient = svnClient;
        _svnConfig = svnConfig;
        workingCopyPathLength = _svnConfig.getWorkingCopy().getAbsolutePath().length();
    }

    /**
     * Converts the specified lastFilesCheckpoint parameter into a representation of svn
     * revision number. If it is null, it returns null. If it is not null, it will return
     * the lastFilesCheckpoint value as a long. If the forceCheckout flag is set, it will
     * return 0 as the lastFilesCheckpoint.
     */
    private Long convertLastFilesCheckpoint() {
        // The forced-checkout flag comes from the project's parameter string, not from the stored
        // checkpoint.
        Map<String, String> params = ScmiUtil.parseUrlParameters(getProject().getParams());
        String forceCheckout = params.get(FORCE_CHECKOUT_KEY);
        String cp = getLastFilesCheckpoint();
        // A missing checkpoint wins over the force flag, so forcing only applies once a checkpoint
        // exists.
        if (cp == null) {
            return null;
        }

        // Example: checkpoint "120" with forceCo set gives 0, and without it gives 120; a
        // non-numeric checkpoint makes Long.parseLong throw NumberFormatException.
        return (StringUtils.isNotEmpty(forceCheckout)) ? 0
                : Long.parseLong(cp);
    }

    /**
     * Null ISVNEventHandler for the updates occurring to get to the lastFilesCheckpoint.
     */
    class NullSVNEventHandler implements ISVNEventHandler {

        /**
         * Drops every event, so the catch-up update or checkout to the checkpoint reports no files
         * as changes.
         */
        @Override
        public void handleEvent(SVNEvent event, double progress)
                throws SVNException {
        }

        /**
         * Never cancels the running SVN command.
         */
        public void checkCancelled() throws SVNCancelException {
        }
    }

    /**
     * Converts a SVNEvent object to a SvnFile
     */
    public static SvnFile convertSVNEventToScmiFile(SVNEvent event, long revision) {
        // Only the node kind and the action of the event decide the result; the revision is copied
        // as given.
        SVNNodeKind nodeKind = event.getNodeKind();
        SVNEventAction action = event.getAction();
        EventType eventType = null;
        // Files map additions and restores to ADDED, deletions to REMOVED and content updates to
        // UPDATED; any other action leaves the type null.
        if (nodeKind == SVNNodeKind.FILE) {
            if ((action == SVNEventAction.UPDATE_ADD)
                    || (action == SVNEventAction.RESTORE)) {
                eventType = EventType.ADDED;
            } else if (action == SVNEventAction.UPDATE_DELETE) {
                eventType = EventType.REMOVED;
            } else if (action == SVNEventAction.UPDATE_UPDATE) {
                eventType = EventType.UPDATED;
            } else if (action == SVNEventAction.UPDATE_COMPLETED) {
                // do nothing, don't interesting in these events
            }
        } else if (nodeKind == SVNNodeKind.DIR) {
            // For directories only a deletion is reported; added or updated directories are
            // skipped.
            if (action == SVNEventAction.UPDATE_DELETE) {
                eventType = EventType.REMOVED;
            }
        }
        // A null return tells the caller to ignore the event.
        if (eventType != null) {
            File file = event.getFile();
            // The path is the event's local file path, and both numeric fields are set to 0.
            return new SvnFile(eventType, file.getPath(), revision, 0, 0);
        }
        return null;
    }

    /**
     * Initializes the handler and applies the project's pre-file filter to the SVN client.
     *
     * @throws ScmiException
     */
    @Override
    public void init(IProjectHandler projectHandler, String serverName, String lastFilesCheckpoint) throws ScmiException {
        // Runs first so the base class holds the project handler and checkpoint that later calls
        // read.
        super.init(projectHandler, serverName, lastFilesCheckpoint);
        // Only an SvnProjectHandler supplies a pre-file filter; with any other handler the
        // client's filter is left as it was.
        if (projectHandler instanceof SvnProjectHandler) {
            String projectUid = projectHandler.getProjectUid();
            SvnProjectHandler svnProjectHandler = (SvnProjectHandler) projectHandler;
            _svnClient.setFileFilter(svnProjectHandler.getPreFileFilter(projectUid));
        }
    }

    public IDisposableIterator<? extends ScmiFile> createFileIterator() throws ScmiException {

        // Every successful path returns this same recorder after giving it a source iterator.
        FileSizeRecorder fsr = new FileSizeRecorder(getProjectHandler());

        SVNInfo remoteInfo;
        try {
            // An SVNException here is converted, and no cache file exists yet to clean up.
            remoteInfo = _svnClient.doInfo(_svnConfig.getSvnUrl());
        } catch (SVNException e) {
            throw SvnUtil.convertSVNException("Error while getting info for remote repository", e);
        }
        // Stored so getCheckpoint can report the head this crawl aimed at.
        _remoteRevision = remoteInfo.getRevision().getNumber();

        // Create the 'flush cache' which will store file events until they are all processed by the
        // crawler handler.
        SvnEventCache eventCache;
        try {
            // The cache is created before the path is chosen, so every later exit must either read
            // it back or discard it.
            eventCache = new SvnEventCache(_svnConfig.getTempDir(), remoteInfo.getRevision().getNumber(), workingCopyPathLength);
        } catch (IOException e) {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Could not create cache file to store incoming SVN events: " + e.getMessage(), e);
        }

        // If lastFilesCheckpoint was not set, we need to checkout a fresh copy.
        // Otherwise update the working copy or read the changes from the repository log.
        try {
            // No checkpoint means a full checkout at head, and its events fill the cache.
            if (convertLastFilesCheckpoint() == null) {
                try {
                    SvnClient.doSaferCheckout(_svnClient, _svnConfig.getSvnUrl(), _svnConfig.getWorkingCopy(),
                            remoteInfo.getRevision(), eventCache);
                    LOG.info("Finished checkout.");
                } catch (IOException e) {
                    throw new ScmiException(ErrorType.INTERNAL_ERROR,
                            "Error while checking out to latest version of repostory: " + e.getMessage(), e);
                }
            } else {
                // without a kept working copy, the changes are taken from the repository log
                boolean deleteWorkingCopy = _svnConfig.isDeleteWorkingCopy();
                // Non-null here, because the same inputs gave a non-null value in the test above.
                Long lastFilesCheckpoint = convertLastFilesCheckpoint();
                if (!deleteWorkingCopy) {
                    updateWorkingCopyWithCache(remoteInfo, eventCache);
                } else {
                    // When the checkpoint is at or past head, nothing runs and the empty cache
                    // below is read back, yielding no files.
                    if(lastFilesCheckpoint < remoteInfo.getRevision().getNumber()) {
                        try {
                            SvnLogEntryHandler logEntryHandler = new SvnLogEntryHandler(_svnClient, _svnConfig, remoteInfo);
                            boolean deleteAll = false;
                            SVNURL svnUrl = _svnConfig.getSvnUrl();
                            try {
                                // A listing from the checkpoint to head; only an SVNException
                                // whose message contains E195012 switches to the listing
                                // comparison, and any other SVNException is caught here and the
                                // log is read as usual.
                                SvnUtil.getDirEntryHandler(svnUrl, _svnClient,
                                    SVNRevision.parse(lastFilesCheckpoint.toString()), SVNRevision.HEAD);
                            } catch(SVNException e) {
                                // On E195012, compare the listing at the checkpoint with the latest listing instead of reading the log.
                                if(e.getMessage().contains("E195012")) {
                                    // Marks the listing comparison as done so the log read below
                                    // is skipped.
                                    deleteAll = true;
                                    // Keys are "path,kind", so a file and a directory at the same
                                    // path stay separate entries in sorted order.
                                    Map<String,SvnFile> map = new TreeMap<String,SvnFile>();
                                    SVNListHandler checkpointDirEntryHandler = SvnUtil.getDirEntryHandler(svnUrl, _svnClient,
                                            SVNRevision.parse(lastFilesCheckpoint.toString()), SVNRevision.parse(lastFilesCheckpoint.toString()));
                                    List<SVNDirEntry> checkpointDirs = checkpointDirEntryHandler.getDirs();
                                    SVNDirEntry svnDirEntry;
                                    SvnFile svnFile;
                                    for(Iterator<SVNDirEntry> it = checkpointDirs.iterator(); it.hasNext();) {
                                        svnDirEntry = it.next();
                                        // The entry with an empty relative path is skipped.
                                        if(null != svnDirEntry.getRelativePath() && 0 < svnDirEntry.getRelativePath().length()) {
                                            svnFile = new SvnFile();
                                            // Every entry at the checkpoint starts as REMOVED and
                                            // keeps that action unless head still has a file at
                                            // that path.
                                            svnFile.setAction(EventType.REMOVED);
                                            svnFile.setNodeKind(svnDirEntry.getKind());
                                            String path = "/" + svnDirEntry.getRelativePath();
                                            // Example: "/src/" becomes "/src", so directory keys
                                            // have no trailing slash.
                                            if(path.endsWith("/")) path = path.substring(0, path.length() - 1);
                                            svnFile.setPath(path);
                                            map.put(path + "," + svnDirEntry.getKind(), svnFile);
                                        }
                                    }
                                    SVNListHandler latestDirEntryHandler = SvnUtil.getDirEntryHandler(svnUrl, _svnClient);
                                    List<SVNDirEntry> latestDirs = latestDirEntryHandler.getDirs();
                                    for(Iterator<SVNDirEntry> it = latestDirs.iterator(); it.hasNext();) {
                                        svnDirEntry = it.next();
                                        // Only files are taken from the head listing; directories
                                        // there are ignored.
                                        if(null != svnDirEntry.getRelativePath() && 0 < svnDirEntry.getRelativePath().length() && svnDirEntry.getKind() == SVNNodeKind.FILE) {
                                            String path = "/" + svnDirEntry.getRelativePath();
                                            // Example: "/a.txt" at both revisions turns UPDATED
                                            // even if unchanged, "/b.txt" only at head is ADDED,
                                            // and "/c.txt" only at the checkpoint stays REMOVED.
                                            svnFile = map.get(path + "," + SVNNodeKind.FILE);
                                            if(null == svnFile) {
                                                svnFile = new SvnFile();
                                                svnFile.setAction(EventType.ADDED);
                                                svnFile.setNodeKind(SVNNodeKind.FILE);
                                                svnFile.setPath(path);
                                                map.put(path + "," + SVNNodeKind.FILE, svnFile);
                                            } else {
                                                svnFile.setAction(EventType.UPDATED);
                                            }
                                        }
                                    }
                                    // The built map is handed to the log handler in place of log
                                    // entries.
                                    logEntryHandler.setMap(map);
                                }
                            }
                            if(!deleteAll) {
                                // Starts one past the checkpoint, whose revision was already
                                // crawled; checkpoint 120 reads revisions 121 to HEAD.
                                _svnClient.doLog(_svnConfig.getSvnUrl(),
                                        SVNRevision.create(lastFilesCheckpoint.longValue() + 1), SVNRevision.HEAD, logEntryHandler);
                                logEntryHandler.firstFilterCountMap();
                            }
                            fsr.setSourceIterator(logEntryHandler.getScmiFilesIterator());
                            // The log path does not use the cache, so its file is dropped before
                            // returning.
                            eventCache.discard();
                            return fsr;
                        } catch (SVNException e) {
                            LOG.error(e);
                            // The SVNException is logged and wrapped as an internal error.
                            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Error while preparing for update the project with get svn log informatino: ", e);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // Runtime exceptions drop the cache file before being rethrown.
            eventCache.discard();
            throw e;
        }
        try {
            LOG.info("Flushing event cache.");
            // Reached after a checkout, an update, or a checkpoint already at head.
            IDisposableIterator<SvnFile> svnFileIt = eventCache.closeAndGetEventIterator();
            fsr.setSourceIterator(svnFileIt);
            return fsr;
        } catch (IOException e) {
            // A failed read of the cache still removes its file.
            eventCache.discard();
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Error while trying to access cached SVN events: " + e.getMessage(), e);
        }
    }

    /**
     * Perform SVN commands necessary to transform local working copy to the latest revision.
     * @param remoteInfo The SVNInfo object representing the latest remote version of the repository
     * @param eventCache The event cache to hold events that occur during SVN commands.
     */
    private void updateWorkingCopyWithCache(SVNInfo remoteInfo, SvnEventCache eventCache) {
        // Set by any of three cases: the working copy is absent, unreadable, or points to a
        // different URL.
        boolean needsCheckoutToLastCheckpoint = false;
        if (_svnConfig.getWorkingCopy().exists()) {
            try {
                SVNInfo localInfo = SvnClient.doSaferInfo(_svnClient, _svnConfig.getWorkingCopy());
                if (localInfo.getURL().equals(remoteInfo.getURL())) {
                    // Example: a working copy at 118 with checkpoint 120 is first updated to 120,
                    // with events dropped, so only changes after the checkpoint are reported.
                    if (localInfo.getRevision().getNumber() != convertLastFilesCheckpoint()) {
                        LOG.info("Updating to lastFilesCheckpoint in preparation for updating to HEAD.");
                        SvnClient.doSaferUpdate(_svnClient, _svnConfig.getWorkingCopy(),
                                SVNRevision.create(convertLastFilesCheckpoint()), new NullSVNEventHandler());
                    }
                } else {
                    LOG.info("Existing working copy points to incorrect svn URL, deleting and re-checking out.");
                    LOG.debug(String.format("Old svn url: %s new svn url: %s",
                            localInfo.getURL(), _svnConfig.getSvnUrl()));
                    // Only the flag is set here; the checkout below recreates the copy at the
                    // checkpoint.
                    needsCheckoutToLastCheckpoint = true;
                }
            } catch (ScmiException e) {
                // Any ScmiException from reading the local info is treated as a broken working
                // copy.
                LOG.info("The working copy is missing, currupt or otherwise inaccessable. The SCMI will perform "
                        + "a full checkout to the last checkpoint before continuing.");
                needsCheckoutToLastCheckpoint = true;
            }
        } else {
            LOG.info("Working copy did not exist. Checking out to lastFilesCheckpoint: " + convertLastFilesCheckpoint()
                    + " before updating to HEAD.");
            needsCheckoutToLastCheckpoint = true;
        }

        if (needsCheckoutToLastCheckpoint) {
            try {
                // Checks out at the checkpoint, not at head, with events dropped, so the later
                // update reports only the changes since the checkpoint.
                SvnClient.doSaferCheckout(_svnClient, _svnConfig.getSvnUrl(), _svnConfig.getWorkingCopy(),
                        SVNRevision.create(convertLastFilesCheckpoint()), new NullSVNEventHandler());
            } catch (IOException e) {
                throw new ScmiException(ErrorType.INTERNAL_ERROR,
                        "Error while preparing for 'checkout' command: " + e.getMessage(), e);
            }
        }

        // The final step to head records its events in the cache, and they become the returned
        // changes.
        SvnClient.doSaferUpdate(_svnClient, _svnConfig.getWorkingCopy(), remoteInfo.getRevision(), eventCache);

    }

    /**
     * @return checkpoint for the current files crawl job.
     * @see #getCheckpoint()
     */
    private Long getCurrentRevision() throws SVNException {
        SVNInfo info;
        // In delete mode the working copy may not exist, so the head recorded by
        // createFileIterator is used.
        if (_svnConfig.isDeleteWorkingCopy()) {
            // the head revision the crawl started from: a later commit is left to the next crawl
            return _remoteRevision;
        } else {
            // Otherwise the checkpoint is the revision the working copy actually reached.
            info = _svnClient.doInfo(_svnConfig.getWorkingCopy());
        }
        return info.getRevision().getNumber();
    }

    /**
     * Extracts the checkpoint information of the files crawl job.
     *
     * @return The revision as a string.
     */
    public String getCheckpoint() {
        try {
            // SVNException is wrapped in a RuntimeException because this method declares no
            // checked exceptions.
            return Long.toString(getCurrentRevision());
        } catch (SVNException e) {
            throw new RuntimeException(e);
        }
    }
}
