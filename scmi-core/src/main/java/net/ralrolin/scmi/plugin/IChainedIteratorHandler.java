/*
 * Iterator in a handler chain, set up through init with the core, the project handler, an untyped
 * request handler and the configuration, and exposing each of them back.
 */
package net.ralrolin.scmi.plugin;

import net.ralrolin.scmi.IChainedIterator;
import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.IScmiCore;

public interface IChainedIteratorHandler<T> extends IChainedIterator<T> {

  void init(IScmiCore core, IProjectHandler projectHandler, Object requestHandler, IConfiguration configuration);

  IScmiCore getCore();

  IConfiguration getConfiguration();

  IProjectHandler getProjectHandler();

  Object getRequestHandler();
}
