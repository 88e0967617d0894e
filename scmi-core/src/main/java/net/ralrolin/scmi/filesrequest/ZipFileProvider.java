/*
 * Presents one zip-format archive as a flat, read-only file source. The constructor opens the
 * archive with UTF-8 entry names and keeps it open until dispose closes it. listDirectories is
 * always empty, and listFiles ignores its parent and returns every non-directory entry under its
 * full entry name. getInputStream finds an entry by that same name and ignores the revision.
 * canHandle lets callers test a file name's extension before choosing this provider.
 */
package net.ralrolin.scmi.filesrequest;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipException;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public final class ZipFileProvider implements IFileProvider
{
    private static final Logger logger = Logger.getLogger(ZipFileProvider.class);
    /**
     * Lower-case extensions compared against a lower-cased name in canHandle.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = new HashSet<String>(Arrays.asList(".jar", ".zip", ".war", ".ear"));
    private ZipFile _zipFile;
    private String _zipFileName;

    public ZipFileProvider(File zipFile) throws FileNotFoundException
    {
        try
        {
            _zipFileName = zipFile.getPath();
            logger.info("Opening zip file " + _zipFileName);
            // Entry names are decoded as UTF-8 rather than with the platform default.
            _zipFile = new ZipFile(zipFile, "UTF-8");
        }
        catch(ZipException e)
        {
            // Both failures are reported as FileNotFoundException with the original as cause,
            // matching the constructor's declared exception.
            FileNotFoundException fileNotFoundException = new FileNotFoundException("Could not open zip file " + zipFile.getPath());
            fileNotFoundException.initCause(e);
            throw fileNotFoundException;
        }
        catch(IOException e)
        {
            FileNotFoundException fileNotFoundException = new FileNotFoundException("Could not open zip file " + zipFile.getPath());
            fileNotFoundException.initCause(e);
            throw fileNotFoundException;
        }
    }

    public List<String> listDirectories(File parent)
    {
        // The archive is listed flat, so there are never any subdirectories.
        return Collections.emptyList();
    }

    public List<ScmiFile> listFiles(File parent)
    {
        List<ScmiFile> files = new ArrayList<ScmiFile>();

        for(Enumeration<? extends ZipEntry> entries = _zipFile.getEntries(); entries.hasMoreElements(); )
        {
            ZipEntry entry = entries.nextElement();
            if(!entry.isDirectory())
            {
                // Entry names are full paths inside the archive, so files in nested folders come
                // back from this single call. getSize can be -1 when the archive does not record a
                // size.
                files.add(new ScmiFile(EventType.ADDED, entry.getName(), ScmiUtil.formatUtc(new Date(entry.getTime())), entry.getSize(), entry.getTime()));
            }
        }
        return files;
    }

    public void dispose()
    {
        if(_zipFile != null)
        {
            logger.info("Closing zip file. " + _zipFileName);
            ScmiUtil.safeClose(new Closeable()
            {
                public void close() throws IOException
                {
                    _zipFile.close();
                }
            });
        }
        // Nulling the field makes a second dispose do nothing.
        _zipFile = null;
    }

    public InputStream getInputStream(String path, String revision) throws IOException
    {
        ZipEntry entry = _zipFile.getEntry(path);
        if(entry == null)
        {
            // A missing entry is reported as FileNotFoundException, the same as a missing file on
            // disk.
            throw new FileNotFoundException(path + ", zipFile=" + _zipFileName);
        }
        return _zipFile.getInputStream(entry);
    }

    public File getCurrentDir()
    {
        // Every entry is addressed by its full name, so the current directory is always the root.
        return new File("/");
    }

    public IFileProvider createNew(File directory)
    {
        // Always throws, because the provider only ever lists a whole archive.
        throw new IllegalStateException("We cannot change the directory in a zip file.");
    }

    /**
     * Case-insensitive suffix test. Example: "Lib.JAR" lower-cases to "lib.jar" and matches
     * ".jar", giving true, while "data.tar.gz" matches none of the four and gives false.
     */
    public static boolean canHandle(String name)
    {
        for(String extension : SUPPORTED_EXTENSIONS)
        {
            if(name.toLowerCase().endsWith(extension))
            {
                return true;
            }
        }
        return false;
    }
}
