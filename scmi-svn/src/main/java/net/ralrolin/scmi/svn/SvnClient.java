/*
 * Runs Subversion commands through SVNKit for one set of credentials. Instance methods log and
 * then hand checkout, log, info, update, cleanup, property reads, listing, cat and export to a
 * single client manager, while doListDirectories and createSvnRepository open raw repository
 * sessions with the same authentication manager. The static doSafer methods add recovery on top of
 * any ISvnClient: a failed update is followed by cleanup and a second update, and if that also
 * fails, the working copy's own URL is read through doSaferInfo and the folder is wiped and
 * checked out again. When a file filter is set, checkout and update wrap the caller's event
 * handler so that only the file events the filter includes reach it.
 */
package net.ralrolin.scmi.svn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.DefaultFileFilter;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.hadoop.fs.FileUtil;
import org.apache.log4j.Logger;
import org.tmatesoft.sqljet.core.internal.SqlJetPagerJournalMode;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.core.wc2.SvnCheckout;
import org.tmatesoft.svn.core.wc2.SvnOperationFactory;
import org.tmatesoft.svn.core.wc2.SvnTarget;

public class SvnClient implements ISvnClient {

    private static Logger LOG = Logger.getLogger(SvnClient.class);
    /**
     * Single client manager built in the constructor; the SVN commands get their update, log or WC
     * client from it, so they share one set of options and credentials.
     */
    private SVNClientManager _manager;
    /**
     * Kept apart from the manager so that the raw SVNRepository sessions in doListDirectories and
     * createSvnRepository authenticate with the same username and password.
     */
    private ISVNAuthenticationManager _authenticationManager;
    /**
     * Null until setFileFilter is called; while it is null, doCheckout and doUpdate pass the
     * caller's handler through unwrapped.
     */
    private DefaultFileFilter _fileFilter;

    /**
     * Credentials are fixed here and there is no setter for them, so other credentials need a new
     * client.
     */
    public SvnClient(ISVNOptions options, String username, String password) {
        _authenticationManager = SVNWCUtil.createDefaultAuthenticationManager(username, password);
        _manager = SVNClientManager.newInstance(options, _authenticationManager);
    }


    /**
     * Performs an "SVN checkout" of the url at the given revision into the specified local folder, ignoring externals.
     */
    public void doCheckout(SVNURL url, File workingCopy, SVNRevision target, ISVNEventHandler handler) throws SVNException {
        LOG.info(String.format("executing 'checkout' to pull down revision %s @ %s to %s", target, url, workingCopy.getPath()));
        // The checkout runs through the update client's operation factory, so the sticky
        // generation flag and the handler are set on that factory, not only on this checkout.
        SvnOperationFactory operationFactory = _manager.getUpdateClient().getOperationsFactory();
        operationFactory.setWcGenerationSticky(true); // keep the working copy format chosen during the first operation
        // Wrapping happens before the handler is installed, so the factory sees only the filtering
        // wrapper.
        if (null != _fileFilter) {
            LOG.info("Set pre-filter with 'checkout' of workingCopy " + workingCopy.getPath());
            handler = filterEvents(workingCopy, handler);
        }
        operationFactory.setEventHandler(handler);

        SvnCheckout checkout = operationFactory.createCheckout();
        checkout.setSqliteJournalMode(SqlJetPagerJournalMode.MEMORY); // keep the SQLite journal in memory
        // The URL is pegged at the target revision and that same revision is checked out, so the
        // path is resolved as it existed at that revision.
        checkout.setSingleTarget(SvnTarget.fromFile(workingCopy));
        checkout.setSource(SvnTarget.fromURL(url, target));
        checkout.setRevision(target);
        checkout.setDepth(SVNDepth.INFINITY);
        // Unversioned files already in the folder make the checkout fail instead of being taken
        // over, which is why doSaferCheckout empties the folder first.
        checkout.setAllowUnversionedObstructions(false);
        checkout.setIgnoreExternals(true);

        checkout.run();

        LOG.info("Chekcout done.");

        // Clears the handler from the factory so that it is not carried into later operations run
        // through the same factory.
        operationFactory.setEventHandler(null);
    }

    /**
     * Arguments map to peg = to, start = from, end = to: the path is resolved at 'to' and entries
     * run from 'from' towards 'to', stopping at a copy, with changed paths included, and
     * Integer.MAX_VALUE serves as an effectively unlimited entry count.
     */
    public void doLog(File fileOnDisk, SVNRevision from, SVNRevision to, ISVNLogEntryHandler handler) throws SVNException {
        LOG.info(String.format("executing 'log' for revisions %s to %s of %s", from, to, fileOnDisk.getPath()));
        File[] paths = new File[] { fileOnDisk };
        _manager.getLogClient().doLog(paths, to, from, to, true, true, Integer.MAX_VALUE, handler);

    }

    /**
     * Same log as the working-copy variant but against the repository; the null path array means
     * the URL itself is logged.
     */
    public void doLog(SVNURL url, SVNRevision from, SVNRevision to, ISVNLogEntryHandler handler) throws SVNException {
        LOG.info(String.format("executing 'log' for revisions %s to %s of %s", from, to, url));
        _manager.getLogClient().doLog(url, null, to, from, to, true, true, Integer.MAX_VALUE, handler);
    }

    /**
     * A null revision asks for the working copy's local info; doSaferInfo uses this to recover the
     * working copy's URL.
     */
    public SVNInfo doInfo(File workingCopy) throws SVNException {
        LOG.info(String.format("executing 'info' for %s", workingCopy.getPath()));
        return _manager.getWCClient().doInfo(workingCopy, null);
    }

    /**
     * Peg and operative revision are both HEAD, so the info describes the latest revision of the
     * URL; only the path part of the URL is logged.
     */
    public SVNInfo doInfo(SVNURL path) throws SVNException {
        LOG.info(String.format("executing 'info' for %s", path.getPath()));
        return _manager.getWCClient().doInfo(path, SVNRevision.HEAD, SVNRevision.HEAD);
    }

    /**
     * Returns the revision the working copy ends at; the third argument makes the update
     * recursive. The handler and the ignore-externals flag are set on the update client before the
     * call.
     */
    public long doUpdate(File workingCopy, SVNRevision target, ISVNEventHandler handler) throws SVNException {
        LOG.info(String.format("executing 'update' to revision %s on %s", target, workingCopy.getPath()));
        SVNUpdateClient updateClient = _manager.getUpdateClient();
        if (null != _fileFilter) {
            LOG.info("Set pre-filter with 'update' of workingCopy " + workingCopy.getPath());
            handler = filterEvents(workingCopy, handler);
        }
        updateClient.setEventHandler(handler);
        updateClient.setIgnoreExternals(true);
        return updateClient.doUpdate(workingCopy, target, true);
    }

    /**
     * The safer helpers call this between a failed command and its retry.
     */
    public void doCleanup(File workingCopy) throws SVNException {
        LOG.info(String.format("executing 'cleanup' on %s", workingCopy.getPath()));
        _manager.getWCClient().doCleanup(workingCopy);
    }

    /**
     * pegRevision locates the URL and revision selects which value of the property is read.
     */
    public SVNPropertyData doGetProperty(SVNURL url, String propName, SVNRevision pegRevision, SVNRevision revision) throws SVNException {
        LOG.debug(String.format("executing 'propget' for property '%s' on '%s' at revision: %s", propName, url, revision.toString()));
        return _manager.getWCClient().doGetProperty(url, propName, pegRevision, revision);
    }

    /**
     * Tries to "update" the working copy. If that fails, runs "cleanup" and tries the update again.
     * <p>
     * IF THE SECOND UPDATE FAILS TOO, THE CONTENTS OF THE WORKING COPY ARE REMOVED AND A FULL CHECKOUT IS DONE AGAIN.
     * 
     * Upon successful update, it returns the updated revision to the caller; after a fresh checkout it returns 0.
     * 
     * @param svnClient
     * @param workingCopy
     * @param target
     * @param handler
     * @throws ScmiException
     */
    public static long doSaferUpdate(ISvnClient svnClient, File workingCopy, SVNRevision target, ISVNEventHandler handler) throws ScmiException {

        // Stays 0 when recovery ends in a fresh checkout. Example: the update fails, cleanup
        // succeeds, the second update fails, doSaferInfo yields the URL, and the folder is wiped
        // and checked out, so 0 is returned.
        long finalRevision = 0;
        try {
            finalRevision = svnClient.doUpdate(workingCopy, target, handler);
        } catch (SVNException updateEx) {
            LOG.warn("Error while performing 'update'. Trying to run 'cleanup' command before retrying and the error message as follows: ", updateEx);

            try {
                svnClient.doCleanup(workingCopy);
                LOG.info("'cleanup' successful.");
            } catch (SVNException cleanupEx) {
                // A failing cleanup ends recovery at once, with both the update and cleanup
                // messages, and neither a second update nor a checkout is tried.
                LOG.warn("'cleanup' failed, aborting update.", cleanupEx);
                throw new ScmiException(ErrorType.GENERAL_ERROR, String.format("There was an error while running 'update': %s \nWhen attempting to execute 'cleanup' afterwards, the following error occured: %s", updateEx.getErrorMessage(),
                        cleanupEx.getErrorMessage()), cleanupEx);
            }

            LOG.info("Trying 'update' again after a clean...");
            try {
                finalRevision = svnClient.doUpdate(workingCopy, target, handler);
            } catch (SVNException updateEx2) {
                LOG.warn("Error while performing 'update' twice. Trying to run 'checkout' again and the error message as follows: ", updateEx2);

                // The checkout URL is read from the failing working copy itself; if that still
                // fails after its own cleanup retry, doSaferInfo's ScmiException leaves this
                // method and no checkout happens.
                SVNInfo localInfo = doSaferInfo(svnClient, workingCopy);

                try {
                    doSaferCheckout(svnClient, localInfo.getURL(), workingCopy, target, handler);
                } catch (IOException checkoutEx) {
                    throw new ScmiException(ErrorType.INTERNAL_ERROR, "There was an error while running 'update', 'cleanup' was executed, and 'checkout' was attempted again, but it also failed", checkoutEx);
                }
            }
        }

        return finalRevision;
    }


    /**
     * Attempts to do a local "info", retrying if necessary after doing a clean up.
     * 
     * Upon success, it will return the info result to the caller.
     * 
     * @param svnClient
     * @param workingCopy
     * @return the info of the working copy
     * @throws ScmiException
     */
    public static SVNInfo doSaferInfo(ISvnClient svnClient, File workingCopy) throws ScmiException {
        LOG.info(String.format("executing 'info' for %s", workingCopy.getPath()));
        try {
            return svnClient.doInfo(workingCopy);
        } catch (SVNException infoEx) {
            // Info gets exactly one cleanup and one retry, with no checkout fallback.
            LOG.warn("Error while performing 'info'. Trying to run 'cleanup' command before retrying...");
            try {
                svnClient.doCleanup(workingCopy);
                LOG.info("Cleanup successful.");
            } catch (SVNException cleanupEx) {
                LOG.warn("Cleanup failed, aborting 'info'.", cleanupEx);
                throw new ScmiException(ErrorType.GENERAL_ERROR, String.format("There was an error while runing 'info': %s \nWhen attempting to execute 'cleanup' afterwards, the following error occured: %s",
                        infoEx.getErrorMessage(), cleanupEx.getMessage()), cleanupEx);
            }

            LOG.info("Trying to run 'info' again after a clean...");
            try {
                return svnClient.doInfo(workingCopy);
            } catch (SVNException infoEx2) {
                // The second failure is wrapped with the message of that last attempt only; the
                // first info error is not included.
                throw new ScmiException(ErrorType.GENERAL_ERROR, "There was an error while running 'info, 'cleanup' was executed, and 'info' was attempted again, but it failed once again. The last error message was: "
                        + infoEx2.getMessage(), infoEx2);
            }
        }
    }

    /**
     * Removes any existing contents of the working copy (or creates the folder if missing) and then calls doCheckout.
     * 
     * For a safer "update", see {@link #doSaferUpdate(ISvnClient, File, SVNRevision, ISVNEventHandler)}.
     * 
     * @param svnClient
     * @param url
     * @param workingCopy
     * @throws ScmiException
     * @throws IOException
     */
    public static void doSaferCheckout(ISvnClient svnClient, SVNURL url, File workingCopy, SVNRevision target, ISVNEventHandler handler) throws IOException, ScmiException {

        // clear out a non-empty folder, or create a missing one
        if (workingCopy.exists()) {
            // Only a non-empty folder is deleted; an existing empty folder is kept as it is, and a
            // missing one is created along with its parents.
            if (workingCopy.list().length > 0) {
                FileUtil.fullyDelete(workingCopy);
            }
        } else {
            workingCopy.mkdirs();
        }

        try {
            // The checkout goes through the given ISvnClient, so any filter set on that client
            // also applies to this fresh checkout.
            svnClient.doCheckout(url, workingCopy, target, handler);
        } catch (SVNException e) {
            throw SvnUtil.convertSVNException("Error while performing checkout", e);
        }
    }

    public List<String> doListDirectories(SVNURL url, String path) {
        SVNRepository repository = null;
        try {
            // Each call opens its own session and closes it in the finally block, also when getDir
            // fails.
            repository = SVNRepositoryFactory.create(url);
            repository.setAuthenticationManager(_authenticationManager);
            // Revision -1 lists the latest revision; with a null collection argument getDir
            // returns a new collection of entries instead of filling one.
            Collection<SVNDirEntry> entries = repository.getDir(path, -1, null, (Collection) null);
            Iterator<SVNDirEntry> iterator = entries.iterator();
            List<String> directories = new ArrayList<String>();
            while (iterator.hasNext()) {
                SVNDirEntry entry = iterator.next();
                // Only directories are kept, by name: for the entries trunk (a directory) and
                // README (a file), the result is [trunk].
                if (entry.getKind() == SVNNodeKind.DIR) {
                    directories.add(entry.getName());
                }
            }
            return directories;
        } catch (SVNException e) {
            throw SvnUtil.convertSVNException("Error while listing directories.", e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }

    }


    public void doCat(SVNURL sourceUrl, SVNRevision pegRevision, SVNRevision revision, File target) throws SVNException, FileNotFoundException {
        SVNWCClient wcClient = _manager.getWCClient();
        FileOutputStream fos = null;
        try {
            // Opening the target first means an unwritable path fails with FileNotFoundException
            // before any repository access; the stream is closed in finally whether or not the
            // read succeeds.
            fos = new FileOutputStream(target);
            LOG.debug(String.format("executing 'cat' for revision %d of url %s pegged at revision %d", revision.getNumber(), sourceUrl, pegRevision.getNumber()));
            // The fourth argument expands keywords in the written contents.
            wcClient.doGetFileContents(sourceUrl, pegRevision, revision, true, fos);
        } finally {
            ScmiUtil.safeClose(fos);
        }

    }

    public void doExport(SVNURL url, File target, SVNRevision pegRevision, String eolStyle) throws SVNException {
        LOG.info(String.format("execting 'export' for revisions from %s to %s of %s ", pegRevision, SVNRevision.HEAD, url));
        // pegRevision locates the URL and HEAD is the revision exported, overwriting existing
        // files, with the given EOL style and full depth.
        _manager.getUpdateClient().doExport(url, target, pegRevision, SVNRevision.HEAD, eolStyle, true, SVNDepth.INFINITY);
    }

    public SVNRepository createSvnRepository(SVNURL url) throws SVNException {
        // The session is returned open, so closing it is up to the caller, unlike
        // doListDirectories, which closes its own.
        SVNRepository repository = SVNRepositoryFactory.create(url);
        repository.setAuthenticationManager(_authenticationManager);
        return repository;
    }

    public SVNListHandler doSvnList(SVNURL url) throws SVNException {
        LOG.info(String.format("executing 'list' for %s", url.getPath()));
        SVNListHandler dirEntryHandler = new SVNListHandler();
        // Lists the whole tree below the URL at HEAD; the handler collects the entries during the
        // call and is returned already filled.
        _manager.getLogClient().doList(url, SVNRevision.HEAD, SVNRevision.HEAD, true, dirEntryHandler);
        return dirEntryHandler;
    }

    public SVNListHandler doSvnList(SVNURL url, SVNRevision pegRevision, SVNRevision revision) throws SVNException {
        LOG.info(String.format("executing 'list' for %s", url.getPath()));
        SVNListHandler dirEntryHandler = new SVNListHandler();
	// Without lock data and without recursion, so only the immediate children at the given
	// revision are collected.
	_manager.getLogClient().doList(url, pegRevision, revision, false, false, dirEntryHandler);
	return dirEntryHandler;
    }

    /**
     * Affects later doCheckout and doUpdate calls; null turns filtering off.
     */
    public void setFileFilter(DefaultFileFilter fileFilter) {
        _fileFilter = fileFilter;
    }

    /**
     * Hands the handler only the events of the files that the pre-filter includes (path relative to the working copy);
     * other events pass as they are.
     */
    private ISVNEventHandler filterEvents(File workingCopy, final ISVNEventHandler handler) {
        // Captured once, so a later setFileFilter does not change a wrapper that has already been
        // handed out.
        final DefaultFileFilter filter = _fileFilter;
        // Example: the working copy /tmp/wc has length 7, so an event on /tmp/wc/src/A.java is
        // checked as /src/A.java.
        final int workingCopyPathLength = workingCopy.getAbsolutePath().length();
        return new ISVNEventHandler() {
            public void handleEvent(SVNEvent event, double progress) throws SVNException {
                // Directory and other non-file events always pass; file events are tested as ADDED
                // ScmiFiles with no revision, whatever their real action.
                if (event.getNodeKind() != SVNNodeKind.FILE || filter.includeFile(new ScmiFile(EventType.ADDED,
                        event.getFile().getAbsolutePath().substring(workingCopyPathLength), null))) {
                    handler.handleEvent(event, progress);
                }
            }

            // Cancellation checks go straight to the wrapped handler, without filtering.
            public void checkCancelled() throws SVNCancelException {
                handler.checkCancelled();
            }
        };
    }



}
