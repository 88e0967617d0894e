/*
 * Background thread for a fresh crawl: it has the Git client walk the whole working copy and push
 * each file found into a shared QueuedIterator that another thread drains, and the finally block
 * marks the queue finished however the walk ends.
 */
package net.ralrolin.scmi.git.handler.filler;

import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.git.client.IGitClient;
import net.ralrolin.scmi.protocol.ErrorType;

import org.apache.log4j.Logger;

public class ThreadedAddedFilesIteratorFiller extends Thread {

    private static final Logger LOGGER               = Logger.getLogger(ThreadedAddedFilesIteratorFiller.class);
    private IGitClient              gitClient;
    private QueuedIterator<ScmiFile> fileIterator;

    public ThreadedAddedFilesIteratorFiller(IGitClient gitClient, QueuedIterator<ScmiFile> fileIterator) {
        this.gitClient = gitClient;
        this.fileIterator = fileIterator;
    }

    public void run() {
        try {
            // The working copy is both the starting directory and, through its absolute path
            // length, the root length handed to the walk.
            gitClient.getAllFiles(gitClient.getWorkingCopy().getAbsolutePath().length(), gitClient.getWorkingCopy(),
                                 fileIterator);
        } catch (InterruptedException e) {
            // An interruption reaches the consumer as a queued ScmiException instead of being lost
            // in this thread.
            fileIterator.queueException(new ScmiException(ErrorType.INTERNAL_ERROR,
                                                             "Error while doing crawl files as: ", e));
        } finally {
            fileIterator.setFinished();
        }
    }
}
