package net.ralrolin.scmi.filesrequest;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.IChainedIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Helper class to compute the difference between a set of files, and a set of
 * files we saw in the past. Deleted files will be indicated by setting the
 * file's action to EventType.REMOVED.
 */
public class ComputeChangesIterator extends AbstractInterruptibleIterator<ScmiFile> implements IChainedIterator<ScmiFile>
{
  /**
   * Yields only the differences between the files seen now and the saved state. The source is
   * fully drained into the state on the first hasNext() or next() call.
   */
  private static final Logger logger = Logger.getLogger(ComputeChangesIterator.class);
  
  private IDisposableIterator<? extends ScmiFile> _iterator;
  
  private IFilesRequestState _state;
  private ScmiFile _file;

  private String _mapFileName;
  
  private IDisposableIterator<ScmiFile> _oldFilesIterator;
  private IDisposableIterator<ScmiFile> _newFilesIterator;
  private ScmiFile _oldFile;
  private ScmiFile _newFile;

  public ComputeChangesIterator(IProjectHandler projectHandler, IFilesRequestState state) 
  {
    // Temporary path under the project temp directory; dispose() deletes it.
    _mapFileName = new File(projectHandler.getProjectTempDirectory(), "ComputeChangesIterator-seenFiles.set").getAbsolutePath();
    _state = state;
  }

  /**
   * {@inheritDoc}
   */
  public void setSourceIterator(IDisposableIterator<? extends ScmiFile> iterator)
  {
    _iterator = iterator;
  }

  /**
   * Get the next file in our filtered list. This is the main logic of this class.
   * Make sure you understand it well before changing any code.
   */
  private void gotoNext() throws ScmiException 
  {
    // A file found but not yet returned by next() stays pending, so repeated hasNext() calls do
    // not advance.
    if (_file != null)
      return;

    // Runs once: the whole source is added to the state before either sorted sequence is read.
    if (_newFilesIterator == null)
    {
      while (_iterator.hasNext())
        _state.addFile(_iterator.next());
      
      _newFilesIterator = _state.iterateTempState();
      _oldFilesIterator = _state.iterateSavedState();
    }
    
    while (_file == null)
    {
      if (_oldFile == null && _oldFilesIterator.hasNext())
      {
        _oldFile = _oldFilesIterator.next();
      }

      if (_newFile == null && _newFilesIterator.hasNext())
      {
        _newFile = _newFilesIterator.next();
      }

      _file = null;
      
      if (_newFile == null && _oldFile == null) {
        _file = null;
        return;
      }
      
      // The new sequence is exhausted, so each remaining old entry is a deletion.
      if (_newFile == null)
      {
        _file = _oldFile;
        _file.setAction(EventType.REMOVED);

        _oldFile = null;
        
        //end of the two lists: return the last OLD file
        return;
      }
      
      if (_oldFile == null)
      {
        _file = _newFile;
        _file.setAction(EventType.ADDED);

        _newFile = null;
        
        //end of the two lists: return the last NEW file
        return;
      }
      
      int nameComparison = _newFile.getPath().compareTo(_oldFile.getPath());
      if (nameComparison < 0)
      {
        //New list has new file entry: return it
        _file = _newFile;
        _file.setAction(EventType.ADDED);
        _newFile = null;
        return;
      }

      if (nameComparison == 0)
      {
        // A new file with a null revision always counts as updated. Equal revisions consume both
        // entries and the loop continues without output.
        if (_newFile.getRevision() == null || (_newFile.getRevision().equals(_oldFile.getRevision()) == false))
        {
          _file = _newFile;
          _file.setAction(EventType.UPDATED);
        }
        
        _oldFile = _newFile = null;

        //files names identical, but this file was modified: return it
        if (_file != null)
          return;
      }

      if (nameComparison > 0)
      {
        //old list had a deleted file: return it
        _file = _oldFile;
        _file.setAction(EventType.REMOVED);
        _oldFile = null;
        return;
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean hasNextImpl() 
  {
    if (_iterator == null)
      throw new IllegalStateException("Source iterator has not been set (call setSourceIterator() first).");
    
    gotoNext();
    
    return _file != null;
  }

  /**
   * {@inheritDoc}
   */
  public ScmiFile next() 
  {
    if (_iterator == null)
      throw new IllegalStateException("Source iterator has not been set (call setSourceIterator() first).");
    
    gotoNext();

    if (_file == null)
      throw new NoSuchElementException();
    
    try
    {
      // The finally block clears the pending file after the return value is taken, so the next
      // call moves on.
      return _file;
    }
    finally
    {
      _file = null;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  public void dispose()
  {
    ScmiUtil.safeDispose(_newFilesIterator);

    ScmiUtil.safeDispose(_oldFilesIterator);

    ScmiUtil.safeDispose(_iterator);
    
    try
    {
      // A failed delete is only logged; dispose() does not throw for it.
      FileUtils.deleteDirectory(new File(_mapFileName));
    }
    catch (IOException e)
    {
      logger.warn("Failed to delete directory " + _mapFileName);
    }
    
    //Note: once this field is null, further hasNext()/next() calls fail with
    //      an IllegalStateException.
    _iterator = null;
  }
}
