/*
 * Base for iterators over the project definitions of one server. init stores the core, the server
 * uid and the checkpoint from the previous request, and a subclass records a new checkpoint
 * through setProjectsCheckpoint. DefaultProjectDefinitionsHandler reads that new checkpoint after
 * iteration and returns it in the response.
 */
package net.ralrolin.scmi.projectsrequest;

import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.protocol.ProjectDefinition;

public abstract class AbstractProjectIteratorHandler<T extends ProjectDefinition> extends
    AbstractInterruptibleIterator<T> implements IProjectIteratorHandler<T> {

  private IScmiCore _core;

  private String _lastProjectsCheckpoint;
  private String _projectsCheckpoint;
  private String _serverUid;

  /**
   * core and serverUid are required and fail with NullPointerException; lastProjectsCheckpoint may
   * be null.
   */
  public void init(IScmiCore core, String serverUid, String lastProjectsCheckpoint) throws Exception {
    if(core == null) throw new NullPointerException();
    if(serverUid == null) throw new NullPointerException();

    _core = core;
    _lastProjectsCheckpoint = lastProjectsCheckpoint;
    _serverUid = serverUid;
  }

  /**
   * Delegates to the core, so it throws NullPointerException if called before init.
   */
  public final IConfiguration getConfiguration() {
    return _core.getConfiguration();
  }

  public final IScmiCore getCore() {
    return _core;
  }

  public String getLastProjectsCheckpoint() {
    return _lastProjectsCheckpoint;
  }

  public final void setProjectsCheckpoint(String projectsCheckpoint) {
    _projectsCheckpoint = projectsCheckpoint;
  }

  public final String getProjectsCheckpoint() {
    return _projectsCheckpoint;
  }

  public final String getServerUid() {
    return _serverUid;
  }

}
