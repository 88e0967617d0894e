/*
 * Serves one project's requests. Files and history requests are written as XML by pulling items
 * from iterators that subclass-made handlers create; each item passes through the core's hooks and
 * the custom field handlers. Delete and retrieval-complete notifications answer with marshalled
 * response objects. Every request brackets its work with startRequest and endRequest, which refuse
 * a second concurrent request and, unless disabled, invalid status changes; the work itself runs
 * under _requestLock. init must run first, and a files handler lives until the retrieval-complete
 * notification saves its checkpoint or dispose releases it.
 */
package net.ralrolin.scmi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import net.ralrolin.scmi.downloadrequest.AbstractDownloadHandler;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.historyrequest.NoHistoryRequestHandler;
import net.ralrolin.scmi.plugin.ICustomFieldHandler;
import net.ralrolin.scmi.protocol.DeleteNotification;
import net.ralrolin.scmi.protocol.DeleteResponse;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.FileRetrievalCompleteNotification;
import net.ralrolin.scmi.protocol.FileRetrievalCompleteResponse;
import net.ralrolin.scmi.protocol.FilesRequest;
import net.ralrolin.scmi.protocol.HistoryRequest;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.protocol.UpdateCycle;
import net.ralrolin.scmi.util.Log4jBridgeWriter;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The base project handler. This implementation provides at least three functions:
 *
 * <ul>
 *      <li>It implements methods to handle files and history requests and delete notifications for a project. These
 *          methods are the entry point for a SCM specific implementation, since they use a couple of abstract methods
 *          that must be implemented by a subclass, that provide a change set and file iterator.</li>
 *      <li>It manages the common functionality for all project handlers, namely creation and handling of download
 *          handlers and request status management.</li>
 *      <li>It abstracts some project-specific details by providing some utility methods for the project handler
 *          (e.g. {@link #getProjectStateDirectory()}.</li>
 * </ul>
 */
public abstract class AbstractProjectHandler implements IProjectHandler {

    /**
     * Limit handed to Log4jBridgeWriter when each change set's XML is mirrored to the debug log.
     */
    private static final int CHANGE_SET_XML_LOG_LIMIT = 2048;

    private static final Logger logger = Logger.getLogger(AbstractProjectHandler.class);

    private IProjectConfiguration _configuration;
    private String _projectUid;

    private IFilesRequestHandler _fileRequestHandler;
    /**
     * _statusLock is held only for the short busy and transition check, so a concurrent request
     * fails at once instead of waiting on _requestLock.
     */
    private Object _statusLock = new Object();
    private Object _requestLock = new Object();
    /**
     * Survives endRequest, so the next request's transition is checked against the last request
     * type; setRequestStatus changes it without any check.
     */
    protected ProjectHandlerStatus _requestStatus = ProjectHandlerStatus.NONE;
    /**
     * True from startRequest until endRequest; checked before the transition rule, so any
     * overlapping request is refused.
     */
    protected boolean _busy = false;
    private Project _project;
    private File _projectTempDirectory;
    private IScmiCore _core;
    private List<ICustomFieldHandler> _customFieldHandlers;
    /**
     * Keyed by handler id and filled by init from the core; null before init and after dispose.
     */
    private Map<String, IDownloadHandler> _downloadHandlers;
    /**
     * Taken from the latest files or history request; dispose deletes state only when this is
     * ONCE.
     */
    private UpdateCycle _updateCycle;

    /**
     * {@inheritDoc}
     */
    public void handleFilesRequest(Writer writer, String serverName, FilesRequest filesRequest) throws IOException, ScmiException {
        // Called before the try, so when it throws because another request is busy, endRequest
        // does not run and the running request's busy flag stays set.
        startRequest(ProjectHandlerStatus.FILES_REQUEST);
        try {
            // Recorded before anything can fail, so a later dispose sees this request's update
            // cycle.
            _updateCycle = filesRequest.getUpdateCycle();
            synchronized (_requestLock) {
                // A handler left by an earlier files request that never got a retrieval-complete
                // notification is disposed before it is replaced.
                disposeFilesRequestHandler();
                _fileRequestHandler = createFilesRequestHandler();
                // The handler gets the last files checkpoint so it can report changes since then.
                _fileRequestHandler.init(this, serverName, filesRequest.getLastFilesCheckpoint());

                int version = filesRequest.getVersion();
                ScmiUtil.writeXmlHeader(writer);
                // The element name depends on the request version through the namespace helpers;
                // the closing tag at the end uses the same prefix.
                writer.write("<" + ScmiUtil.getNamespacePrefix(version, ":") + "files-response version=\"" + version + "\"" + ScmiUtil.getNamespaceSuffix(version) + ">\n");
                ScmiUtil.writeProjectXml(writer, filesRequest.getProject());
                writer.write("<files>\n");

                IDisposableIterator<? extends ScmiFile> fileIterator = _fileRequestHandler.createFileIterator();
                try {
                    // The core may wrap the iterator; reassigning the variable makes the finally
                    // dispose the outer one, and if the hook throws, the original is still
                    // disposed.
                    fileIterator = getCore().hookFileIterator(fileIterator, _fileRequestHandler);
                    while (fileIterator.hasNext()) {
                        // Checked per file because an arbitrary iterator need not check for
                        // interruption itself.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Processing was interrupted.");
                        }
                        ScmiFile file = fileIterator.next();

                        for (ICustomFieldHandler handler : _customFieldHandlers) {
                            // Each custom field handler may change the file's custom fields before
                            // its XML is written.
                            handler.modifyCustomFields(null, file);
                        }
                        logger.debug(file.getAction() + " " + file.getPath());
                        // The MD5 flag comes from the project configuration; computing it reads
                        // the file through its download handler (see createMd5).
                        ScmiUtil.writeFileXml(writer, this, version, serverName, file, _configuration.isIncludeMd5());
                    }
                } finally {
                    ScmiUtil.safeDispose(fileIterator);
                }

                writer.write("</files>\n");
                // The checkpoint is only written here, not saved; saving waits for
                // handleFileRetrievalCompleteNotification.
                writer.write("<filesCheckpoint>" + _fileRequestHandler.getCheckpoint() + "</filesCheckpoint>\n");
                writer.write("</" + ScmiUtil.getNamespacePrefix(version, ":") + "files-response>\n");
            }
        } finally {
            // Clears the busy flag but keeps FILES_REQUEST as the status for the next transition
            // check.
            endRequest();
        }
    }

    private void disposeFilesRequestHandler() {
        ScmiUtil.safeDispose(_fileRequestHandler);
        // Nulled so a later notification or dispose does not reuse a disposed handler.
        _fileRequestHandler = null;
    }

    /**
     * {@inheritDoc}
     */
    public void handleDeleteNotification(Writer writer, DeleteNotification deleteNotification) throws IOException,
            ScmiException {
        startRequest(ProjectHandlerStatus.DELETE_NOTIFICATION);
        try {
            synchronized (_requestLock) {
                DeleteResponse deleteResponse = new DeleteResponse();
                deleteResponse.setVersion(deleteNotification.getVersion());
                deleteResponse.setProject(deleteNotification.getProject());
                // State is removed before the response is marshalled; if deletion throws, no
                // response is written.
                deleteProject();
                ScmiUtil.marshal(writer, deleteResponse);
            }
        } finally {
            endRequest();
        }

    }

    /**
     * Removes all project specific state information. In the default implementation this will
     * delete the project state directory.
     */
    protected void deleteProject() {
        // Subclasses that override this can call super to keep the directory removal.
        deleteStateInformation();
    }


    private void deleteStateInformation() {
        try {
            if (hasStateDirectory()) {
                // Deletes the project directory recursively; File.delete on the parent only
                // succeeds when it is empty, so a working directory that still holds other
                // projects' directories is kept.
                FileUtils.deleteDirectory(getProjectStateDirectory());
                // This should also delete the parent dir if it is empty
                getProjectStateDirectory().getParentFile().delete();
            }
        } catch (IOException e) {
            // Failure is logged, not thrown, so delete notifications and dispose still complete.
            logger.warn("Could not delete state directory.", e);
        }
    }

    /**
     * Creates a file request handler. Implement this method to provide a project
     * specific request handler.
     *
     * @return a suitable file handler.
     */
    protected abstract IFilesRequestHandler createFilesRequestHandler() throws ScmiException;

    /**
     * {@inheritDoc}
     */
    public boolean handleHistoryRequest(Writer writer, HistoryRequest historyRequest) throws IOException, ScmiException {
        startRequest(ProjectHandlerStatus.HISTORY_REQUEST);
        try {
            synchronized (_requestLock) {
                // Set inside the lock here, so dispose later acts on this request's cycle.
                _updateCycle = historyRequest.getUpdateCycle();

                IHistoryRequestHandler historyRequestHandler = createHistoryRequestHandler();
                try {
                    // The history handler gets both the files checkpoint and the history
                    // checkpoint.
                    historyRequestHandler.init(this, historyRequest.getLastFilesCheckpoint(), historyRequest.getLastHistoryCheckpoint());

                    int version = historyRequest.getVersion();

                    writer.write("<" + ScmiUtil.getNamespacePrefix(version, ":") + "history-response version=\"" + version + "\"" + ScmiUtil.getNamespaceSuffix(version) + ">\n");
                    ScmiUtil.writeProjectXml(writer, historyRequest.getProject());
                    writer.write("<changeSets>\n");
                    // Read from the core's configuration, not the project's; any value starting
                    // with "true" in any case, for example "TRUE", disables history, and then no
                    // iterator is created and changeSets stays empty.
                    boolean disableHistory = _core.getConfiguration().getProperty("scmi.historyDisabled", "false").toLowerCase().startsWith("true");
                    if (disableHistory) {
                        logger.info("Sending blank history request because scmi.historyDisabled was set to 'true'");
                    }
                    else {
                        IDisposableIterator<? extends IScmiChangeSet> iterator = historyRequestHandler.createChangeSetIterator();
                        try {
                            // As for files, the hook may wrap the iterator and the wrapper is what
                            // gets disposed.
                            iterator = getCore().hookChangeSetIterator(iterator, historyRequestHandler);
                            while (iterator.hasNext()) {
                                IScmiChangeSet changeSet = iterator.next();
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Changeset: " + changeSet.getAuthor() + ":" + changeSet.getId() + ":" + changeSet.getDate());
                                }

                                for (ICustomFieldHandler handler : _customFieldHandlers) {
                                    handler.modifyCustomFields(null, changeSet);
                                }

                                // A new bridge per change set sends the XML to the response writer
                                // and, within the limit, to the debug log.
                                Writer logOutputWriter = new Log4jBridgeWriter(logger, Level.DEBUG, CHANGE_SET_XML_LOG_LIMIT, writer);
                                try {
                                    ScmiUtil.writeChangeSetXml(logOutputWriter, this, _customFieldHandlers, version, changeSet);
                                }
                                finally {
                                    // Closed after every change set, even when writing it throws.
                                    ScmiUtil.safeClose(logOutputWriter);
                                }
                            }
                        } finally {
                            ScmiUtil.safeDispose(iterator);
                        }
                    }
                    writer.write("</changeSets>\n");
                    writer.write("<complete>" + historyRequestHandler.isComplete() + "</complete>\n");
                    // Picks the checkpoint: with history disabled the last one is echoed back, for
                    // example "42" stays "42", or "" if there was none. Otherwise a null from the
                    // handler becomes "any".
                    String checkpoint = historyRequestHandler.getCheckpoint();
                    if (disableHistory) {
                        if (historyRequest.getLastHistoryCheckpoint() != null) {
                            checkpoint = historyRequest.getLastHistoryCheckpoint();
                        }
                        else {
                            checkpoint = "";
                        }
                    }
                    if (checkpoint == null) {
                        checkpoint = "any";
                    }
                    // Escaped because the checkpoint text may contain XML special characters.
                    writer.write("<historyCheckpoint>" + ScmiUtil.escapeXml(checkpoint) + "</historyCheckpoint>\n");
                    writer.write("</" + ScmiUtil.getNamespacePrefix(version, ":") + "history-response>\n");

                    // Tells the caller whether the history is fully delivered.
                    return historyRequestHandler.isComplete();
                }
                finally {
                    // Disposed in finally, so a failed history request still releases its handler.
                    historyRequestHandler.dispose();
                }

            }
        } finally {
            endRequest();
        }
    }

    /**
     * Override this method if the default {@link NoHistoryRequestHandler} handler does
     * not fit your needs (e.g. for SCM systems that support history requests).
     *
     * @return a suitable history handler.
     * @throws ScmiException
     */
    protected IHistoryRequestHandler createHistoryRequestHandler()
            throws ScmiException {
        // Default handler for SCM systems without history support.
        return new NoHistoryRequestHandler();
    }

    /**
     * {@inheritDoc}
     */
    public void handleFileRetrievalCompleteNotification(Writer writer,
                                                        FileRetrievalCompleteNotification requestElement) throws ScmiException,
            IOException {
        startRequest(ProjectHandlerStatus.FILE_RETRIEVAL_COMPLETE_NOTIFICATION);
        try {
            synchronized (_requestLock) {
                FileRetrievalCompleteResponse response = new FileRetrievalCompleteResponse();
                response.setVersion(requestElement.getVersion());
                response.setProject(requestElement.getProject());
                // Null when no files request is pending, for example a second notification after
                // the handler was already disposed; then no checkpoint is saved.
                if (_fileRequestHandler != null) {
                    // The files checkpoint is persisted only now, once retrieval completion is
                    // notified, not when the files response was written.
                    _fileRequestHandler.saveCheckpoint();
                }
                // The subclass hook runs after the checkpoint is saved and before the handler is
                // released.
                onFileRetrievalCompleteNotification();
                disposeFilesRequestHandler();
                ScmiUtil.marshal(writer, response);
            }
        } finally {
            endRequest();
        }
    }

    /**
     * May be overwritten by subclasses to handle file retrieval complete notifications.
     */
    protected void onFileRetrievalCompleteNotification() {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void handleFile(OutputStream outputStream, Map<String, String> parameterMap) throws Exception {
        String handlerId = parameterMap.get(AbstractDownloadHandler.PARAM_HANDLER);
        // getDownloadHandler throws for an id that is not registered.
        IDownloadHandler downloadHandler = getDownloadHandler(handlerId);
        if (downloadHandler == null) {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "No download handler registered with id '" + handlerId + "'.");
        }
        // The input stream is closed here; the output stream is left open for the caller.
        InputStream inputStream = downloadHandler.createFileInputStream(parameterMap);
        try {
            ScmiUtil.copy(inputStream, outputStream);
        }
        finally {
            ScmiUtil.safeClose(inputStream);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void init(IScmiCore core, IProjectConfiguration configuration, Project project, String projectUid) throws Exception {
        // Fields are assigned together under _requestLock, which the request bodies also hold.
        synchronized (_requestLock) {
            _core = core;
            _configuration = configuration;
            _projectUid = projectUid;
            _project = project;
            _customFieldHandlers = _core.createCustomFieldHandlers(configuration);
            // Download handlers are created for this project handler, so getDownloadHandler can
            // find them by id.
            _downloadHandlers = _core.createDownloadHandlers(this);
        }
        logger.info(">>> Project handler for " + getProjectUid() + " initialized.");
    }

    public IScmiCore getCore() {
        return _core;
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        try {
            // Dispose goes through startRequest, so disposing while a request runs, or from a
            // status that may not move to DISPOSE, throws, is logged below and releases nothing.
            startRequest(ProjectHandlerStatus.DISPOSE);
            try {
                synchronized (_requestLock) {
                    if (_customFieldHandlers != null) {
                        for (ICustomFieldHandler handler : _customFieldHandlers) {
                            ScmiUtil.safeDispose(handler);
                        }
                        _customFieldHandlers = null;
                    }
                    if (_downloadHandlers != null) {
                        for (IDownloadHandler handler : _downloadHandlers.values()) {
                            ScmiUtil.safeDispose(handler);
                        }
                        _downloadHandlers = null;
                    }
                    disposeFilesRequestHandler();
                    // A null cycle, with no request seen, keeps the state directory.
                    if (_updateCycle == UpdateCycle.ONCE) {
                        deleteStateInformation();
                    }
                    if (_projectTempDirectory != null) {
                        try {
                            FileUtils.deleteDirectory(_projectTempDirectory);
                            // Reset only after deletion succeeds; on failure the field still names
                            // the directory for the warning.
                            _projectTempDirectory = null;
                        } catch (IOException e) {
                            logger.warn("Failed to delete temp directory: " + _projectTempDirectory, e);
                        }
                    }
                }
            } finally {
                endRequest();
            }
        } catch (ScmiException e) {
            logger.error("Failed to dispose object.", e);
        }

        logger.info(">>> Project handler for " + getProjectUid() + " disposed.");
    }

    public String getProjectUid() {
        return _projectUid;
    }

    public IProjectConfiguration getProjectConfiguration() {
        return _configuration;
    }

    /**
     * Returns the {@link IDownloadHandler} for the provided handler id. If no handler matching the provided id exists,
     * a {@link ScmiException} will be thrown.
     *
     * @param handlerId the id of the handler
     * @return the download handler registered with the given id
     * @throws ScmiException if the provided handler is not available
     */
    public IDownloadHandler getDownloadHandler(String handlerId) {
        // Before init and after dispose the map is null, so this call then fails with
        // NullPointerException.
        if (!_downloadHandlers.containsKey(handlerId)) {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "No file handler with id '" + handlerId + "' registered.");
        }
        return _downloadHandlers.get(handlerId);
    }

    /**
     * Creates an md5 string for the provided file.
     *
     * @param file the file
     * @return the md5 string
     * @throws Exception
     */
    public String createMd5(ScmiFile file) throws Exception {
        // Reads the content through the file's download handler and hands the stream to ScmiUtil
        // for the digest.
        return ScmiUtil.createMd5(getDownloadHandler(file.getDownloadHandlerId()).createFileInputStream(file));
    }


    void startRequest(ProjectHandlerStatus newRequestStatus) throws ScmiException {
        synchronized (_statusLock) {
            if (_busy) {
                throw new ScmiException(ErrorType.INTERNAL_ERROR,
                        "Project handler is busy in status " + _requestStatus);
            }

            // Before init there is no configuration and no transition is checked. parseBoolean
            // treats only "true" in any case as true, so a value like "yes" turns enforcement off.
            boolean enforceTransitions = _configuration != null && Boolean.parseBoolean(_configuration.getProperty("scmi.enforceTransitions", "true"));
            if (enforceTransitions
                    && !StatusTransitions.isValidTransition(_requestStatus, newRequestStatus)) {
                throw new ScmiException(ErrorType.INTERNAL_ERROR,
                        "Transition from " + _requestStatus + " to " + newRequestStatus
                                + " not allowed.");
            }
            // Status and busy flag change together under the lock, so no other request sees a
            // half-updated state.
            _requestStatus = newRequestStatus;
            _busy = true;
        }
    }

    /**
     * No busy or transition check; subclasses use it to force a status.
     */
    protected void setRequestStatus(ProjectHandlerStatus requestStatus) {
        synchronized (_statusLock) {
            _requestStatus = requestStatus;
        }
    }

    private void endRequest() {
        synchronized (_statusLock) {
            logger.info("Finalizing request " + _requestStatus);
            // The status is left as is, so it becomes the starting point of the next transition
            // check.
            _busy = false;
        }
    }

    public boolean hasStateDirectory() {
        // Any non-null working directory counts, whether or not it exists on disk.
        return getProjectConfiguration().getWorkingDirectory() != null;
    }

    /**
     * Calling this method if {@link #hasStateDirectory()} does not
     * return true will cause an {@link IllegalStateException} to be thrown.
     *
     * {@inheritDoc}
     */
    public final File getProjectStateDirectory() {
        if (getProjectConfiguration().getWorkingDirectory() == null) {
            throw new IllegalStateException("No working directory has been configured.");
        }
        return createProjectStateDirectory();
    }

    /**
     * Creates the project specific state directory. Override this
     * method to use a different state directory structure.
     *
     * @return a directory that should be used to store project specific state data.
     */
    protected File createProjectStateDirectory() {
        // Example: working directory "/data/state" and uid "p1" give "/data/state/p1".
        return new File(getProjectConfiguration().getWorkingDirectory(),
                getProjectUid());
    }

    /**
     * {@inheritDoc}
     */
    public File getProjectTempDirectory() {
        // Created lazily on first use and cached until dispose deletes it; the result of mkdirs is
        // not checked.
        if (_projectTempDirectory == null) {
            _projectTempDirectory = createProjectTempDir();
            _projectTempDirectory.mkdirs();
        }
        return _projectTempDirectory;
    }

    /**
     * Creates the project specific temp directory. The directory will be deleted upon disposal (if it exists). Override
     * this method to use a different temp directory structure.
     *
     * @return a temp directory that should be used to store temporary data. Can be deleted automatically.
     */
    protected File createProjectTempDir() {
        try {
            // The directory name is ScmiUtil's MD5 string of the uid's UTF-8 bytes, so the same
            // uid always maps to the same temp directory.
            return new File(getProjectConfiguration().getTempDirectory(), ScmiUtil.createMd5(
                    new ByteArrayInputStream(getProjectUid().getBytes("UTF-8"))));
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, and the checked exceptions are rethrown unchecked
            // so callers need no handling.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Project getProject() {
        return _project;
    }

    public String convertNameToUnix(String name) {
        // Converts only on platforms whose separator is a backslash; elsewhere the name is
        // returned unchanged.
        if (File.separatorChar == '\\') {
            return ScmiUtil.convertPathToUnix(name);
        }
        return name;
    }

    /**
     * @return whether the connector reports file metadata; connectors that cannot override this with false
     */
    public boolean isFilemetadataRequestSupport() {
        // Defaults to true.
        return true;
    }
}
