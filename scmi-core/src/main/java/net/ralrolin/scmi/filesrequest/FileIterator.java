/*
 * Walks a directory tree through an IFileProvider, starting from the empty relative path, and
 * yields the files that the optional filter accepts. Each instance covers one directory:
 * getFiles() lists and filters that directory's files, and getDirectoryIterators() builds a child
 * FileIterator for each accepted subdirectory. Children share the parent's provider and filter,
 * but only the root can be told to dispose the provider.
 */
package net.ralrolin.scmi.filesrequest;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import net.ralrolin.scmi.AbstractHierarchicalIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.util.ScmiUtil;

/**
 * 
 * Recursive file listing iterator over a filesystem.
 * Always starts at the root ("").
 * 
 */
public class FileIterator extends AbstractHierarchicalIterator<ScmiFile>
{
  private IFileProvider _fileProvider;
  private IFileFilter _filter;
  private File _currentDirectory;
  private boolean _disposeFileProvider;
  
  public FileIterator(IFileFilter filter, IFileProvider fileProvider)
  {
    this(filter, fileProvider, false);
  }

  public FileIterator(IFileFilter filter, IFileProvider fileProvider, boolean disposeFileProvider)
  {
    this(filter, fileProvider, new File(""), disposeFileProvider);
  }
  
  private FileIterator(IFileFilter filter, IFileProvider fileProvider, File currentDirectory, boolean disposeFileProvider)
  {
    _fileProvider = fileProvider;
    _filter = filter;
    _currentDirectory = currentDirectory;
    _disposeFileProvider = disposeFileProvider;
  }
  
  protected List<IDisposableIterator<ScmiFile>> getDirectoryIterators() throws ScmiException
  {
    List<IDisposableIterator<ScmiFile>> directoryIterators = new LinkedList<IDisposableIterator<ScmiFile>>();
    // Subdirectories come back as plain names, which are resolved against the current directory
    // when each child is built.
    List<String> directories = _fileProvider.listDirectories(_currentDirectory);
    
    for (String directory : directories)
    {
      // The filter sees only the subdirectory's own name, not its full path.
      if (includeDirectory(directory))
      {
        // Children always pass false, so the shared provider is disposed at most once, by the
        // root.
        directoryIterators.add(new FileIterator(_filter, _fileProvider, new File(_currentDirectory, directory), false));
      }
    }
    
    return directoryIterators;
  }

  private boolean includeDirectory(String name)
  {
    // With no filter, every directory and file is accepted.
    if (_filter == null) return true;
    return _filter.includeDirectory(name);
  }
  
  @Override
  protected List<ScmiFile> getFiles() throws ScmiException
  {
    List<ScmiFile> files = new LinkedList<ScmiFile>();

    List<ScmiFile> listedFiles = _fileProvider.listFiles(_currentDirectory);

    // A null listing is treated as a directory with no files.
    if (listedFiles != null)
    {
      for (ScmiFile file : listedFiles)
      {
        if (includeFile(file))
          files.add(file);
      }
    }
    
    return files;
  }

  private boolean includeFile(ScmiFile file)
  {
    if (_filter == null) return true;
    return _filter.includeFile(file);
  }
  
  @Override
  public void dispose()
  {
    if (_disposeFileProvider)
    {
      ScmiUtil.safeDispose(_fileProvider);
      // Cleared so that this iterator stops holding the provider once it is disposed.
      _fileProvider = null;
    }
    
    super.dispose();
  }
}
