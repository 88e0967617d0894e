package net.ralrolin.scmi.plugin.filter;

import net.ralrolin.scmi.IScmiExtensionRegistry;
import net.ralrolin.scmi.plugin.AbstractScmiPlugin;

/**
 * Drops the files that the filter settings (filter.properties) exclude from every files-response.
 */
public class FileFilterPlugin extends AbstractScmiPlugin
{
    public static final String ID = "net.ralrolin.scmi.plugin.filter";

    protected void registerExtension(IScmiExtensionRegistry registry)
    {
        // Only the class is registered. Its init receives the configuration in which the prefixed
        // filter keys are looked up.
        registry.registerFileIterator(FileFilterIterator.class);
    }
}
