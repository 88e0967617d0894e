/*
 * Builds the file listing for an RTC project by comparing the streams now targeted with those
 * recorded at the last files checkpoint, then fills a queued iterator in the background. init
 * checks that a project area name is configured and creates the RTCClient. createFileIterator then
 * loads the checkpoint, sorts stream ids into added, identical and deleted lists, gathers
 * components, and passes everything to a FileIteratorFillerThread on a single-thread executor. The
 * iterator is returned at once while the fill runs. dispose releases the client, if one was
 * created, and shuts the executor down.
 */
package net.ralrolin.scmi.rtc.core;

import com.ibm.team.scm.client.IWorkspaceConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.AbstractFilesRequestHandler;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.rtc.entity.RtcComponent;
import net.ralrolin.scmi.rtc.entity.StreamLastCheckPoint;
import net.ralrolin.scmi.rtc.rtcclient.RTCClient;
import net.ralrolin.scmi.rtc.rtcclient.RTCTarget;
import net.ralrolin.scmi.rtc.util.Constants;
import net.ralrolin.scmi.rtc.util.RtcConfiguration;
import net.ralrolin.scmi.rtc.util.RtcUtils;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Main class responsible for getting access to files inside RTC project
 */
public class RtcFileRequestHandler extends AbstractFilesRequestHandler {

    private static Logger LOGGER = Logger.getLogger(RtcFileRequestHandler.class);

    private RtcConfiguration config;
    private RTCClient client;
    private Project project;
    // Used to execute the FileIteratorFillerThread that fills the file queue
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * This is the checkpoint string handed to init. A null value and a blank value both lead to a
     * full resync in createFileIterator, the blank one through the null-map branch.
     */
    private String lastFileCheckPoint;

    /**
     * Writes the project location into the passed configuration under SERVER_BASE, which changes
     * that object in place for every holder of it.
     */
    public RtcFileRequestHandler(RtcConfiguration configuration, Project project) {
        this.config = configuration;
        this.config.setProperty(Constants.SERVER_BASE, project.getLocation());
        this.project = project;
    }

    @Override
    public void init(IProjectHandler projectHandler, String serverName, String lastFilesCheckpoint) throws ScmiException {
        super.init(projectHandler, serverName, lastFilesCheckpoint);
        this.lastFileCheckPoint = lastFilesCheckpoint;
        // The project area name is checked before the client is built, so a missing name fails
        // init with a GENERAL_ERROR and no client exists. createFileIterator depends on init
        // having run, because it uses the client.
        checkProjectConfig();
        this.client = new RTCClient(this.project, this.config, projectHandler.getProjectStateDirectory().getAbsolutePath());
    }

    public IDisposableIterator<? extends ScmiFile> createFileIterator() throws ScmiException {
        Map<String, StreamLastCheckPoint> lastCheckPointMap = null;
        String projectStateDirectory = client.getProjectStateDirPath();
        String streamParamString = config.getStreamParam();

        // The case checkPoint is null mean there is no sync. Should clear cache folder
        if (this.lastFileCheckPoint == null) {
            try {
                FileUtils.deleteDirectory(RtcUtils.getLocalCacheRoot(projectStateDirectory));
            } catch (IOException e1) {
                LOGGER.error("Failed to clear previous cache for: " + projectStateDirectory, e1);
            }
        } else if (this.lastFileCheckPoint != null && this.lastFileCheckPoint.trim().length() > 0) {
            lastCheckPointMap = client.loadLastCheckpoint(this.lastFileCheckPoint);
            client.setLastCheckPointMap(lastCheckPointMap);
        }

        // Ok get the target stream and components
        RTCTarget target = RtcUtils.parseTargetStreamAndComps(streamParamString);
        // The stream map is keyed by stream id and resolved from the stream parameter. Its key set
        // is the current state that is compared against the checkpoint.
        Map<String, IWorkspaceConnection> streams = client.getTargetStreamMap(target);

        List<String> deletedStreamIds = new ArrayList<String>();
        List<String> addedStreamIds = new ArrayList<String>();
        List<String> identicalStreamIds = new ArrayList<String>();

        if (null == this.lastFileCheckPoint) {
            // With no checkpoint, the cache was already cleared above, so every current stream is
            // treated as new.
            addedStreamIds.addAll(streams.keySet());
        } else if (null == lastCheckPointMap) {
            // Maybe cache is cleared manually. Remove the folders. So become
            // initialize sync.
            try {
                FileUtils.deleteDirectory(RtcUtils.getLocalCacheRoot(projectStateDirectory));
            } catch (IOException e1) {
                LOGGER.error("Failed to clear previous cache for: " + projectStateDirectory, e1);
            }
            addedStreamIds.addAll(streams.keySet());
        } else {
            // For example, current streams {A, B} and checkpoint streams {B, C} give added [A],
            // identical [B] and deleted [C].
            for (String streamId : streams.keySet()) {
                if (lastCheckPointMap.keySet().contains(streamId)) {
                    identicalStreamIds.add(streamId);
                } else {
                    addedStreamIds.add(streamId);
                }
            }

            for (String streamId : lastCheckPointMap.keySet()) {
                if (!streams.keySet().contains(streamId)) {
                    deletedStreamIds.add(streamId);
                }
            }
        }
        // Components are looked up only for added and identical streams. Deleted streams reach the
        // filler by id alone.
        Map<String, List<RtcComponent>> componentsStreamMap = client.getCompsFromStreamMap(addedStreamIds,
                identicalStreamIds, streams, target);

        // The reader and the filler share this one iterator, and its capacity comes from
        // RTC_QUEUE_SIZE.
        QueuedIterator<ScmiFile> fileIterator = new QueuedIterator<ScmiFile>(Constants.RTC_QUEUE_SIZE);
        FileIteratorFillerThread thread = new FileIteratorFillerThread(client, fileIterator, streams,
                componentsStreamMap, addedStreamIds, identicalStreamIds, deletedStreamIds);
        // The Future from submit is not kept, so errors reach the reader through the exception the
        // filler queues on the iterator. The single-thread executor runs fills from repeated calls
        // one after another.
        executorService.submit(thread);

        return fileIterator;
    }

    /**
     * Disposes of the related RTC resources and thread pool used
     */
    @Override
    public void dispose() {
        super.dispose();

        // client is null when init never ran or failed at the project area check.
        if (client != null) {
            client.dispose();
        }

        // shutdown lets an already submitted fill run to completion but accepts no new tasks.
        executorService.shutdown();
    }

    public String getCheckpoint() {
        // Joins the project uid with the decimal form of its hashCode, so uid a gives a97. The
        // result depends on no stream state.
        return this.project.getProjectUid() + this.project.getProjectUid().hashCode();
    }

    /**
     * Check the projectarea name at least. if not a good
     * project area name. The project cannot be created.
     */
    private void checkProjectConfig() {

        String projAreaName = this.config.getProperty(Constants.PARAM_RTC_PROJ_AREA_NAME);

        // A blank or whitespace-only name counts as missing, the same as null.
        if (projAreaName == null || projAreaName.trim().length() == 0) {
            throw new ScmiException(ErrorType.GENERAL_ERROR,
                    "Project area name is required, please check project parameter configuration.");
        }
    }

    private void checkStreamsComps() {

        String streamParamString = config.getStreamParam();

        RTCTarget target = RtcUtils.parseTargetStreamAndComps(streamParamString);
        Map<String, IWorkspaceConnection> streamMap = client.getTargetStreamMap(target);

        if (streamMap.size() == 0) {

            String streamName = null;
            String projectAreaName = config.getProjectAreaName();

            if (null != target.getTargetStreams() && target.getTargetStreams().size() == 1) {
                streamName = target.getTargetStreams().get(0).getStreamName();
            }

            String message = null != streamName ? String.format(
                    "Stream %s under project area %s does not exist.", streamName,
                    projectAreaName) : String.format("Project area %s is empty.",
                    projectAreaName);
            throw new ScmiException(ErrorType.GENERAL_ERROR, message);
        }
    }
}
