/*
 * Persists the set of ScmiFile records keyed by path through Hadoop file formats, in two layers.
 * The first is a committed checkpoint held as a MapFile under saved-state.seq. The second is a
 * temporary state that addFile appends to an uncompressed SequenceFile. Before the temporary state
 * is read or committed, convertToTempMapFile rewrites it as a MapFile. saveCheckpoint then renames
 * that map over the saved one and opens a new empty temporary stream, while rollback discards the
 * temporary files and starts the stream over. Once close has run, addFile, saveCheckpoint,
 * rollback and iterateTempState throw IllegalStateException.
 */
package net.ralrolin.scmi.filesrequest;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import net.ralrolin.scmi.EmptyDisposableIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.HadoopUtil;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.log4j.Logger;

public class FilesystemState implements IFilesRequestState
{
    private static final String TEMP_STATE_MAP_FILENAME = "temp-state-map.tmp";
    private static final String TEMP_STATE_SEQUENCE_FILENAME = "temp-state.seq";
    private static final String SAVED_STATE_SEQUENCE_FILENAME = "saved-state.seq";
    private static final String OLD_STATE_FILENAME = "saved-state.txt";
    private static final Logger logger = Logger.getLogger(FilesystemState.class);
    /**
     * Open while files may still be added; it is null after convertToTempMapFile or close, and
     * saveCheckpoint and rollback reopen it.
     */
    private SequenceFile.Writer _tempStreamWriter;
    /**
     * Non-null only between iterateSavedState and the next closeReader, which is also what allows
     * iterateSavedState to run again.
     */
    private MapFile.Reader _savedStateReader;
    private File _stateFile;
    private File _tempStateFile;
    private File _tempMapFile;
    /**
     * Non-null once the temporary state has been converted to a map, which makes
     * convertToTempMapFile do nothing on later calls.
     */
    private MapFile.Reader _tempMapReader;
    private boolean _closed = false;

    public FilesystemState(File directory) throws ScmiException
    {
        directory.mkdirs();

        File oldStyleFile = new File(directory, OLD_STATE_FILENAME);

        _stateFile = new File(directory, SAVED_STATE_SEQUENCE_FILENAME);
        _tempStateFile = new File(directory, TEMP_STATE_SEQUENCE_FILENAME);
        _tempMapFile = new File(directory, TEMP_STATE_MAP_FILENAME);

        // A temporary sequence left over from an earlier run that did not close is thrown away, so
        // the new state starts empty.
        if(_tempStateFile.exists())
        {
            try
            {
                MapFile.delete(HadoopUtil.getInstance().getFilesystem(), _tempStateFile.getPath());
            }
            catch(IOException e)
            {
                throw new ScmiException(ErrorType.REBUILD_PROJECT, "Failed to delete already existing checkpoint.", e);
            }
        }

        // The writer must be open before convertOldFormat, because that method feeds the records
        // in through addFile.
        openTempStream();

        if(oldStyleFile.exists())
        {
            convertOldFormat(oldStyleFile);
        }
    }

    /**
     * Reads the legacy text format as pairs of lines: the first line of each pair is the path and
     * the second is passed on as the ScmiFile's second value. If the file has an odd number of
     * lines, the last record gets null as its second value.
     */
    private void convertOldFormat(File oldStyleFile) throws ScmiException
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(oldStyleFile), "UTF-8"));
            try
            {
                String line1;
                while((line1 = reader.readLine()) != null)
                {
                    String line2 = reader.readLine();
                    addFile(new ScmiFile(EventType.ADDED, line1, line2));
                }
                // The converted records are committed before the text file is deleted, so a
                // failure leaves the old file in place to be converted on the next start.
                saveCheckpoint();
                // The reader is closed before the delete so the file is no longer held open; the
                // second close in finally does no harm.
                ScmiUtil.safeClose(reader);
                oldStyleFile.delete();
            }
            finally
            {
                ScmiUtil.safeClose(reader);
            }
        }
        catch(IOException e)
        {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Error converting old state format to new.", e);
        }
    }

    private void openTempStream()
    {
        try
        {
            // Each record is keyed by the file's path as Text and stores the ScmiFile itself as
            // the value.
            _tempStreamWriter = SequenceFile.createWriter(HadoopUtil.getInstance().getFilesystem(),
                    HadoopUtil.getInstance().getConfiguration(),
                    new Path(_tempStateFile.getPath()),
                    Text.class,
                    ScmiFile.class,
                    SequenceFile.CompressionType.NONE);
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private void openReader()
    {
        try
        {
            // A missing checkpoint leaves the field null, and iterateSavedState then returns an
            // empty iterator. Any other read error is only logged and behaves the same way, so an
            // unreadable checkpoint counts as an empty one.
            _savedStateReader = new MapFile.Reader(HadoopUtil.getInstance().getFilesystem(),
                    _stateFile.getPath(), 
                    HadoopUtil.getInstance().getConfiguration());
        }
        catch(FileNotFoundException e)
        {
            //not a problem
        }
        catch(IOException e)
        {
            logger.error("Error reading state file, resetting state.", e);
        }
    }

    private void openTempMapReader() throws ScmiException
    {
        try
        {
            // A missing map file is tolerated and leaves _tempMapReader null; other read errors
            // throw.
            _tempMapReader = new MapFile.Reader(HadoopUtil.getInstance().getFilesystem(),
                    _tempMapFile.getPath(),
                    HadoopUtil.getInstance().getConfiguration());
        }
        catch(FileNotFoundException e)
        {
            //not a problem
        }
        catch(IOException e)
        {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Error reading temp map file.", e);
        }
    }

    public void addFile(ScmiFile file) throws ScmiException
    {
        checkStreamClosed();

        if(_tempStreamWriter == null)
        {
            // Appending stops once the sequence has been turned into a map; only saveCheckpoint or
            // rollback opens a new stream.
            throw new IllegalStateException("Cannot add any more files after iterateTempState was called.");
        }

        try
        {
            _tempStreamWriter.append(new Text(file.getPath()), file);
        }
        catch(IOException e)
        {
            throw new ScmiException(ErrorType.REBUILD_PROJECT, "Checkpoint could not be saved so the project should be rebuild.", e);
        }
    }

    public void close() throws IOException
    {
        // Handles are closed before the delete below so that no open reader or writer still refers
        // to the files.
        closeTempStream();
        closeReader();
        closeTempMapReader();
        logger.trace("Closing " + getClass().getName());
        _closed = true;
        // The temporary map is left in place here; only the temporary sequence is removed.
        MapFile.delete(HadoopUtil.getInstance().getFilesystem(), _tempStateFile.getPath());
    }

    private void closeTempStream()
    {
        if(_tempStreamWriter != null)
        {
            logger.trace("Closing _tempStream.");
            // Wrapping the writer in a Closeable lets safeClose handle it; the field is then
            // nulled so a repeated close does nothing.
            ScmiUtil.safeClose(new Closeable()
            {
                public void close() throws IOException
                {
                    _tempStreamWriter.close();
                }
            });
            _tempStreamWriter = null;
        }
    }

    private void closeTempMapReader()
    {
        if(_tempMapReader != null)
        {
            logger.trace("Closing _tempMapReader.");
            ScmiUtil.safeClose(new Closeable()
            {
                public void close() throws IOException
                {
                    _tempMapReader.close();
                }
            });
            _tempMapReader = null;
        }
    }

    private void closeReader()
    {
        if(_savedStateReader != null)
        {
            logger.trace("Closing state.");
            ScmiUtil.safeClose(new Closeable()
            {
                public void close() throws IOException
                {
                    _savedStateReader.close();
                }
            });
            _savedStateReader = null;
        }
    }

    public void saveCheckpoint() throws ScmiException
    {
        checkStreamClosed();
        // The saved reader is closed first, because its MapFile directory is deleted in the next
        // step.
        closeReader();
        try
        {
            // A MapFile is a directory, so the old checkpoint is removed with deleteDirectory. If
            // a later step fails, the saved checkpoint is already gone and REBUILD_PROJECT is
            // reported.
            FileUtils.deleteDirectory(_stateFile);
        }
        catch(IOException e)
        {
            throw new ScmiException(ErrorType.REBUILD_PROJECT, "Could not delete old checkpoint.", e);
        }
        logger.trace("Moving " + _tempStateFile.getPath() + " to " + _stateFile.getPath());
        try
        {
            // This does nothing if iterateTempState has already converted the state. The temp map
            // reader is closed before the rename so no open handle refers to the files being
            // moved.
            convertToTempMapFile();
            closeTempMapReader();
            MapFile.rename(HadoopUtil.getInstance().getFilesystem(), _tempMapFile.getPath(), _stateFile.getPath());
        }
        catch(IOException e)
        {
            throw new ScmiException(ErrorType.REBUILD_PROJECT, "Checkpoint could not be saved so the project should be rebuild. Failed to rename file " + _tempStateFile.getAbsolutePath() + " to " + _stateFile.getAbsolutePath(), e);
        }
        // A fresh, empty temporary stream starts the next round of additions.
        openTempStream();
    }

    /**
     * Throws away everything added since the last checkpoint, including any temp map that
     * iterateTempState built, and reopens an empty stream, so iterateTempState may be called
     * again.
     */
    public void rollback() throws ScmiException
    {
        checkStreamClosed();
        closeTempStream();
        closeTempMapReader();
        logger.trace("Removing " + _tempStateFile.getPath());
        deleteTempStateFile();
        deleteTempMapFile();
        openTempStream();
    }

    /**
     * rollback empties the temporary state, and committing that empty state replaces the saved
     * checkpoint, so both end up empty.
     */
    public void clear() throws ScmiException
    {
        rollback();
        saveCheckpoint();
    }

    public IDisposableIterator<ScmiFile> iterateSavedState()
    {
        // The reader stays owned by this state; closeReader, which runs from close or
        // saveCheckpoint, releases it.
        if(_savedStateReader != null)
        {
            throw new IllegalStateException("iterateSavedState must only be called once.");
        }
        openReader();

        if(_savedStateReader == null)
        {
            return new EmptyDisposableIterator<ScmiFile>();
        }

        return new HadoopFileIterator(_savedStateReader);
    }

    public IDisposableIterator<ScmiFile> iterateTempState() throws ScmiException
    {
        if(_tempMapReader != null)
        {
            throw new IllegalStateException("iterateTempState must only be called once.");
        }

        // Conversion closes the writer, so addFile is refused from here until saveCheckpoint or
        // rollback.
        convertToTempMapFile();

        return new HadoopFileIterator(_tempMapReader);
    }

    private void convertToTempMapFile() throws ScmiException
    {
        checkStreamClosed();

        if(_tempMapReader == null)
        {
            closeTempStream();
            logger.trace("Creating temp map file.");

            try
            {
                // The raw sequence is rewritten as a MapFile so it can be read back through a
                // MapFile.Reader, and then deleted because only the map is needed.
                HadoopUtil.getInstance().convertSequenceToMap(_tempStateFile.getPath(), _tempMapFile.getPath(), Text.class, ScmiFile.class);
                deleteTempStateFile();
            }
            catch(IOException e)
            {
                throw new ScmiException(ErrorType.REBUILD_PROJECT, "Failed to create map file, error was: " + e.getMessage(), e);
            }
            openTempMapReader();
        }
    }

    private void deleteTempStateFile()
    {
        // The boolean result is ignored, so a file that is already missing raises no error.
        _tempStateFile.delete();
    }

    private void deleteTempMapFile() throws ScmiException
    {
        try
        {
            FileUtils.deleteDirectory(_tempMapFile);
        }
        catch(IOException e)
        {
            throw new ScmiException(ErrorType.REBUILD_PROJECT, "Could not delete temp mapfile.", e);
        }
    }

    private void checkStreamClosed()
    {
        if(_closed)
        {
            throw new IllegalStateException("State is closed.");
        }
    }
}
