package net.ralrolin.scmi.plugin.zipcrawl;

import java.io.File;

import net.ralrolin.resourcedefs.customfield.CustomTextField;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.plugin.AbstractChainedIteratorHandler;

/**
 * Adds "ZipCrawlDownloadHandler" symbols to the url parameters for
 * ScmiFiles we get from iterating files inside an input zip file.
 */
public class ZipCrawlFileAnnotationIterator extends AbstractChainedIteratorHandler<ScmiFile>
{
    private ProviderType _providerType;
    private File _cachedZipFile;
    private ScmiFile _zipFile;

    public ZipCrawlFileAnnotationIterator(ProviderType providerType, File cachedZipFile, ScmiFile zipFile)
    {
        _providerType = providerType;
        _cachedZipFile = cachedZipFile;
        _zipFile = zipFile;
    }


    protected boolean hasNextImpl()
    {
        return getSourceIterator().hasNext();
    }

    /**
     * Parameters must be added before setPath, since they need the path inside the archive. For
     * archive "lib/a.zip" and entry "x/b.txt", the handler keeps "x/b.txt" and the entry becomes
     * "lib/a.zip/x/b.txt".
     */
    public ScmiFile next() throws ScmiException
    {
        ScmiFile zipEntry = getSourceIterator().next();

        // Update the entry to reference the zipfile we found it in
        ZipCrawlDownloadHandler.addUrlParameters(zipEntry, _providerType, _cachedZipFile.getPath(), zipEntry.getPath());

        // Combine the archive path & entry path into the entry name.
        zipEntry.setPath(_zipFile.getPath() + "/" + zipEntry.getPath());
        // Entries carry the archive's revision, not one of their own.
        zipEntry.setRevision(_zipFile.getRevision());
        zipEntry.addCustomField(new CustomTextField("archive", _zipFile.getPath()));

        return zipEntry;
    }

}
