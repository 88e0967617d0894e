/*
 * Answers a files request for ClearCase by handing out a ClearcaseFileIterator bounded by two
 * checkpoints. The last checkpoint is parsed in init from the checkpoint string, and the current
 * one is fixed when the handler is built. A missing last checkpoint stays null, which makes the
 * iterator return every file. getCheckpoint reports the current checkpoint in the same format that
 * init parses.
 */
package net.ralrolin.scmi.clearcase;

import java.text.ParseException;
import java.util.Date;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.AbstractFilesRequestHandler;
import net.ralrolin.scmi.protocol.ErrorType;

public class ClearcaseFilesRequestHandler extends AbstractFilesRequestHandler {

  private ClearcaseConfig _clearcaseConfig;

  private AbstractCleartool _cleartool;

  private Date _currentCheckpoint ;

  private Date _lastCheckpoint;

  private IProjectHandler _projectHandler;

  /**
   * Constructor
   *
   * @param config
   */
  public ClearcaseFilesRequestHandler(ClearcaseConfig config,
      AbstractCleartool cleartool, IProjectHandler projectHandler) {
    super();
    _clearcaseConfig = config;
    _projectHandler = projectHandler;
    // Fixed once, 1000 ms before construction time, so every iterator from this handler uses the
    // same upper bound.
    _currentCheckpoint = new Date(new Date().getTime() - 1000L);
    _cleartool = cleartool;
  }

  @Override
  public void init(IProjectHandler projectHandler, String serverName,
      String lastFilesCheckpointString) throws ScmiException {
    super.init(projectHandler, serverName, lastFilesCheckpointString);
    if (lastFilesCheckpointString != null) {
      try {
        _lastCheckpoint = Cleartool.getCheckpointDateFormat().parse(lastFilesCheckpointString);
      } catch (ParseException e) {
        throw new ScmiException(ErrorType.INVALID_FILES_CHECKPOINT,
          "Could not parse files checkpoint.", e);
      }
    }
  }

  public IDisposableIterator<? extends ScmiFile> createFileIterator()
    throws ScmiException {
    // The project handler stored by the constructor is passed on, not the one given to init, and
    // the iterator requires a ClearcaseProjectHandler.
    return new ClearcaseFileIterator(_clearcaseConfig, _cleartool, _lastCheckpoint,
        _currentCheckpoint, _projectHandler);
  }

  public String getCheckpoint() {
    return Cleartool.getCheckpointDateFormat().format(_currentCheckpoint);
  }

}
