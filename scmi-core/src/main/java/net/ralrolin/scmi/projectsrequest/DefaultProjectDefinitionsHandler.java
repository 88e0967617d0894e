/*
 * Answers a projects request by obtaining a project iterator from the core for the requested
 * server and letting the core wrap it. Each project passes through every custom field handler and
 * is collected into a response, together with the handler's new checkpoint and the request's
 * version, which is then written out. A shared set of busy server uids rejects a second concurrent
 * request for the same server. init must run before any request, and dispose releases the custom
 * field handlers.
 */
package net.ralrolin.scmi.projectsrequest;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.plugin.ICustomFieldHandler;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.ProjectDefinition;
import net.ralrolin.scmi.protocol.ProjectsRequest;
import net.ralrolin.scmi.protocol.ProjectsResponse;
import net.ralrolin.scmi.util.ScmiUtil;

public class DefaultProjectDefinitionsHandler implements IProjectDefinitionsHandler {

  /**
   * Guarded by synchronizing on the set itself, because requests can arrive on several threads at
   * once.
   */
  private Set<String> _busyServers;
  private IScmiCore _core;
  private List<ICustomFieldHandler> _customFieldHandlers;

  public DefaultProjectDefinitionsHandler() {
    _busyServers = new HashSet<String>();
  }

  public void init(IScmiCore core) {
    _core = core;
    _customFieldHandlers = _core.createCustomFieldHandlers(core.getConfiguration());
  }

  public void handleProjectsRequest(Writer writer, ProjectsRequest request) throws IOException {
    // marks the server as busy; the finally block below releases it again
    startRequest(request.getServerUid());
    // startRequest sits outside this try. If it throws, the uid belongs to the request already
    // running, so endRequest must not remove it.
    try {

      ProjectsResponse response = new ProjectsResponse();

      IProjectIteratorHandler<? extends ProjectDefinition> handler
          = createProjectIteratorHandler(
          request.getServerUid(),
          request.getLastProjectsCheckpoint());
      // ScmiException is unchecked, since startRequest throws it with no throws clause. It
      // therefore escapes through this IOException-only signature after the outer finally has
      // freed the server.
      if(handler == null) throw new ScmiException(ErrorType.PROJECTS_NOT_SUPPORTED, "No project handler registered for this SCMI.");

      // The variable starts as the unwrapped handler, so if hookProjectIterator throws, the
      // finally block still disposes the handler.
      IDisposableIterator<? extends ProjectDefinition> iterator = handler;
      try {
        iterator = _core.hookProjectIterator(iterator);
        while(iterator.hasNext()) {
          ProjectDefinition projectDefinition = iterator.next();

          for(ICustomFieldHandler customFieldHandler : _customFieldHandlers) {
            // Custom field handlers run in list order and get no request handler; each one sees
            // the changes made by the ones before it.
            customFieldHandler.modifyCustomFields(null, projectDefinition);
          }

          response.getProjectDefinitions().add(projectDefinition);
        }
      } finally {
        ScmiUtil.safeDispose(iterator);
      }

      // The checkpoint is read from the handler rather than the wrapped iterator, and only after
      // iteration, so a value the handler set while iterating is returned.
      response.setProjectsCheckpoint(handler.getProjectsCheckpoint());
      response.setVersion(request.getVersion());
      ScmiUtil.writeProjectsResponse(writer, response);
    } finally {
      endRequest(request.getServerUid());
    }
  }

  /**
   * Overridable hook for where the project iterator comes from. A null return is reported by the
   * caller as PROJECTS_NOT_SUPPORTED.
   */
  protected IProjectIteratorHandler<? extends ProjectDefinition> createProjectIteratorHandler(
      String serverUid,
      String lastProjectsCheckpoint) throws ScmiException {
    return _core.createProjectIteratorHandler(serverUid, lastProjectsCheckpoint);
  }

  private void endRequest(String serverUid) {
    synchronized (_busyServers) {
      _busyServers.remove(serverUid);
    }
  }

  /**
   * Example: while a request for server "s1" runs, a second request for "s1" fails with
   * INTERNAL_ERROR, while one for "s2" proceeds.
   */
  private void startRequest(String serverUid) {
    synchronized (_busyServers) {
      // if this server is already handling a request, throw exception
      if (_busyServers.contains(serverUid)) {
        throw new ScmiException(ErrorType.INTERNAL_ERROR,
            "Server " + serverUid + " is busy retrieving the list of projects already.");
      }
      // remember that this server is now busy, and is to be removed only when this
      // request has been handled.
      _busyServers.add(serverUid);
    }
  }

  public final IConfiguration getConfiguration() {
    return _core.getConfiguration();
  }

  public final IScmiCore getCore() {
    return _core;
  }

  /**
   * Nulls the list after disposing each handler, so a second dispose does nothing.
   */
  public void dispose() {
    if(_customFieldHandlers != null) {
      for(ICustomFieldHandler handler : _customFieldHandlers) {
        ScmiUtil.safeDispose(handler);
      }
      _customFieldHandlers = null;
    }
  }

}
