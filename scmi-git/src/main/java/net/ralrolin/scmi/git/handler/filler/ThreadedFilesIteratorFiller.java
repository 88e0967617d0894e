/*
 * Background thread for an incremental crawl: the Git client pushes file operations since the
 * start revision into the shared queue, errors are queued as ScmiException, and the queue is
 * marked finished in every case.
 */
package net.ralrolin.scmi.git.handler.filler;

import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.git.client.IGitClient;
import net.ralrolin.scmi.protocol.ErrorType;

public class ThreadedFilesIteratorFiller extends Thread {

    private IGitClient gitClient;
    private QueuedIterator<ScmiFile> iterator;
    /**
     * Revision to list changes from; the files handler passes the last files checkpoint.
     */
    private String startRev;

    public ThreadedFilesIteratorFiller(IGitClient gitClient, QueuedIterator<ScmiFile> iterator, String startRev) {
        this.gitClient = gitClient;
        this.iterator = iterator;
        this.startRev = startRev;
    }

    public void run() {
        try {
            gitClient.getFileOperationsIterator(startRev, iterator);
        } catch (Exception e) {
            iterator.queueException(new ScmiException(ErrorType.GENERAL_ERROR, "Error while doing update as", e));
        } finally {
            iterator.setFinished();
        }
    }
}
