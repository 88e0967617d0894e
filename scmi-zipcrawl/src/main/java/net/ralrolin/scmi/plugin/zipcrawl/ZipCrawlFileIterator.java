/*
 * Passes source files through unchanged unless the name marks a zip or tar archive. In that case
 * the archive is copied or expanded into the project temp directory and its entries are yielded in
 * its place. For each archive it builds a nested chain: a FileIterator over the cached copy, then
 * a ZipCrawlFileAnnotationIterator that points the entries back at the archive, then a fresh
 * ZipCrawlFileIterator, so archives inside archives are crawled too. Removed files are passed
 * through without being opened, and at most one fetched item waits in _next.
 */
package net.ralrolin.scmi.plugin.zipcrawl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.NoSuchElementException;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.FileIterator;
import net.ralrolin.scmi.filesrequest.FilesystemFileProvider;
import net.ralrolin.scmi.filesrequest.IFileFilter;
import net.ralrolin.scmi.filesrequest.IFileProvider;
import net.ralrolin.scmi.filesrequest.ZipFileProvider;
import net.ralrolin.scmi.plugin.AbstractChainedIteratorHandler;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

/**
 * File iterator that looks for files inside zip's.
 */
public class ZipCrawlFileIterator extends AbstractChainedIteratorHandler<ScmiFile>
{
    /**
     * Item fetched but not yet returned; null means nothing is buffered.
     */
    private ScmiFile _next;
    /**
     * Nested iterator over the current archive's entries; null when no archive is open.
     */
    private ZipCrawlFileIterator _iterator;
    private IFileFilter _fileFilter;

    /**
     * Temp zip copy, or temp directory holding an expanded tar; set by the copy methods and
     * cleared by disposeZipFile.
     */
    private File _cachedZipFile;
    private ScmiFile _zipFile;
    private ProviderType _providerType;

    /**
     * Repeated calls do not skip items, because gotoNext returns early while _next is filled.
     */
    protected boolean hasNextImpl()
    {
        gotoNext();
        return (_next != null);
    }

    private void gotoNext()
    {
        if (_next != null)
            return;

        // The current archive is drained fully before another source file is pulled, and it is
        // disposed as soon as it runs out.
        if (_iterator != null)
        {
            if (_iterator.hasNext())
            {
                _next = _iterator.next();

                return;
            }
            else
            {
                disposeZipFile();
            }
        }

        if (!getSourceIterator().hasNext())
        {
            return;
        }

        ScmiFile file = getSourceIterator().next();
        try
        {
            // A removed file is not downloaded, so even a removed archive is passed through as a
            // single file.
            IFileProvider provider = file.getAction() == EventType.REMOVED ? null : createProvider(file);

            if (provider == null)
            {
                // A non-archive is returned as is; an archive is never returned itself, only its
                // entries.
                _next = file;
                return;
            }

            FileIterator fileIterator = new FileIterator(_fileFilter, provider, true);
            // Provider type and cache location are captured now, so they must already be set by
            // createProvider.
            ZipCrawlFileAnnotationIterator annotationIterator =
                            new ZipCrawlFileAnnotationIterator(_providerType, _cachedZipFile, _zipFile);
            annotationIterator.setSourceIterator(fileIterator);

            // The nested iterator needs init and the filter before use, like any chained handler.
            _iterator = new ZipCrawlFileIterator();
            _iterator.init(getCore(), getProjectHandler(), getRequestHandler(), getConfiguration());
            _iterator.setFileFilter(_fileFilter);
            _iterator.setSourceIterator(annotationIterator);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to copy zip file '" + file.getPath() + "'. "
                            + e.getMessage(), e);
        }

        // Fetches the first entry of the new archive. If the archive is empty, the nested iterator
        // is disposed and the next source file is tried.
        gotoNext();
    }

    public ScmiFile next() throws ScmiException
    {
        gotoNext();

        if (_next == null)
            throw new NoSuchElementException();

        // Returns the buffered item and clears the buffer, so the next call fetches afresh.
        try
        {
            return _next;
        }
        finally
        {
            _next = null;
        }
    }

    /**
     * Reads the archive through the download handler it came from and copies it whole into a temp
     * ".zip" file.
     */
    private void copyZipFileToTemp(ScmiFile zipFile) throws Exception
    {
        IDownloadHandler handler = getProjectHandler().getDownloadHandler(zipFile.getDownloadHandlerId());
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try
        {
            inputStream = handler.createFileInputStream(zipFile);

            if (inputStream == null)
                throw new ScmiException(ErrorType.INTERNAL_ERROR, "Could not read file " + zipFile.getPath());

            _cachedZipFile = File.createTempFile("ZipCrawlFileIterator", ".zip", getProjectHandler()
                            .getProjectTempDirectory());
            // Set only once the stream is open, so entries are later labelled with this archive's
            // path and revision.
            _zipFile = zipFile;

            outputStream = new FileOutputStream(_cachedZipFile);
            ScmiUtil.copy(inputStream, outputStream);
        }
        finally
        {
            ScmiUtil.safeClose(inputStream);
            ScmiUtil.safeClose(outputStream);
        }
    }


    /**
     * Reads the tar through its download handler and expands it into a fresh temp directory.
     */
    private void copyTarFileToTemp(ScmiFile zipFile) throws Exception
    {
        IDownloadHandler handler = getProjectHandler().getDownloadHandler(zipFile.getDownloadHandlerId());
        InputStream inputStream = null;

        try
        {
            inputStream = handler.createFileInputStream(zipFile);

            if (inputStream == null)
                throw new ScmiException(ErrorType.INTERNAL_ERROR, "Could not read file " + zipFile.getPath());

            // Turn the temp file into a directory to expand into
            _cachedZipFile = File.createTempFile("ZipCrawlFileIterator", ".dir", getProjectHandler()
                            .getProjectTempDirectory());
            // createTempFile reserves a unique name; deleting the file and recreating it as a
            // directory reuses that name for the expansion.
            _cachedZipFile.delete();
            _cachedZipFile.mkdirs();
            _zipFile = zipFile;

            // untar it to the dir
            UntarUtil.untar(zipFile.getName(), inputStream, _cachedZipFile.getPath());
        }
        finally
        {
            ScmiUtil.safeClose(inputStream);
        }
    }

    /**
     * Disposes the whole nested chain and forgets the cached archive, so the next source file
     * starts clean.
     */
    private void disposeZipFile()
    {
        ScmiUtil.safeDispose(_iterator);
        _iterator = null;
        _cachedZipFile = null;
        _zipFile = null;
    }


    public void dispose()
    {
        disposeZipFile();
        super.dispose();
    }

    public void setFileFilter(IFileFilter fileFilter)
    {
        _fileFilter = fileFilter;
    }

    /**
     * Zip is checked before tar, and each branch sets _providerType along with _cachedZipFile. A
     * null result tells gotoNext to pass the file through unchanged.
     */
    private IFileProvider createProvider(ScmiFile file) throws Exception
    {
        IFileProvider provider;

        if (ZipFileProvider.canHandle(file.getName()))
        {
            copyZipFileToTemp(file);

            _providerType = ProviderType.ZIP;
            provider = new ZipFileProvider(_cachedZipFile);
        }
        else if (UntarUtil.canHandle(file.getName()))
        {
            copyTarFileToTemp(file);

            _providerType = ProviderType.FS;
            provider = new FilesystemFileProvider(getConfiguration(), _cachedZipFile);
        }
        else
        {
            // can't handle it, so assume it's not zip or tar.gz
            provider = null;
            _providerType = null;
        }

        return provider;
    }
}
