/*
 * Produces the change-set iterator for a history crawl, covering commits from the last history
 * checkpoint up to the current head. It returns an empty iterator when nothing changed and refuses
 * to run without a working copy. Otherwise it starts ThreadedChangeSetIteratorFiller to fill a
 * QueuedIterator that LogEntryIterator reads, and getCheckpoint then gives the head to save.
 */
package net.ralrolin.scmi.git.handler.impl;

import net.ralrolin.scmi.DisposableBufferedIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.git.client.IGitClient;
import net.ralrolin.scmi.git.handler.filler.ThreadedChangeSetIteratorFiller;
import net.ralrolin.scmi.git.util.GitConstants;
import net.ralrolin.scmi.historyrequest.AbstractHistoryRequestHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.protocol.ErrorType;

import org.apache.log4j.Logger;

public class GitHistoryRequestHandler extends AbstractHistoryRequestHandler {

    private IGitClient gitClient;

    private Logger logger = Logger.getLogger(GitHistoryRequestHandler.class);

    public GitHistoryRequestHandler(IGitClient gitClient) {
        this.gitClient = gitClient;
    }

    public IDisposableIterator<IScmiChangeSet> createChangeSetIterator() throws ScmiException {
        String fromRevision = getLastHistoryCheckpoint();
        // Head is read before the comparison; with a null checkpoint the skip below does not
        // apply, and null is passed to the filler as the start revision.
        String toRevision = gitClient.getHeadRevision();

        // If there is no new history since last change, then don't
        // crawl, just return an empty iterator.
        if (null != fromRevision && fromRevision.equals(toRevision)) {
            logger.info("Skipping 'log' command, there is no new history to crawl.");
            return new IDisposableIterator<IScmiChangeSet>() {

                public boolean hasNext() throws ScmiException {
                    return false;
                }

                public IScmiChangeSet next() throws ScmiException {
                    return null;
                }

                public void dispose() {
                }
            };
        }

        // History is read from the local working copy, which the files crawl clones, so a missing
        // directory is reported as needing a rebuild instead of being cloned here.
        if (!gitClient.getWorkingCopy().exists()) {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, String.format(
                    "The project working copy %s doesn't exist. Please run rebuild.", gitClient.getWorkingCopy().getAbsolutePath()));
        }

        logger.info("Do history request for " + gitClient.getWorkingCopy());
        QueuedIterator<IScmiChangeSet> changeSetIt = new QueuedIterator<IScmiChangeSet>(GitConstants.DEFAULT_QUEUE_SIZE);
        ThreadedChangeSetIteratorFiller filler = new ThreadedChangeSetIteratorFiller(gitClient, changeSetIt, fromRevision);
        filler.start();
        return new LogEntryIterator(changeSetIt);
    }

    /**
     * Reports every history request as complete; no partial-crawl state is kept.
     */
    public boolean isComplete() {
        return true;
    }

    public String getCheckpoint() {
        return gitClient.getHeadRevision();
    }

    class LogEntryIterator extends DisposableBufferedIterator<IScmiChangeSet> {

        private QueuedIterator<IScmiChangeSet> queuedIterator;

        public LogEntryIterator(QueuedIterator<IScmiChangeSet> queuedIterator) {
            this.queuedIterator = queuedIterator;
        }

        @Override
        protected IScmiChangeSet determineNext() throws ScmiException {
            if (queuedIterator.hasNext()) {
                return queuedIterator.next();
            }
            return null;
        }
    }
}
