/*
 * Streams the ClearCase files to report between two checkpoints by running cleartool commands in a
 * view and parsing their text output. The constructor starts the view, mounts each VOB and pushes
 * per-VOB iterators onto a work stack. With no last checkpoint, every file up to the current
 * checkpoint is reported as added. Otherwise it reports updated files and, for each changed
 * directory, the entries removed from it. next() drains that stack depth-first, pushing any
 * iterator an entry yields, and keeps one prefetched file so that hasNext only checks that
 * prefetch.
 */
package net.ralrolin.scmi.clearcase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralrolin.resourcedefs.customfield.CustomTextField;
import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

public class ClearcaseFileIterator extends AbstractInterruptibleIterator<ClearcaseFile> {

  private static final Logger LOGGER = Logger.getLogger(ClearcaseFileIterator.class);

  /**
   * When true, changed directories are checked for deleted files even if their path is not a
   * directory on the local file system; it is a static shared by every instance.
   */
  public static boolean RUNNING_UNIT_TEST = false;

  /**
   * The file the next call to next() will return; null means iteration is over. It is filled one
   * step ahead, in the constructor and at the end of each next().
   */
  private ClearcaseFile _nextFile = null;

  private ClearcaseConfig _clearcaseConfig;

  private AbstractCleartool _cleartool;

  private ClearcaseProjectHandler _projectHandler;

  private Date _lastCheckpoint;

  private Date _currentCheckpoint;

  /**
   * Stack of pending iterators with the top at the head; each element yields either files or
   * further iterators, and exhausted elements are disposed and popped in next().
   */
  private LinkedList<IDisposableIterator<? extends Object>> _workStack =
    new LinkedList<IDisposableIterator<? extends Object>>();

  public ClearcaseFileIterator(ClearcaseConfig clearcaseConfig,
      AbstractCleartool cleartool, Date lastCheckpoint, Date currentCheckpoint,
      IProjectHandler projectHandler) throws ScmiException {

    _clearcaseConfig = clearcaseConfig;
    _lastCheckpoint = lastCheckpoint;
    _currentCheckpoint = currentCheckpoint;
    _cleartool = cleartool;
    // The handler must be a ClearcaseProjectHandler, otherwise this cast throws
    // ClassCastException.
    _projectHandler= (ClearcaseProjectHandler) projectHandler;
    _cleartool.startView(_clearcaseConfig);
    List<String> vobtags = _cleartool.getVobsInView(_clearcaseConfig);
    try {
      // A null last checkpoint selects a full checkout; otherwise only changes between the two
      // checkpoints are gathered.
      if (_lastCheckpoint == null) {
        LOGGER.info("Performing a 'checkout' by returning all files created before " +
          Cleartool.getCheckpointDateFormat().format(_currentCheckpoint));
        for(String vobtag : vobtags) {
          _cleartool.mountVob(_clearcaseConfig, vobtag);
          // addFirst makes the list a stack, so the VOB listed last is walked first.
          _workStack.addFirst(new allFilesInVob(vobtag));
        }
      } else {
        LOGGER.info("Performing an 'update' by returning all files modified after " +
          Cleartool.getCheckpointDateFormat().format(_lastCheckpoint) +
          " but before " +
          Cleartool.getCheckpointDateFormat().format(_currentCheckpoint));
        for(String vobtag : vobtags) {
          _cleartool.mountVob(_clearcaseConfig, vobtag);
          _workStack.addFirst(new updatedFilesInVob(vobtag));
          // Pushed after the updated-files iterator, so for each VOB the removed entries of
          // changed directories come out before its updated files.
          _workStack.addFirst(new changedDirectoriesInVob(vobtag));
        }
      }
      // Prefetches the first file; the value returned is the still-null previous prefetch and is
      // dropped.
      next();
    } catch (ScmiException e) {
      // On failure every iterator already pushed is disposed before the exception propagates.
      dispose();
      throw e;
    }
    if(_nextFile == null) {
      LOGGER.info("No files matched the find command, no files will be returned.");
    }
  }

  /**
   * Reaching the end also disposes whatever is still on the stack.
   */
  public boolean hasNextImpl() {
    if (_nextFile == null) {
      this.dispose();
      return false;
    } else {
      return true;
    }
  }

  /**
   * Returns the prefetched file and prefetches the following one by walking
   * the stack of nested iterators.
   */
  @Override
  public ClearcaseFile next() throws ScmiException {
    ClearcaseFile next = _nextFile;
    _nextFile = null;
    ClearcaseFile cf;
    while (!_workStack.isEmpty()) {
      // An exhausted iterator is disposed before it is popped, so its stream is closed.
      if (!_workStack.peek().hasNext()) {
        _workStack.peek().dispose();
        _workStack.poll();
        continue;
      }
      Object nextFromStack = _workStack.peek().next();
      // changedDirectoriesInVob yields deletedFilesInDir iterators; pushing them makes their
      // removed files come out before the next directory is read.
      if (nextFromStack instanceof IDisposableIterator) {
        _workStack.addFirst((IDisposableIterator) nextFromStack);
        continue;
      }
      if (nextFromStack instanceof ClearcaseFile) {
        cf = (ClearcaseFile) nextFromStack;
        try {
          _nextFile = cf;
          // The size is the length of the local file that ClearcaseDownloadHandler creates for
          // this path and revision; an IOException there aborts iteration as an internal error.
          _nextFile.setSize(ClearcaseDownloadHandler.createFile(cf.getPath(),
              cf.getRevision()).length());
        } catch (IOException e) {
          throw new ScmiException(ErrorType.INTERNAL_ERROR, "Error while " +
            "accessing file: " + cf.getPath(), e);
        }
        // Stop after one file, so exactly one prefetch is held.
        break;
      }
      // Anything that is neither an iterator nor a ClearcaseFile is skipped.
      continue;
    }
    return next;
  }

  public void dispose() {
    // Disposes each iterator still on the stack without removing it from the stack.
    Iterator<IDisposableIterator<? extends Object>> it = _workStack.iterator();
    while (it.hasNext()) {
      ScmiUtil.safeDispose(it.next());
    }
  }

  /**
   * This method parses a ClearcaseFile object out of the next line of the
   * result buffer of a 'cleartool ls' command.
   *
   * @param lsResponse
   */
  private static ClearcaseFile parseNextFromLsResponse(BufferedReader lsResponse)
    throws ScmiException {
    String line = null;
    // A null reader yields null, the same result as an exhausted stream.
    if (lsResponse != null) {
      try {
        line=lsResponse.readLine();
        while (line != null) {
          String systemPath;
          String branch;
          String version;

          Matcher matcher = LS_RESULT_LINE.matcher(line);
          if (matcher.matches()) {
            // Matching lines that contain lost+found are skipped and reading continues.
            if (!line.contains("lost+found")) {
              // The path joins the text before and after the version part and drops the optional
              // '/.' group, so the same entry gets the same path in every directory version;
              // 'src/a.c@@/main/4@@' gives path 'src/a.c', branch '@@/main/' and revision '4'.
              systemPath = matcher.group(LS_PATH_PREFIX_GROUP) +
                matcher.group(LS_PATH_SUFFIX_GROUP);
              branch = matcher.group(LS_BRANCH_GROUP);
              version = matcher.group(LS_REVISION_GROUP);
              return new ClearcaseFile(EventType.UPDATED, systemPath, branch,
                version);
            }
          } else {
            // Unparsable lines are logged and skipped, not fatal.
            LOGGER.warn("Could not parse line from ls result: '" + line + "'.");
          }
          line=lsResponse.readLine();
        }
      } catch(IOException e) {
        throw ClearcaseUtils.mapCleartoolException(e);
      }
    }
    return null;
  }

  /**
   * This method parses a ClearcaseFile object out of the next line of the
   * result buffer of a 'cleartool find' command.
   *
   * @param findResponse
   */
  private static ClearcaseFile parseNextFromFindResponse(BufferedReader findResponse)
    throws ScmiException {
    String line = null;
    if (findResponse != null) {
      try {
        line=findResponse.readLine();
        while (line != null) {
          String systemPath;
          String branch;
          String version;

          Matcher matcher = FIND_RESULT_LINE.matcher(line);
          if (matcher.matches()) {
            if (!line.contains("lost+found")) {
              // 'sample.txt@@/main/dev_branch/1' gives path 'sample.txt', branch
              // '@@/main/dev_branch/' and revision '1'.
              systemPath = matcher.group(FIND_PATH_GROUP);
              branch = matcher.group(FIND_BRANCH_GROUP);
              version = matcher.group(FIND_REVISION_GROUP);
              return new ClearcaseFile(EventType.UPDATED, systemPath, branch,
                version);
            }
          } else {
            // Non-matching lines that mention CHECKEDOUT are skipped silently; other non-matching
            // lines are logged.
            if (!line.contains("CHECKEDOUT")) {
              LOGGER.warn("Could not parse line from find result: '" + line + "'.");
            }
          }
          line=findResponse.readLine();
        }
      } catch(IOException e) {
        throw ClearcaseUtils.mapCleartoolException(e);
      }
    }
    return null;
  }

  /**
   * An iterator over the files in the vob that were modified between the two
   * checkpoints.
   */
  private class updatedFilesInVob extends AbstractInterruptibleIterator<ScmiFile> {

    private ClearcaseFile _nextFile = null;

    private BufferedReader _result = null;

    public updatedFilesInVob(String vobtag) throws ScmiException {
      String cmd = _cleartool.createFindCmd(_clearcaseConfig,
        _lastCheckpoint, _currentCheckpoint, vobtag);

      _result = _cleartool.createCleartoolStream(_clearcaseConfig,
        cmd);
      // Prefetches as the outer class does; hasNext is true while a file is buffered.
      next();
    }

    public boolean hasNextImpl() throws ScmiException {
      return (_nextFile!=null);
    }

    @Override
    public ScmiFile next() throws ScmiException {
      String oid = null;
      ClearcaseFile next = _nextFile;
      _nextFile = parseNextFromFindResponse(_result);
      if (_nextFile != null) {
        // A file at revision number 0 is reported as ADDED; every other match keeps the UPDATED
        // action set by the parser.
        if (_nextFile.getRevisionNumber() == 0) {
          _nextFile.setAction(EventType.ADDED);
        }
        // Each file costs one extra cleartool call for its OID; a null result adds no OID field.
        oid=_cleartool.getOID(_clearcaseConfig, _nextFile.getPath());
        if (oid != null) {
          _nextFile.addCustomField(new CustomTextField("OID", null, oid));
        }
      } else {
        try {
          // The stream is closed as soon as the parser runs dry; close failures are only logged.
          _result.close();
        } catch (IOException e) {
          LOGGER.info("Error while executing find command: " + e.getMessage());
        }
      }
      return next;
    }

    public void dispose() {
      ScmiUtil.safeClose(_result);
    }
  }

  /**
   * An iterator over all files in the vob created before the current
   * checkpoint.
   */
  private class allFilesInVob extends AbstractInterruptibleIterator<ScmiFile> {

    private ClearcaseFile _nextFile = null;

    private BufferedReader _result = null;

    public allFilesInVob(String vobtag) throws ScmiException {
      // Only the current checkpoint bounds this search.
      String cmd = _cleartool.createFindAllCmd(_clearcaseConfig,
        _currentCheckpoint, vobtag);
      _result = _cleartool.createCleartoolStream(_clearcaseConfig,
        cmd);
      next();
    }

    public boolean hasNextImpl() throws ScmiException {
      return (_nextFile!=null);
    }

    @Override
    public ScmiFile next() throws ScmiException {
      String oid = null;
      ScmiFile next = _nextFile;
      _nextFile = parseNextFromFindResponse(_result);
      if (_nextFile != null) {
        // In a checkout every file is reported as ADDED, whatever its revision.
        _nextFile.setAction(EventType.ADDED);
        oid=_cleartool.getOID(_clearcaseConfig, _nextFile.getPath());
        if (oid != null) {
          _nextFile.addCustomField(new CustomTextField("OID", null, oid));
        }
      } else {
        try {
          _result.close();
        } catch (IOException e) {
          LOGGER.info("Error while executing find command: " + e.getMessage());
        }
      }
      return next;
    }

    public void dispose() {
      ScmiUtil.safeClose(_result);
    }
  }

  /**
   * This iterator iterates over the directories in the vob that changed between
   * the two checkpoints. For each directory it returns the 'deletedFilesInDir'
   * iterator, that lists the files that were removed from that directory.
   *
   */
  private class changedDirectoriesInVob extends AbstractInterruptibleIterator<IDisposableIterator> {

    private IDisposableIterator<ClearcaseFile> _deletedFilesInDir = null;

    private BufferedReader _result = null;

    /**
     * Constructor
     *
     * @param vobtag
     */
    public changedDirectoriesInVob(String vobtag) throws ScmiException {
      String cmd = _cleartool.createFindDirCmd(_clearcaseConfig,
        _lastCheckpoint, _currentCheckpoint, vobtag);
      _result = _cleartool.createCleartoolStream(_clearcaseConfig, cmd);
      next();
    }

    public boolean hasNextImpl() throws ScmiException {
      return (_deletedFilesInDir!=null);
    }

    @Override
    public IDisposableIterator next() throws ScmiException {
      IDisposableIterator next = _deletedFilesInDir;

      ClearcaseFile dir =  parseNextFromFindResponse(_result);
      // Directory versions numbered 0 or below are skipped because deletedFilesInDir needs a
      // previous version to compare against.
      while (dir != null && dir.getRevisionNumber() <= 0) {
        dir = parseNextFromFindResponse(_result);
      }
      if (dir != null) {
        {
          File dirFile = new File(dir.getPath());
          // For a missing directory, the method logs it and recurses to advance. The recursive
          // call's return value is discarded, and only its update of _deletedFilesInDir counts.
          if (dirFile.isDirectory() || RUNNING_UNIT_TEST) {
            _deletedFilesInDir = new deletedFilesInDir(dir);
          } else {
            LOGGER.error("Directory: '" + dir.getPath() + "' does not exist, " +
              "could not check it for deleted files.");
            next();
          }
        }
      } else {
        // Clearing the buffered iterator makes hasNext false after the one returned here.
        _deletedFilesInDir = null;
        try {
          _result.close();
        } catch (IOException e) {
          LOGGER.info("Error while executing find command: " + e.getMessage());
        }
      }
      return next;
    }

    public void dispose() {
      ScmiUtil.safeClose(_result);
    }
  }

  /**
   * This iterator finds the files that were deleted from the given directory.
   * In order to do this, it does a cleartool ls on both the current and the
   * previous version of the directory and reports the difference between the
   * two.
   */
  private class deletedFilesInDir extends AbstractInterruptibleIterator<ClearcaseFile> {

    private List<ClearcaseFile> _files = new ArrayList<ClearcaseFile>();

    private Iterator<ClearcaseFile> _filesIt;

    /**
     * Constructor
     *
     * @param dir
     */
    public deletedFilesInDir(ClearcaseFile dir) throws ScmiException {
      // Revision 0 has no predecessor, so the list stays empty.
      if (dir.getRevisionNumber() > 0) {
        // The old version keeps the branch and lowers the revision number by one, so a directory
        // at revision 5 is compared with revision 4.
        String oldDir = dir.getPath() + dir.getBranch() +
          Integer.toString(dir.getRevisionNumber() - 1);
        String currentDir = dir.getPath() + dir.getRevision();
        BufferedReader currentDirLS = null;
        BufferedReader oldDirLS = null;
        try {
          ClearcaseFile currentFile;
          HashSet<String> currentFiles = new HashSet<String>();

          currentDirLS = _cleartool.createCleartoolStream(_clearcaseConfig,
            _cleartool.createLsCmd(_clearcaseConfig, currentDir));
          currentFile = parseNextFromLsResponse(currentDirLS);

          while (currentFile != null) {

            // Paths parsed from ls carry no version part, so entries can be matched by name across
            // the two directory versions.
            currentFiles.add(currentFile.getPath());

            currentFile = parseNextFromLsResponse(currentDirLS);
          }
          currentDirLS.close();

          oldDirLS = _cleartool.createCleartoolStream(_clearcaseConfig,
            _cleartool.createLsCmd(_clearcaseConfig, oldDir));
          ClearcaseFile oldFile = parseNextFromLsResponse(oldDirLS);
          while (oldFile != null) {

            // An entry present in the old listing but absent from the current one is reported as
            // REMOVED.
            if (!currentFiles.contains(oldFile.getPath())) {
              oldFile.setAction(EventType.REMOVED);
              _files.add(oldFile);
            }

            oldFile = parseNextFromLsResponse(oldDirLS);
          }
          oldDirLS.close();
        } catch (IOException e) {
          // An I/O error is only logged; files collected before it are still returned.
          LOGGER.info("Error while executing ls command: " + e.getMessage());
        } finally {
          // Closing again in finally covers the early-exit paths; on success both readers were
          // already closed.
          ScmiUtil.safeClose(currentDirLS);
          ScmiUtil.safeClose(oldDirLS);
        }
      }
      // All removed files are gathered eagerly in the constructor, so iteration runs no cleartool
      // command.
      _filesIt = _files.iterator();
    }

    public boolean hasNextImpl() throws ScmiException {
      return _filesIt.hasNext();
    }

    @Override
    public ClearcaseFile next() throws ScmiException {
      return _filesIt.next();
    }
  }

  /**
   * This is the pattern for parsing a result line from the 'find' command.
   */
  private static final Pattern FIND_RESULT_LINE = Pattern.compile("(.*)(@@.*?)([0-9]+)$");

  /**
   * The indices of the relevant groups returned by calling Matcher.group after
   * evaluating ClearcaseFileIterator.FIND_RESULT_LINE
   */
  private static final int FIND_PATH_GROUP = 1;

  private static final int FIND_BRANCH_GROUP = 2;

  private static final int FIND_REVISION_GROUP = 3;

  /*
   * Example:
   *
   * sample.txt@@/main/dev_branch/1
   */

  /**
   * This is the pattern for parsing a result line from the 'ls' command.
   */
  private static final Pattern LS_RESULT_LINE = Pattern.compile("(.*?)(/\\.)?(@@.*?)([0-9]+)(.*?)@@");

  /**
   * The indices of the relevant groups returned by calling Matcher.group after
   * evaluating ClearcaseFileIterator.LS_RESULT_LINE
   */
  private static final int LS_PATH_PREFIX_GROUP = 1;

  private static final int LS_BRANCH_GROUP = 3;

  private static final int LS_REVISION_GROUP = 4;

  /**
   * Text between the revision number and the closing '@@' is appended back onto the path.
   */
  private static final int LS_PATH_SUFFIX_GROUP = 5;
}
