/*
 * Prepares the change-set history for ClearCase between a required files checkpoint and an
 * optional history checkpoint. init parses both checkpoint strings, starts the view and builds the
 * change-set iterator at once. It chooses the UCM or the base ClearCase variant by what the view
 * reports. createChangeSetIterator only hands that instance out, so init must run first.
 * getCheckpoint returns the files checkpoint, and isComplete reports every request as complete.
 */
package net.ralrolin.scmi.clearcase;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.historyrequest.AbstractHistoryRequestHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.protocol.ErrorType;

/**
 * The Clearcase history request handler.
 *
 */
public class ClearcaseHistoryRequestHandler extends AbstractHistoryRequestHandler {

  private ClearcaseConfig _clearcaseConfig;

  private Date _lastFilesCheckpoint = null;

  private Date _lastHistoryCheckpoint = null;

  private AbstractCleartool _cleartool;

  private IDisposableIterator<IScmiChangeSet> _changeSetIterator = null;

  private File _tempDir = null;

  /**
   * Constructor
   *
   * @param config
   */
  public ClearcaseHistoryRequestHandler(ClearcaseConfig config, AbstractCleartool cleartool) {
    super();
    _clearcaseConfig = config;
    _cleartool = cleartool;
  }

  @Override
  public void init(IProjectHandler projectHandler,
      String lastFilesCheckpointString, String lastHistoryCheckpointString)
  throws ScmiException {
    super.init(projectHandler, lastFilesCheckpointString, lastHistoryCheckpointString);
    _tempDir = projectHandler.getProjectTempDirectory();
    // A history request fails outright when no files checkpoint is given, whereas the history
    // checkpoint may be null.
    if (lastFilesCheckpointString == null) {
      throw new ScmiException(ErrorType.INVALID_FILES_CHECKPOINT, "History " +
        "request must be called with a valid files checkpoint, but none " +
        "was given.");
    } else {
      try {
        _lastFilesCheckpoint = Cleartool.getCheckpointDateFormat().parse(lastFilesCheckpointString);
      } catch (ParseException e) {
        throw new ScmiException(ErrorType.INVALID_FILES_CHECKPOINT,
          "Could not parse files checkpoint: " + lastFilesCheckpointString, e);
      }
    }
    if (lastHistoryCheckpointString != null) {
      try {
        _lastHistoryCheckpoint = Cleartool.getCheckpointDateFormat().parse(
          lastHistoryCheckpointString);
      } catch (ParseException e) {
        throw new ScmiException(ErrorType.INVALID_HISTORY_CHECKPOINT,
          "Could not parse history checkpoint: " + lastHistoryCheckpointString, e);
      }
    }
    // The view is started before isUcm is queried and before either iterator is built.
    _cleartool.startView(_clearcaseConfig);

    if (_cleartool.isUcm(_clearcaseConfig)) {
        // The last argument is true when the platform path separator is a backslash, as on
        // Windows.
        _changeSetIterator = new ClearcaseUcmHistoryIterator(_clearcaseConfig,
          _lastFilesCheckpoint, _lastHistoryCheckpoint, _cleartool, File.separatorChar == '\\');
    } else {
      _changeSetIterator = new ClearcaseBaseHistoryIterator(_clearcaseConfig,
          _lastFilesCheckpoint, _lastHistoryCheckpoint, _cleartool, _tempDir);
    }
  }

  public IDisposableIterator<IScmiChangeSet> createChangeSetIterator() {
    // Null until init has run; each call returns the same iterator instance.
    return _changeSetIterator;
  }

  public String getCheckpoint() {
    // Formats the files checkpoint given to init, not the history checkpoint.
    return Cleartool.getCheckpointDateFormat().format(_lastFilesCheckpoint);
  }

  public boolean isComplete() {
    return true;
  }
}
