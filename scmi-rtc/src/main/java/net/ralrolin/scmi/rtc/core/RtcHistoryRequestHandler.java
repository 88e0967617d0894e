package net.ralrolin.scmi.rtc.core;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.historyrequest.AbstractHistoryRequestHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.rtc.rtcclient.RTCClient;
import net.ralrolin.scmi.rtc.util.Constants;
import net.ralrolin.scmi.rtc.util.RtcConfiguration;

/**
 * TODO: class can be implemented to return history of changes if required
 */
public class RtcHistoryRequestHandler extends AbstractHistoryRequestHandler {

    private RtcConfiguration configuration;
    private Project project;
    private RTCClient client;
    private String lastFileRev;
    private String lastHistRev;

    public RtcHistoryRequestHandler(RtcConfiguration config, Project project) {
        this.configuration = config;
        // Writes into the passed configuration itself, so the RTCClient built in init, and anyone
        // else holding this configuration, sees the project location as the server base.
        this.configuration.setProperty(Constants.SERVER_BASE, project.getLocation());
        this.project = project;
    }

    @Override
    public void init(IProjectHandler projectHandler, String filesCheckpoint, String historyCheckpoint)
            throws ScmiException {
        super.init(projectHandler, filesCheckpoint, historyCheckpoint);
        // The client, and with it the repository connection, exists only after init. Its local
        // cache lives under the project handler's state directory.
        this.client = new RTCClient(this.project, this.configuration, projectHandler.getProjectStateDirectory()
                .getAbsolutePath());
        // No history is read, so the checkpoint passed in is kept and getCheckpoint returns it
        // unchanged.
        lastHistRev = historyCheckpoint;
    }

    /**
     * Returns an already finished, empty queue iterator.
     *
     * @return a queue iterator of IScmiChangeSet objects.
     * @throws ScmiException
     */
    public IDisposableIterator<IScmiChangeSet> createChangeSetIterator() throws ScmiException {

        QueuedIterator<IScmiChangeSet> changeSetIt = new QueuedIterator<IScmiChangeSet>(Constants.RTC_QUEUE_SIZE);

        // Marked finished before it is returned, so consumers see an empty iteration that ends at
        // once instead of waiting for items.
        changeSetIt.setFinished();

        return changeSetIt;
    }

    /**
     * Always reports the history as complete.
     *
     * @return true
     */
    public boolean isComplete() {
        return true;
    }

    /**
     * Returns last history revision retrieved.
     */
    public String getCheckpoint() {
        return lastHistRev;
    }

    // dispose of history reader and any related RTC resources
    @Override
    public void dispose() {
        super.dispose();
        client.dispose();
    }

}
