/*
 * Finds every resource named scmi-plugin.properties that this class's class loader can see and
 * returns their URLs, one per plug-in descriptor, or an empty list if there are none.
 */
package net.ralrolin.scmi.internal;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class DefaultPluginLoader implements IPluginLoader {

    @Override
    public List<URL> findPlugins() throws IOException {
        Enumeration<URL> resources = getClass().getClassLoader().getResources("scmi-plugin.properties");
        List<URL> plugins = new ArrayList<URL>();
        while(resources.hasMoreElements()) {
            plugins.add(resources.nextElement());
        }
        return plugins;
    }

}
