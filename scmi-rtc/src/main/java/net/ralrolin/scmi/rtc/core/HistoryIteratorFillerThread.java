/*
 * Turns a list of RTCChangeset records into ScmiArrayChangeSet entries on its own thread and feeds
 * them into a QueuedIterator that a reader consumes. For each changeset it asks the RTCClient for
 * the diff entries, tags their files with the RTC download handler id, and uses the change type to
 * pick which file versions to report. The queue is marked finished after the last changeset. On a
 * RuntimeException it is marked finished right after the exception is queued as an ScmiException,
 * so the reader learns of either outcome through the iterator.
 */
package net.ralrolin.scmi.rtc.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.historyrequest.ScmiArrayChangeSet;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.rtc.entity.RTCChangeset;
import net.ralrolin.scmi.rtc.entity.RTCDiffEntry;
import net.ralrolin.scmi.rtc.entity.RTCFile;
import net.ralrolin.scmi.rtc.rtcclient.RTCClient;
import net.ralrolin.scmi.rtc.util.Constants;

class HistoryIteratorFillerThread extends Thread {

    private QueuedIterator<IScmiChangeSet> changesetIterator;
    private List<RTCChangeset> rtcChangesets;
    private RTCClient rtcClient;

    public HistoryIteratorFillerThread(RTCClient client, QueuedIterator<IScmiChangeSet> iterator,
                                       List<RTCChangeset> changesetList) {
        this.rtcClient = client;
        this.changesetIterator = iterator;
        this.rtcChangesets = changesetList;
    }

    @Override
    public void run() {
        super.run();
        try {
            // Only RuntimeException is caught here. Change sets already queued stay in the
            // iterator ahead of the queued error.
            fillQueueIterator();
        } catch (RuntimeException e) {
            changesetIterator.queueException(new ScmiException(ErrorType.INTERNAL_ERROR, e.getMessage(), e));
            changesetIterator.setFinished();
        }
    }

    private void fillQueueIterator() {
        // Changesets are handled in list order, so the iterator yields them in the same order as
        // the input list.
        for (int commitCounter = 0; commitCounter < rtcChangesets.size(); commitCounter++) {
            RTCChangeset baseChangeset = rtcChangesets.get(commitCounter);

            String commitId = baseChangeset.getChangesetId();
            String author = baseChangeset.getAuthor();
            long commitTime = baseChangeset.getCommitTime();
            // The commit time is read as milliseconds since the epoch, which is what the Date
            // constructor expects.
            Date date = new Date(commitTime);
            String comment = baseChangeset.getCommitMessage();

            ScmiArrayChangeSet changeSet = new ScmiArrayChangeSet(author, date, commitId, comment);

            // Ok start collect files for project
            List<ScmiFile> rtcFileList = new ArrayList<ScmiFile>();

            // There is one client call per changeset, and the diff entries for this commit id
            // supply the files attached to the change set.
            List<RTCDiffEntry> diffEntries = rtcClient.getDiffEntryForChangeset(commitId);
            for (RTCDiffEntry diff : diffEntries) {
                Integer changeType = diff.getChangeType();

                RTCFile newFile = diff.getNewFile();
                if (newFile != null) {
                    // Tagging files with Constants.DOWNLOAD_ID, the same id
                    // RtcDownloadHandler.getId returns, links them to that download handler.
                    newFile.setDownloadHandlerId(Constants.DOWNLOAD_ID);
                }
                RTCFile oldFile = diff.getOldFile();
                if (oldFile != null) {
                    oldFile.setDownloadHandlerId(Constants.DOWNLOAD_ID);
                }

                //1: ADDED
                if (changeType.equals(1)) {
                    rtcFileList.add(newFile);
                } else if (changeType.equals(16)) { //16: DELETED
                    rtcFileList.add(oldFile);
                } else if (changeType.equals(2)) { // MODIFIED
                    rtcFileList.add(newFile);
                } else if ((changeType & 4) != 0) { // MOVED
                    rtcFileList.add(newFile);
                    rtcFileList.add(oldFile);
                }
            }

            changeSet.setFiles(rtcFileList);

            try {
                changesetIterator.add(changeSet);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The iterator is finished only after every changeset has been offered, which marks the
        // end of the stream for the reader.
        changesetIterator.setFinished();
    }
}
