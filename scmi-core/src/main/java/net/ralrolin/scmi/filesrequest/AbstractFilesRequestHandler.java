/*
 * Holds the project handler, server name and last files checkpoint passed to init(), and hands
 * them out through getters that throw IllegalStateException if init() has not run yet. init()
 * rejects a null handler or server name with NullPointerException but accepts a null checkpoint.
 * dispose() and saveCheckpoint() are empty here.
 */
package net.ralrolin.scmi.filesrequest;

import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.Project;

public abstract class AbstractFilesRequestHandler implements IFilesRequestHandler
{
  /**
   * A separate flag is needed because a null checkpoint is a legal value after init(), so the
   * checkpoint field alone cannot show whether init() ran.
   */
  private boolean _isLastFilesCheckpointSet = false;
  private IProjectHandler _projectHandler = null;
  private String _serverName = null;
  private String _lastFilesCheckpoint = null;

  public AbstractFilesRequestHandler()
  {
  }

  public void init(IProjectHandler projectHandler, String serverName, String lastFilesCheckpoint)
    throws ScmiException
  {
    if (projectHandler == null)
      throw new NullPointerException();
    if (serverName == null)
      throw new NullPointerException();
    
    _projectHandler = projectHandler;
    _serverName = serverName;
    _lastFilesCheckpoint = lastFilesCheckpoint;
    _isLastFilesCheckpointSet = true;
  }

  /**
   * {@inheritDoc}
   */
  public String getLastFilesCheckpoint()
  {
    if (!_isLastFilesCheckpointSet)
      throw new IllegalStateException("Method called before init() was called. " +
            "This method must not be called by the constructor.");
    return _lastFilesCheckpoint;
  }
  
  /**
   * {@inheritDoc}
   */
  public IProjectHandler getProjectHandler()
  {
    // A null handler means init() has not run, since init() never stores null here.
    if (_projectHandler == null)
      throw new IllegalStateException("Method called before init() was called. " +
        "This method must not be called by the constructor.");
    
    return _projectHandler;
  }
  
  public Project getProject()
  {
    if (_projectHandler == null)
      throw new IllegalStateException("Method called before init() was called. " +
          "This method must not be called by the constructor.");
    
    // Reads the project from the handler on each call rather than caching it.
    return _projectHandler.getProject();
  }
  
  /**
   * {@inheritDoc}
   */
  public String getServerName()
  {
    // As with the handler, null can only mean init() has not run.
    if (_serverName == null)
      throw new IllegalStateException("Method called before init() was called. " +
        "This method must not be called by the constructor.");
    
    return _serverName;
  }
  
  /**
   * {@inheritDoc}
   */
  public void dispose()
  {
  }
  
  /**
   * {@inheritDoc}
   */
  public void saveCheckpoint() throws ScmiException
  {
  }
}
