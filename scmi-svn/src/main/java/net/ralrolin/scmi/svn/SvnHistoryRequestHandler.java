package net.ralrolin.scmi.svn;

import net.ralrolin.scmi.DisposableBufferedIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.historyrequest.AbstractHistoryRequestHandler;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.historyrequest.ScmiArrayChangeSet;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * SCMI history.
 */
public class SvnHistoryRequestHandler extends AbstractHistoryRequestHandler implements IHistoryRequestHandler {

    private static Logger LOG = Logger.getLogger(SvnHistoryRequestHandler.class);

    private SvnConfiguration _svnConfig;

    private ISvnClient _svnClient;

    public SvnHistoryRequestHandler(SvnConfiguration svnConfig, ISvnClient svnClient) {
        _svnConfig = svnConfig;
        _svnClient = svnClient;
    }

    /**
     * @return a SVNRevision object that has a value of the last completed files job's checkpoint, if not null.
     */
    private SVNRevision getToRevision() {
        String cp = getLastFilesCheckpoint();
        if (cp != null) {
            // The upper bound is the last files checkpoint, so history never covers revisions the
            // files crawl has not reached.
            return SVNRevision.create(Long.parseLong(cp));
        }
        return null;
    }

    /**
     * @return a SVNRevision object that has a value of the last completed history job's checkpoint, if not null.
     */
    private SVNRevision getFromRevision() {
        String cp = getLastHistoryCheckpoint();
        if (cp != null) {
            // The history checkpoint revision was already crawled, so reading starts one past it.
            // For example, checkpoint "41" starts at 42.
            return SVNRevision.create(Long.parseLong(cp) + 1);
        }
        // No history checkpoint yet: start at the first revision.
        return SVNRevision.create(1L);
    }

    /**
     * @see net.ralrolin.scmi.historyrequest.IHistoryRequestHandler#getCheckpoint()
     */
    public String getCheckpoint() {
        // The history checkpoint is the files checkpoint, which is also the upper bound of the log
        // read. The next run therefore starts right after it.
        return getLastFilesCheckpoint();
    }

    /**
     * @see net.ralrolin.scmi.historyrequest.IHistoryRequestHandler#isComplete()
     */
    public boolean isComplete() {
        // true, since this class does not perform chunking.
        return true;
    }

    /**
     * Runs the SVN 'log' command in the background and feeds the entries into a LogEntryQueue.
     */
    class SvnLogThread extends Thread {

        private LogEntryQueue _handler;

        private ISvnClient _svnClient;

        private SVNRevision _from;

        private SVNRevision _to;

        public SvnLogThread(ISvnClient svnClient, LogEntryQueue handler, SVNRevision from, SVNRevision to) {
            _svnClient = svnClient;
            _handler = handler;
            _from = from;
            _to = to;
        }

        /**
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            try {
                _svnClient.doLog(_svnConfig.getSvnUrl(), _from, _to, _handler);
            } catch (SVNException e) {
                _handler.queueException(SvnUtil.convertSVNException("Error while getting SVN history", e));
            } finally {
                // setFinished runs in finally so the reading iterator always sees an end. On
                // failure, the converted exception is queued first.
                _handler.setFinished();
            }
        }
    }

    /**
     * Returns an iterator over the list of ScmiChangeSets for each revision.
     *
     * @see net.ralrolin.scmi.historyrequest.IHistoryRequestHandler#createChangeSetIterator()
     */
    public IDisposableIterator<IScmiChangeSet> createChangeSetIterator() throws ScmiException {
        SVNRevision from = getFromRevision();
        SVNRevision to = getToRevision();

        // With no files checkpoint, or with nothing new, an empty iterator is returned and no
        // thread starts. For example, history checkpoint 42 and files checkpoint 42 give from 43 >
        // to 42.
        if (to != null && from.getNumber() <= to.getNumber()) {
            String workingCopyOffset = SvnUtil.findWorkingCopyOffset(_svnConfig.getSvnUrl(), _svnClient);
            LogEntryQueue logEntryQueue = new LogEntryQueue(1000);
            SvnLogThread logThread = new SvnLogThread(_svnClient, logEntryQueue, from, to);
            // The log runs on its own thread, and the iterator is returned immediately to consume
            // entries from the queue as they arrive.
            logThread.start();
            return new LogEntryQueueIterator(logEntryQueue, workingCopyOffset);
        } else {
            LOG.info("Skipping 'log' command, there is no new history to crawl.");
            return new IDisposableIterator<IScmiChangeSet>() {

                public boolean hasNext() throws ScmiException {
                    return false;
                }

                public IScmiChangeSet next() throws ScmiException {
                    return null;
                }

                public void dispose() {
                    // do nothing
                }
            };
        }
    }

    /**
     * The iterator that feeds the history crawler.
     */
    class LogEntryQueueIterator extends DisposableBufferedIterator<IScmiChangeSet> {

        /**
         * The source iterator retrieved from SVNKit.
         */
        private IDisposableIterator<SVNLogEntry> _sourceIt;

        /**
         * Any prefix (none relative to source directory) to strip off from the changed paths.
         */
        private String _workingCopyOffset;

        /**
         * @param logEntryQueue
         *            The source of the SVN log entries.
         * @param workingCopyOffset
         *            The offset of the working copy root relative to the repository.
         * @throws ScmiException
         */
        public LogEntryQueueIterator(IDisposableIterator<SVNLogEntry> logEntryQueue, String workingCopyOffset)
                throws ScmiException {
            _sourceIt = logEntryQueue;
            _workingCopyOffset = workingCopyOffset;
        }

        /**
         * @see net.ralrolin.scmi.DisposableBufferedIterator#determineNext()
         */
        @Override
        protected IScmiChangeSet determineNext() throws ScmiException {
            while (_sourceIt.hasNext()) {
                SVNLogEntry entry = _sourceIt.next();
                // Null entries are skipped. The loop returns the first non-null entry, and null
                // from this method marks the end.
                if (entry != null) {
                    String revString = Long.toString(entry.getRevision());
                    String author = entry.getAuthor();
                    if (author == null) {
                        // Commits without an author are reported under the fixed name "none".
                        author = "none";
                    }
                    ScmiArrayChangeSet changeSet = new ScmiArrayChangeSet(author, entry.getDate(), revString, entry
                            .getMessage());
                    if (entry.getChangedPaths() != null) {
                        for (Object keyObj : entry.getChangedPaths().keySet()) {
                            if (keyObj instanceof String) {
                                String key = (String) keyObj;
                                SVNLogEntryPath path = entry.getChangedPaths().get(key);
                                String relativePath;
                                // Filter only on the sub-path.
                                if (_workingCopyOffset.length() > 0) {
                                    // Appending "/" to both sides keeps sibling prefixes out. With
                                    // offset "/trunk", "/trunk/a" and "/trunk" match but
                                    // "/trunk2/a" does not.
                                    if (!(path.getPath() + "/").startsWith(_workingCopyOffset + "/")) {
                                        continue;
                                    }
                                    // Strip of repository path.
                                    relativePath = path.getPath().substring(_workingCopyOffset.length());
                                    // The offset directory itself strips to an empty path and is
                                    // skipped.
                                    if (relativePath.length() < 1) {
                                        continue;
                                    }
                                } else {
                                    relativePath = path.getPath();
                                }
                                changeSet.addFile(new ScmiFile(SvnUtil.getFileAction(path), relativePath, Long
                                        .toString(entry.getRevision())));
                            }
                        }
                    }
                    return changeSet;
                }
            }
            return null;
        }

        @Override
        public void dispose() {
            _sourceIt.dispose();
        }
    }
}
