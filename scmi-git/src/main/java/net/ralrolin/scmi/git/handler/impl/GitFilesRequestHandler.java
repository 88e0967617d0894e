/*
 * Builds the file iterator for a crawl. With no previous files checkpoint it clones and starts a
 * thread that lists every file. Otherwise it puts the working copy at the checkpoint, pulls new
 * commits and, if any arrived, starts a thread that lists the changed files. Either thread fills a
 * QueuedIterator that FilesEntryIterator drains, and getCheckpoint reports the head revision to
 * store for next time.
 */
package net.ralrolin.scmi.git.handler.impl;

import java.io.File;

import net.ralrolin.scmi.DisposableBufferedIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.AbstractFilesRequestHandler;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.git.client.IGitClient;
import net.ralrolin.scmi.git.handler.filler.ThreadedAddedFilesIteratorFiller;
import net.ralrolin.scmi.git.handler.filler.ThreadedFilesIteratorFiller;
import net.ralrolin.scmi.git.util.GitConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GitFilesRequestHandler extends AbstractFilesRequestHandler implements IFilesRequestHandler {

    private Logger logger = Logger.getLogger(GitFilesRequestHandler.class);

    private IGitClient gitClient;

    public GitFilesRequestHandler(IGitClient gitCliClient) {
        this.gitClient = gitCliClient;
    }

    public IDisposableIterator<? extends ScmiFile> createFileIterator() throws ScmiException {
        gitClient.checkBranchName();

        QueuedIterator<ScmiFile> filesIt = new QueuedIterator<ScmiFile>(GitConstants.DEFAULT_QUEUE_SIZE);
        String startVersion = getLastFilesCheckpoint();
        File project = getProjectHandler().getProjectStateDirectory();
        if (StringUtils.isBlank(startVersion)) {
            logger.info("Last check point is empty. Prepare for a fresh crawl. ");

            gitClient.doClone();

            ThreadedAddedFilesIteratorFiller filler = new ThreadedAddedFilesIteratorFiller(gitClient, filesIt);
            filler.start();
        } else {
            boolean updated = false;

            logger.info(String.format("Last check point: %s for project %s.", startVersion, project.getAbsolutePath()));
            // The local copy is recloned and reset hard to the checkpoint when the state directory
            // is missing, cannot be listed, or its head is not the checkpoint, so the changes
            // found after the update start exactly at that revision; the short-circuit keeps
            // getHeadRevision from running on a missing directory.
            if (!(project.exists() && project.list() != null && gitClient.getHeadRevision().equals(startVersion))) {
                gitClient.doClone();

                gitClient.doResetHard(startVersion);
            }

            updated = gitClient.doUpdate();

            if (updated) {
                ThreadedFilesIteratorFiller filler = new ThreadedFilesIteratorFiller(gitClient, filesIt, startVersion);
                filler.start();
            } else {
                logger.info("No update since last checkout code.");
                // No filler thread runs in this branch, so the queue is finished at once and the
                // returned iterator yields nothing.
                filesIt.setFinished();
            }
        }
        return new FilesEntryIterator(filesIt);
    }

    public String getCheckpoint() {
        return gitClient.getHeadRevision();
    }

    class FilesEntryIterator extends DisposableBufferedIterator<ScmiFile> {

        private QueuedIterator<ScmiFile> iterator;

        public FilesEntryIterator(QueuedIterator<ScmiFile> iterator) {
            this.iterator = iterator;
        }

        @Override
        protected ScmiFile determineNext() throws ScmiException {
            if (iterator.hasNext()) {
                return iterator.next();
            }
            return null;
        }
    }
}
