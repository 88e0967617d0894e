/*
 * Buffers every change set of a source iterator on disk and replays them through a Hadoop MapFile
 * keyed by each change set's date in milliseconds. The first hasNext or next calls init, which
 * drains the source into a SequenceFile, converts it into a map file under the working directory
 * and opens a reader on it. Later calls read one record at a time into _nextChangeSet, which
 * serves as a one-element lookahead. setSourceIterator must be called before the first read, and
 * dispose closes the reader and deletes both scratch files.
 */
package net.ralrolin.scmi.historyrequest;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.IChainedIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.util.HadoopUtil;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile;

public class ChangeSetSorter extends AbstractInterruptibleIterator<IScmiChangeSet> implements IChainedIterator<IScmiChangeSet> {

    private IDisposableIterator<? extends IScmiChangeSet> _iterator;
    private File _workingDirectory;
    private MapFile.Reader _reader;
    private ScmiArrayChangeSet _nextChangeSet;
    private File _sequenceFile;
    private File _sortedPath;

    /**
     * Both scratch paths have fixed names inside the working directory, so each sorter needs a
     * directory of its own.
     */
    public ChangeSetSorter(File workingDirectory) {
        _workingDirectory = workingDirectory;
        _sequenceFile = new File(_workingDirectory, "event-sorter-seq");
        _sortedPath = new File(_workingDirectory, "event-sorter-sort");
    }

    @Override
    public boolean hasNextImpl() throws ScmiException {
        // init returns at once once the reader exists, so only the first call pays for draining
        // and converting the source.
        init();
        initNextChangeSet();
        return _nextChangeSet != null;
    }

    /**
     * A filled lookahead is kept as it is, so repeated hasNext calls do not skip records.
     */
    private void initNextChangeSet() {
        if (_nextChangeSet != null) {
            return;
        }

        try {
            // A fresh object is used for each record because the Writable is filled in place by
            // the reader. The LongWritable key is thrown away.
            _nextChangeSet = new ScmiArrayChangeSet();
            if (!_reader.next(new LongWritable(), _nextChangeSet)) {
                // At the end of the map file the lookahead is reset to null, which makes hasNext
                // false and next throw.
                _nextChangeSet = null;
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public IScmiChangeSet next() throws ScmiException {
        init();
        initNextChangeSet();
        if (_nextChangeSet == null) {
            throw new NoSuchElementException();
        }
        // The finally block clears the lookahead after the return value is taken, so the following
        // call reads a new record.
        try {
            return _nextChangeSet;
        } finally {
            _nextChangeSet = null;
        }
    }

    // =========================================================================
    // Writes all change sets into a map file keyed by date and opens a reader
    // on it
    // =========================================================================
    private void init() throws ScmiException {
        if (_reader != null) {
            return;
        }
        try {
            Configuration conf = HadoopUtil.getInstance().getConfiguration();
            FileSystem fs = HadoopUtil.getInstance().getFilesystem();
            SequenceFile.Writer seqWriter = SequenceFile.createWriter(fs, conf, new Path(_sequenceFile.getPath()), LongWritable.class,
                    ScmiArrayChangeSet.class);
            try {
                while (_iterator.hasNext()) {
                    ScmiArrayChangeSet changeSet = new ScmiArrayChangeSet(_iterator.next());
                    // The key is the date in milliseconds. For example, a change set whose
                    // getTime() is 5000 is stored under key 5000.
                    seqWriter.append(new LongWritable(changeSet.getDate().getTime()), changeSet);
                }
            } finally {
                // The writer is closed in the finally block so the sequence file is flushed before
                // conversion and the handle is released even if the source throws.
                seqWriter.close();
            }

            // Convert sequence to map file
            HadoopUtil.convertSequenceToMap(fs, conf, _sequenceFile.getPath(), _sortedPath.getPath(), LongWritable.class,
                    ScmiArrayChangeSet.class);
            // The reader is opened only after conversion has produced the map file at _sortedPath.
            _reader = new MapFile.Reader(fs, _sortedPath.getPath(), conf);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void dispose() {
        // Cleanup depends on _iterator being set. The first dispose nulls it, so a second dispose
        // does nothing.
        if (_iterator != null) {
            ScmiUtil.safeDispose(_iterator);
            _iterator = null;

            if (_reader != null) {
                try {
                    _reader.close();
                } catch (IOException e) {
                    // ignored, the map file is deleted below
                }
                _reader = null;
            }
            try {
                 // Delete the map and seq file
                _sequenceFile.delete();
                // A map file is a directory, so it is removed with deleteDirectory, while the
                // sequence file is a single file.
                FileUtils.deleteDirectory(_sortedPath);
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public void setSourceIterator(IDisposableIterator<? extends IScmiChangeSet> iterator) {
        _iterator = iterator;

    }
}
