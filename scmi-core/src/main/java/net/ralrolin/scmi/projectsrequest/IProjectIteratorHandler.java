/*
 * Disposable iterator over one server's project definitions, initialised with the core, server uid
 * and previous checkpoint, which reports both the checkpoint it started from and the new one it
 * produced.
 */
package net.ralrolin.scmi.projectsrequest;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.protocol.ProjectDefinition;

public interface IProjectIteratorHandler<T extends ProjectDefinition> extends IDisposableIterator<T> {

  void init(IScmiCore core, String serverUid, String lastProjectsCheckpoint) throws Exception;

  IScmiCore getCore();

  IConfiguration getConfiguration();

  String getLastProjectsCheckpoint();

  String getProjectsCheckpoint();

  String getServerUid();
}
