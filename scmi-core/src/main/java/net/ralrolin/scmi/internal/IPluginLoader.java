/*
 * Finds plug-in descriptor URLs for ScmiCore.start to read as property files.
 */
package net.ralrolin.scmi.internal;

import java.net.URL;
import java.util.List;

public interface IPluginLoader {

    public List<URL> findPlugins() throws Exception;
}
