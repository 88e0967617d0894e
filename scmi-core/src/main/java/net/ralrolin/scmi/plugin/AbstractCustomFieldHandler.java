/*
 * Base for custom field handlers that keeps the core and configuration from init, rejecting null
 * for either with NullPointerException. It has nothing to release on dispose, and subclasses
 * supply modifyCustomFields.
 */
package net.ralrolin.scmi.plugin;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IScmiCore;

public abstract class AbstractCustomFieldHandler implements ICustomFieldHandler {

  private IScmiCore _core;
  private IConfiguration _configuration;

  public void init(IScmiCore core, IConfiguration configuration) {
    if(core == null) throw new NullPointerException();
    if(configuration == null) throw new NullPointerException();
    _core = core;
    _configuration = configuration;
  }

  public IScmiCore getCore() {
    return _core;
  }

  public IConfiguration getConfiguration() {
    return _configuration;
  }

  public void dispose() {
    // nothing to do here
  }
  
}
