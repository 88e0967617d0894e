/*
 * Base for plugins. init validates and stores the plugin metadata and the core, then asks the
 * subclass to register its extensions with the registry, which is not kept afterwards.
 * Configuration and property names are derived from the stored core and plugin id.
 */
package net.ralrolin.scmi.plugin;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.IScmiExtensionRegistry;

public abstract class AbstractScmiPlugin implements IScmiPlugin {

  private PluginMetaData _pluginMetaData;
  private IScmiCore _core;

  public final IScmiCore getCore() {
    return _core;
  }

  public final String getPluginId() {
    return _pluginMetaData.getId();
  }

  public void init(PluginMetaData pluginMetaData, IScmiCore core, IScmiExtensionRegistry registry) throws Exception {
    if(pluginMetaData == null) throw new NullPointerException();
    if(core == null) throw new NullPointerException();
    if(registry == null) throw new NullPointerException();

    _pluginMetaData = pluginMetaData;
    _core = core;

    // Runs after both fields are set, so registerExtension can already use getCore, getPluginId
    // and getPropertyName.
    registerExtension(registry);
  }

  protected abstract void registerExtension(IScmiExtensionRegistry registry);

  public void dispose() {
    // nothing to do here
  }

  /**
   * Prefixes the name with the plugin id and a dot: id "sample" and "timeout" give
   * "sample.timeout". Before init this throws NullPointerException, because no metadata is stored
   * yet.
   */
  public final String getPropertyName(String pluginPropertyName) {
    return getPluginId() + "." + pluginPropertyName;
  }

  public PluginMetaData getPluginMetaData() {
    return _pluginMetaData;
  }

  public IConfiguration getConfiguration() {
    return _core.getConfiguration();
  }


}
