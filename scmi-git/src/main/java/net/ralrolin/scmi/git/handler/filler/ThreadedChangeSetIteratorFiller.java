/*
 * Background thread that asks the Git client for the change sets after a given revision and feeds
 * them into the QueuedIterator read by the history handler's iterator.
 */
package net.ralrolin.scmi.git.handler.filler;

import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.git.client.IGitClient;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.protocol.ErrorType;

public class ThreadedChangeSetIteratorFiller extends Thread {

    private IGitClient gitClient;
    private QueuedIterator<IScmiChangeSet> changesetIt;
    private String lastHistoryRev;

    public ThreadedChangeSetIteratorFiller(IGitClient gitClient, QueuedIterator<IScmiChangeSet> changeSetIt,
                                           String lastHistoryRev) {
        this.gitClient = gitClient;
        this.changesetIt = changeSetIt;
        this.lastHistoryRev = lastHistoryRev;
    }

    public void run() {
        try {
            gitClient.getGitHistoryChangeSet(lastHistoryRev, changesetIt);
        } catch (Exception e) {
            // Any failure is queued for the reader as a general ScmiException, and finally marks
            // the queue finished so the reader is told the stream has ended even after an error.
            changesetIt.queueException(new ScmiException(ErrorType.GENERAL_ERROR, "Error while getting Git history as ", e));
        } finally {
            changesetIt.setFinished();
        }
    }
}
