/*
 * Registers the archive-aware download handler and the file iterator that expands zip and tar
 * archives, so entries found inside archives can later be downloaded.
 */
package net.ralrolin.scmi.plugin.zipcrawl;

import net.ralrolin.scmi.IScmiExtensionRegistry;
import net.ralrolin.scmi.plugin.AbstractScmiPlugin;

public class ZipCrawlPlugin extends AbstractScmiPlugin
{
    public static final String ID = "net.ralrolin.scmi.plugin.zipcrawl";

    protected void registerExtension(IScmiExtensionRegistry reg)
    {
        reg.registerDownloadHandler(ZipCrawlDownloadHandler.class);
        reg.registerFileIterator(ZipCrawlFileIterator.class);
    }
}
