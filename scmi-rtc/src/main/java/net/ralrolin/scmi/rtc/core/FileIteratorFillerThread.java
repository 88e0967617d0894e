/*
 * Runs as a Callable on a background executor to fill a QueuedIterator of ScmiFile with the files
 * the RTCClient returns for a stream delta. The caller builds the added, identical and deleted
 * stream id lists and the per-stream component map, then hands them in together with the shared
 * iterator. The caller reads that iterator while this task fills it. Both the success path and a
 * failing client call end by marking the iterator finished, so the reader can see where the stream
 * ends.
 */
package net.ralrolin.scmi.rtc.core;

import com.ibm.team.scm.client.IWorkspaceConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.rtc.entity.RTCFile;
import net.ralrolin.scmi.rtc.entity.RtcComponent;
import net.ralrolin.scmi.rtc.rtcclient.RTCClient;

import org.apache.log4j.Logger;

class FileIteratorFillerThread implements Callable<QueuedIterator<ScmiFile>> {
    private static final Logger LOGGER = Logger.getLogger(FileIteratorFillerThread.class);

    private RTCClient client;
    private QueuedIterator<ScmiFile> fileIterator;
    private String lastCheckPoint;
    private Map<String, IWorkspaceConnection> streams;
    private Map<String, List<RtcComponent>> componentsStreamMap;
    private List<String> addedStreamIds;
    private List<String> identicalStreamIds;
    private List<String> deletedStreamIds;

    public FileIteratorFillerThread(RTCClient client, QueuedIterator<ScmiFile> fileIterator,
                                    Map<String, IWorkspaceConnection> streams, Map<String, List<RtcComponent>> componentsStreamMap,
                                    List<String> addedStreamIds,
                                    List<String> identicalStreamIds,
                                    List<String> deletedStreamIds) {
        this.client = client;
        this.fileIterator = fileIterator;
        this.streams = streams;
        this.componentsStreamMap = componentsStreamMap;
        this.addedStreamIds = addedStreamIds;
        this.identicalStreamIds = identicalStreamIds;
        this.deletedStreamIds = deletedStreamIds;
    }

    /**
     * Any exception from the client becomes a queued ScmiException, and the iterator is finished
     * before the exception is rethrown. This way the consumer sees the error in the stream it
     * reads, not only in the task's result.
     */
    private QueuedIterator<ScmiFile> fillQueueIterator() throws InterruptedException {
        List<RTCFile> filePathList = new ArrayList<RTCFile>();
        try {
            filePathList = client.cacheRemoteRepositoryDelta(streams, componentsStreamMap, addedStreamIds, identicalStreamIds, deletedStreamIds);
        } catch (Exception e) {
            LOGGER.error("Get files list went wrong as ", e);

            fileIterator.queueException(new ScmiException(ErrorType.INTERNAL_ERROR, e.getMessage(), e));
            fileIterator.setFinished();

            throw new ScmiException(ErrorType.INTERNAL_ERROR, e.getMessage(), e);
        }

        // Files are queued in the order the client returned them. setFinished runs only after the
        // last add, so the reader gets every file before the end marker.
        for (RTCFile file : filePathList)
            fileIterator.add(file);
        fileIterator.setFinished();

        return fileIterator;
    }

    /**
     * This is the executor's entry point, and the iterator it returns is the same instance passed
     * to the constructor.
     */
    public QueuedIterator<ScmiFile> call() throws Exception {
        return fillQueueIterator();
    }


}
