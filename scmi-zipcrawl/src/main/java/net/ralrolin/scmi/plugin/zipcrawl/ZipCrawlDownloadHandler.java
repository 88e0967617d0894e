package net.ralrolin.scmi.plugin.zipcrawl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.downloadrequest.AbstractDownloadHandler;
import net.ralrolin.scmi.filesrequest.FilesystemFileProvider;
import net.ralrolin.scmi.filesrequest.IFileProvider;
import net.ralrolin.scmi.filesrequest.ZipFileProvider;
import net.ralrolin.scmi.util.ScmiUtil;

/**
 * Download handler for files that are inside a ZIP or TAR archive.
 *
 * The file's URL parameters hold the location of the cached archive (a zip
 * file or an expanded tar directory), the path of the file within it and the
 * provider type used to read it. One provider is kept open per archive until
 * the handler is disposed.
 */
public class ZipCrawlDownloadHandler extends AbstractDownloadHandler
{
    public static final String ID = "zip";

    public static final String PROP_ZIP_FILE = "zipArchive";
    public static final String PROP_FILE_IN_ZIP = "zipFile";
    public static final String PROP_PROVIDER = "provider";

    private Map<String, IFileProvider> _providers;

    public ZipCrawlDownloadHandler()
    {
        _providers = new HashMap<String, IFileProvider>();
    }

    public InputStream createFileInputStream(Map<String, String> urlParams) throws Exception
    {
        String zipFile = urlParams.get(PROP_ZIP_FILE);
        // valueOf throws NullPointerException if the parameter is missing and
        // IllegalArgumentException for an unknown name.
        ProviderType providerType = ProviderType.valueOf(urlParams.get(PROP_PROVIDER));
        IFileProvider provider = openZipFile(zipFile, providerType);
        return provider.getInputStream(urlParams.get(PROP_FILE_IN_ZIP), null);
    }

    private IFileProvider openZipFile(String zipFilename, ProviderType providerType) throws FileNotFoundException
    {
        // Providers are cached per archive path, so the provider type of the first request for a
        // path is used for all later ones.
        if (_providers.containsKey(zipFilename))
            return _providers.get(zipFilename);

        IFileProvider provider = null;

        // Any type other than ZIP opens the path as an expanded directory.
        if (providerType == ProviderType.ZIP)
        {
            provider = new ZipFileProvider(new File(zipFilename));
        }
        else
        {
            provider = new FilesystemFileProvider(getProjectHandler().getProjectConfiguration(), new File(zipFilename));
        }

        _providers.put(zipFilename, provider);
        return provider;
    }

    public String getId()
    {
        return ID;
    }

    /**
     * Writes exactly the three parameters createFileInputStream reads back, and routes the file to
     * this handler by ID.
     */
    public static void addUrlParameters(ScmiFile file, ProviderType provider, String zipLocation, String fileInZip)
    {
        file.getUrlParameters().put(PROP_ZIP_FILE, zipLocation);
        file.getUrlParameters().put(PROP_FILE_IN_ZIP, fileInZip);
        file.getUrlParameters().put(PROP_PROVIDER, provider.name());
        file.setDownloadHandlerId(ID);
    }

    /**
     * Disposes every cached provider, then empties the cache so none is handed out afterwards.
     */
    public void dispose()
    {
        for (IFileProvider provider : _providers.values())
        {
            ScmiUtil.safeDispose(provider);
        }

        _providers.clear();
        super.dispose();
    }
}
