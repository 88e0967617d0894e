/*
 * Disposable plugin contract: init gives it metadata, the core and an extension registry, after
 * which it reports its id, core, metadata and plugin-prefixed property names.
 */
package net.ralrolin.scmi.plugin;

import net.ralrolin.scmi.IDisposable;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.IScmiExtensionRegistry;

public interface IScmiPlugin extends IDisposable {

  void init(PluginMetaData pluginMetaData, IScmiCore core, IScmiExtensionRegistry registry) throws Exception;

  String getPluginId();

  IScmiCore getCore();

  public String getPropertyName(String pluginPropertyName);

  public PluginMetaData getPluginMetaData();

}
