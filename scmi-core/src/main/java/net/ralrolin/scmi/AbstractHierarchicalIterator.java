package net.ralrolin.scmi;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.util.ScmiUtil;

/**
 * Common base class for {@link IDisposableIterator} implementations that iterate over files in a
 * directory hierarchy.
 */
public abstract class AbstractHierarchicalIterator<T> extends AbstractInterruptibleIterator<T> {

  private Queue<IDisposableIterator<T>> _directoryIterators;
  private Queue<T> _files;

  /**
   * All files of this directory are returned first, then the files of each subdirectory iterator
   * in turn.
   */
  public final boolean hasNextImpl() throws ScmiException {
    init();
    if (!_files.isEmpty()) {
      return true;
    }
    skipEmptyIterators();
    if (_directoryIterators.isEmpty()) {
      return false;
    }
    // skipEmptyIterators has just disposed the exhausted iterators, so the head, if there is one,
    // still has elements.
    return _directoryIterators.peek().hasNext();
  }

  public void dispose() {
    if (_directoryIterators != null) {
      for (IDisposableIterator<T> iterator : _directoryIterators) {
        ScmiUtil.safeDispose(iterator);
      }
      // Once this is null, a later hasNext or next runs init again and reloads the directory.
      _directoryIterators = null;
    }
  }

  public final T next() throws ScmiException {
    init();
    if (!_files.isEmpty()) {
      return _files.poll();
    }
    skipEmptyIterators();
    if (_directoryIterators.isEmpty()) {
      throw new NoSuchElementException();
    }
    return _directoryIterators.peek().next();
  }

  private void skipEmptyIterators() throws ScmiException {
    // Each subdirectory iterator is disposed as soon as it runs out, not only when dispose is
    // called.
    while (!_directoryIterators.isEmpty() && !_directoryIterators.peek().hasNext()) {
      ScmiUtil.safeDispose(_directoryIterators.poll());
    }
  }

  private void init() throws ScmiException {
    // Lazy loading of data on first access.
    if (_directoryIterators == null) {
      // The files are copied into a queue so that poll can consume them without changing the list
      // the subclass returned.
      _files = new LinkedList<T>(getFiles());
      _directoryIterators = new LinkedList<IDisposableIterator<T>>(getDirectoryIterators());
    }
  }

  /**
   * Must return a list of file iterators for directories contained in the current directory.
   *
   * @return a list (which may be empty, but not null) of file iterators for contained directories.
   * @throws ScmiException
   */
  protected abstract List<IDisposableIterator<T>> getDirectoryIterators() throws ScmiException;

  /**
   * Must return a list of files contained in the current directory.
   *
   * @return a list (which may be empty, but not null) of files.
   * @throws ScmiException
   */
  protected abstract List<T> getFiles() throws ScmiException;

}
