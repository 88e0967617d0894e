package net.ralrolin.scmi.svn;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import net.ralrolin.scmi.DisposableBufferedIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;

/**
 * An event handler which caches the events to a temporary file on disk, so that the file meta data of the events does not
 * have to be kept in memory.
 * 
 */
public class SvnEventCache implements ISVNEventHandler {
    private static Logger LOG = Logger.getLogger(SvnEventCache.class);

    private final File _cacheFile;
    private final Configuration _conf;
    private final LocalFileSystem _fs;
    private SequenceFile.Writer _writer;
    private int _workingCopyPathLength;
    private long _revision;

    /**
     * Create a new SvnEventCache located at tempDir.
     * 
     * @param tempDir
     *            The location to create the file-based cache
     * @param revision
     *            The revision to cache events for
     * @param workingCopyPathLength
     *            The length of the path to strip out of each SVNEvent when populating the cache (SVNEvent gives us the full path, and this base will be stripped
     *            out)
     * @throws IOException
     */
    public SvnEventCache(File tempDir, long revision, int workingCopyPathLength) throws IOException {
        // The cache file is named "svn-event-cache-<random>.tmp" inside tempDir, which is created
        // if missing.
        tempDir.mkdirs();
        _cacheFile = File.createTempFile("svn-event-cache-", ".tmp", tempDir);
        _revision = revision;
        _workingCopyPathLength = workingCopyPathLength;
        try {
            _conf = new Configuration();

            // LocalFileSystem writes a ".<name>.crc" checksum file next to the cache, which
            // dispose also removes.
            _fs = new LocalFileSystem();
            // The configuration is set on the raw and wrapping file systems before initialize.
            _fs.getRawFileSystem().setConf(_conf);
            _fs.setConf(_conf);
            _fs.initialize(URI.create("file:///"), _conf);

            Path path = new Path(_cacheFile.getAbsolutePath());


            // Each record is one SvnFile key with an empty NullWritable value. Block compression
            // groups records together.
            _writer = SequenceFile.createWriter(_fs, _conf, path, SvnFile.class, NullWritable.class, SequenceFile.CompressionType.BLOCK);
        } catch (IOException e) {
            // An IOException from createTempFile propagates as is; one from the Hadoop setup
            // becomes unchecked.
            throw new RuntimeException("IOException while creating event cache file", e);
        }
    }

    /**
     * Stores the SVNEvent as a record in the cache writer
     */
    public void handleEvent(SVNEvent event, double progress) throws SVNException {
        try {
            SvnFile file = SvnUtil.convertSvnEventToScmiFile(event, _revision);
            // An event whose conversion yields null is not stored.
            if (file != null) {
                _writer.append(file, NullWritable.get());
            }
        } catch (IOException e) {
            // Unchecked, because handleEvent may only throw SVNException.
            throw new RuntimeException("Could not write event to file cache", e);
        }
    }

    /**
     * Never throws, so an operation cannot be cancelled through this handler.
     */
    public void checkCancelled() throws SVNCancelException {
        // cancellation is not supported
    }

    public IDisposableIterator<SvnFile> closeAndGetEventIterator() throws IOException {
        LOG.debug("closing event cache.");

        // first, close()
        ScmiUtil.safeClose(_writer);

        // and then open a reader on our cache and return a CacheIterator
        SequenceFile.Reader reader = new SequenceFile.Reader(_fs, new Path(_cacheFile.getAbsolutePath()), _conf);
        // The caller must dispose the iterator, or the cache file and its checksum file stay on
        // disk.
        return new CacheIterator(reader, _cacheFile);
    }

    /**
     * Closes the cache and removes its file, for a crawl that reads none of its events.
     */
    public void discard() {
        ScmiUtil.safeClose(_writer);
        // Reuses dispose only to delete the files; no reader was opened.
        new CacheIterator(null, _cacheFile).dispose();
    }


    /**
     * An {@link IDisposableIterator} that iterates over an SVN event cache file on disk, returning a set of {@link SvnFile} representing changed files
     * in a given SVN repository at a given revision. {@link #dispose} closes the reader and removes the cache file.
     */
    private class CacheIterator extends DisposableBufferedIterator<SvnFile> {
        private File _cacheFile;
        private SequenceFile.Reader _cacheReader;

        public CacheIterator(SequenceFile.Reader cacheReader, File cacheFile) {
            _cacheFile = cacheFile;
            _cacheReader = cacheReader;
        }

        @Override
        protected SvnFile determineNext() throws ScmiException {
            // A fresh SvnFile per record keeps returned objects from being overwritten by the next
            // read.
            SvnFile file = new SvnFile();
            try {
                // A false result means the end of the cache, signalled by returning null. Stored
                // paths are absolute and are cut by the same length as in filterEvents.
                if (!_cacheReader.next(file)) {
                    // at end of cache
                    return null;
                } else {
                    // fix the absolute paths
                    file.setPath(file.getPath().substring(_workingCopyPathLength));
                    return file;
                }
            } catch (IOException e) {
                throw new ScmiException(ErrorType.INTERNAL_ERROR, "Could not read SVN Event from event cache: " + e.getMessage(), e);
            }
        }

        @Override
        public void dispose() {
            LOG.info("cleaning up event cache at: " + _cacheFile.getAbsolutePath());
            ScmiUtil.safeClose(_cacheReader);
            _cacheFile.delete();
            // Hadoop's checksum naming: "svn-event-cache-1.tmp" has ".svn-event-cache-1.tmp.crc".
            File crcFile = new File(_cacheFile.getParentFile(), "." + _cacheFile.getName() + ".crc");
            if (crcFile.exists()) {
                crcFile.delete();
            }
        }
    }
}
