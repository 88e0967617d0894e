/*
 * Base for a handler that sits in an iterator chain. It keeps the core, configuration, project
 * handler and request handler given to init, plus a source iterator that is set separately, and
 * disposing the handler disposes that source. Subclasses supply the iteration itself through
 * AbstractInterruptibleIterator.
 */
package net.ralrolin.scmi.plugin;

import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.util.ScmiUtil;

public abstract class AbstractChainedIteratorHandler<T> extends
    AbstractInterruptibleIterator<T> implements IChainedIteratorHandler<T> {

  private IScmiCore _core;
  private IConfiguration _configuration;
  private IDisposableIterator<? extends T> _iterator;
  private IProjectHandler _projectHandler;
  private Object _requestHandler;

  public final void setSourceIterator(IDisposableIterator<? extends T> iterator) {
    _iterator = iterator;
  }

  /**
   * core and configuration are required and fail fast with NullPointerException; projectHandler
   * and requestHandler may be null.
   */
  public void init(IScmiCore core, IProjectHandler projectHandler, Object requestHandler, IConfiguration configuration) {
    if(core == null) throw new NullPointerException();
    if(configuration == null) throw new NullPointerException();
    
    _core = core;
    _projectHandler = projectHandler;
    _configuration = configuration;
    _requestHandler = requestHandler;
  }

  public final IScmiCore getCore() {
    return _core;
  }

  public final IConfiguration getConfiguration() {
    return _configuration;
  }

  public final Object getRequestHandler() {
    return _requestHandler;
  }

  public final IDisposableIterator<? extends T> getSourceIterator() {
    return _iterator;
  }

 /**
  * Clearing the field after disposal means getSourceIterator returns null from then on.
  */
 public void dispose() {
   ScmiUtil.safeDispose(_iterator);
   _iterator = null;
 }

 public final IProjectHandler getProjectHandler() {
   return _projectHandler;
 }
}
