package net.ralrolin.scmi.filesrequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.ralrolin.scmi.ScmiFile;

import org.apache.log4j.Logger;

/**
 * Default file filter. Provides a simple "exclude pattern" based file filtering
 * service. When initialized with defaults, build output and version control
 * directories, hidden files and some binary file types are excluded, and
 * files of 100k or more are skipped.
 */
public class DefaultFileFilter implements IFileFilter
{
  private static final Logger logger = Logger.getLogger(DefaultFileFilter.class);

  private List<Pattern> _filesPatterns = new ArrayList<Pattern>();
  private List<Pattern> _filesIncludePatterns = new ArrayList<Pattern>();
  private List<Pattern> _dirPatterns = new ArrayList<Pattern>();
  private List<Pattern> _dirIncludePatterns = new ArrayList<Pattern>();
  /**
   * Long.MAX_VALUE means no size limit. The limit is in kilobytes.
   */
  private long _sizeLimitInKb = Long.MAX_VALUE;

  /**
   * Constructs a default file filter.
   * 
   * @param initialize
   *          Initialize default excludions?
   */
  public DefaultFileFilter(boolean initialize)
  {
    if (initialize)
    {
      addDirectoryPattern("target");
      addDirectoryPattern(".svn");
      addDirectoryPattern("CVS");
      addDirectoryPattern("CVSROOT");
      addDirectoryPattern("eclipse-build");
      addDirectoryPattern("temp");
      
      addFilePattern("*.class");
      // After createPattern this becomes "\..*", so any name starting with a dot is excluded.
      addFilePattern(".*");
      addFilePattern("*.dll");
      addFilePattern("*.exe");
      addFilePattern("*.o");
      addFilePattern("*.jar");

      // 100 KB: files of 102400 bytes or more are skipped.
      setSizeLimit(100L);
    }
  }

  /**
   * Adds an excluded directory pattern.
   * 
   * @param pattern
   *          Directory name or partial directory name
   */
  public void addDirectoryPattern(String pattern)
  {
    // allows for a file specification of "c:\test.txt" to be valid with a single backslash
    pattern = pattern.replaceAll("\\\\", "\\\\\\\\");
    // Doubling each backslash before createPattern makes a Windows separator match literally, e.g.
    // "a\b" becomes the regex "a\\b". File patterns do not get this step.
    _dirPatterns.add(createPattern(pattern));
  }
  
  /** 
   * Adds an included directory pattern.
   * 
   * @param pattern
   */
  public void addDirectoryIncludePattern(String pattern)
  {
    // allows for a file specification of "c:\test.txt" to be valid with a single backslash
    pattern = pattern.replaceAll("\\\\", "\\\\\\\\");
    _dirIncludePatterns.add(createPattern(pattern));
  }
  
  /**
   * Adds an excluded file pattern.
   * 
   * @param pattern
   *          Filename or partial filename, examples: Foo.java, Foo*, *.java
   */
  public void addFilePattern(String pattern)
  {
    _filesPatterns.add(createPattern(pattern));
  }
  
  /**
   * Adds an included file pattern.
   * 
   * @param pattern
   */
  public void addFileIncludePattern(String pattern)
  {
    _filesIncludePatterns.add(createPattern(pattern));
  }
  
  /**
   * Creates a regular expression pattern out of a pattern.
   * 
   * @param patternText
   * @return Pattern
   */
  private Pattern createPattern(String patternText)
  {
    //sanity
    patternText = patternText.trim();
    //correct for dot character (e.g. Foo.java) to be interpreted as literal
    patternText = patternText.replaceAll("\\.","\\\\.");
    //correct for astrix (e.g. *.java) character to be interpreted as regex
    patternText = patternText.replaceAll("\\*",".*");
    
    // Only "." and "*" are translated; every other regex metacharacter keeps its regex meaning.
    // Dots are escaped first, or the "." produced by "*" would be escaped too. Example: "*.java"
    // becomes ".*\.java". Matching ignores case.
    return Pattern.compile(patternText, Pattern.CASE_INSENSITIVE);
  }
  
  /**
   * Excludes a particular directory.
   * 
   * @param name - directory name
   * @return boolean
   */
  public boolean excludeDir(String name)
  {
    // Unlike includeDirectory(), this uses exclude(), which needs a whole-name match rather than a
    // substring match.
    return exclude(_dirPatterns, name);
  }
  
  /**
   * Excludes a particular directory.
   * 
   * @param name - directory name
   * @param path - directory path
   * @return boolean
   */
  public boolean excludeDir(String name, String path)
  {
    return exclude(_dirPatterns, name, path, true);
  }
  
  /**
   * Includes a particular directory.
   * 
   * @param name - directory name
   * @return boolean
   */
  public boolean includeDir(String name)
  {
    // With no include patterns, every directory is included.
    if ( _dirIncludePatterns.size() > 0 )
    {
      return includeDir(_dirIncludePatterns, name);
    }
    return true;
  }
  
  /**
   * @return int - number of directories to include
   */
  public int includeDirPatternsSize() 
  {
    return _dirIncludePatterns.size();
  }
  
  /**
   * Includes a particular directory.
   * 
   * @param patterns - patterns of directories to include
   * @param name - name of directory in question
   * @return boolean
   */
  private boolean includeDir(List<Pattern> patterns, String name)
  {
    for (Pattern pattern : patterns)
    {
      // find() is a substring match, so "src" matches "project/src/main".
      if (pattern.matcher(name).find())
      {
    	  return true;
      }
    }
    return false;
  }
  
  /**
   * Excludes a directory. 
   * 
   * @param patterns
   * @param name
   * @return boolean
   */
  private boolean excludeDir(List<Pattern> patterns, String name)
  {    
    for (Pattern pattern : patterns)
    {
      // Substring match that ignores case: the default "temp" also excludes "Attempts" or
      // "TEMPLATES", anywhere in the path.
      if (pattern.matcher(name).find())
      {
        logger.info(name + " skipped because it matches dir exclude pattern " + pattern.pattern());
        return true;
      }
    }
    return false;
  }

  /**
   * Return whether or not a directory should be included.
   * 
   * @param name - directory name
   * @return boolean
   */
  public boolean includeDirectory(String name)
  {
    // Exclusion is checked first and always wins over an include pattern.
    if (excludeDir(_dirPatterns, name)) 
    {
      return false;
    }
    
    if ( _dirIncludePatterns.size() > 0 )
    {
      return includeDir(_dirIncludePatterns, name);
    }
    return true;
  }

  /**
   * Exclude a file.
   * 
   * @param patterns
   * @param name
   * @param path - path to file (used for logging)
   * @return boolean
   */
  private boolean exclude(List<Pattern> patterns, String name, String path, boolean isDir)
  {
    for (Pattern pattern : patterns)
    {
      if (pattern.matcher(name).matches())
      {
        logger.info(String.format( "%s skipped because it matches %s exclude pattern %s", path, (isDir ? "dir" : "file"), pattern.pattern()));
        return true;
      }
    }
    return false;
  }
  
  /**
   * Excludes a file. 
   * 
   * @param patterns
   * @param name
   * @return boolean
   */
  private boolean exclude(List<Pattern> patterns, String name)
  {
    for (Pattern pattern : patterns)
    {
      if (pattern.matcher(name).matches())
      {
        logger.info(name + " skipped because it matches exclude pattern " + pattern.pattern());
        return true;
      }
    }
    return false;
  }

  /**
   * Includes a file.
   * 
   * @param patterns
   * @param name
   * @return boolean
   */
  private boolean include(List<Pattern> patterns, String name)
  {
    for (Pattern pattern : patterns)
    {
      // If a pattern's text contains "<NO_EXT>", any name without a dot is included. createPattern
      // leaves that marker unchanged.
      if (pattern.toString().indexOf("<NO_EXT>") != -1 
        && name.indexOf('.') == -1)
      {
        // No File Extension
        return true;
      }
      else if (pattern.matcher(name).matches())
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns true if the fileName can be included in the indexing process. In
   * other words, the file doesn't have a filename that matches one of the
   * patterns specified using addFilePattern(String pattern).
   * @param fileName
   * @return  boolean
  */
  public boolean includeFile(String fileName)
  {
    // Exclude patterns win; include patterns narrow the result only when at least one is set.
    if (exclude(_filesPatterns, fileName)) return false;
    if (_filesIncludePatterns.size() > 0 )
    {
      return include(_filesIncludePatterns, fileName);
    }
    return true;
  }
  
  /**
   * Returns true if the fileName can be included in the indexing process. In
   * other words, the file doesn't have a filename that matches one of the
   * patterns specified using addFilePattern(String pattern).
   * @param fileName
   * @param path - file path
   * @return  boolean
  */
  public boolean includeFile(String fileName, String path)
  {
    if (exclude(_filesPatterns, fileName ,path ,false)) return false;
    if (_filesIncludePatterns.size() > 0)
    {
      return include(_filesIncludePatterns, fileName);
    }
    return true;
  }
  
  /**
   * Returns whether or not the file should be included.
   * 
   * @param file
   * @return boolean
   */
  public boolean includeFile(ScmiFile file)
  {
    // check file size
    if ((file.getSize() != null) && ((file.getSize() / 1024) >= _sizeLimitInKb))
    {
      // Sizes are compared in whole kilobytes by integer division. With the default limit of 100,
      // a 102399-byte file (99 KB) passes and a 102400-byte file (100 KB) is skipped. A null size
      // is never skipped here.
      logger.info("File " + file + " skipped because it exceeds size limit of " + _sizeLimitInKb + "k.");
      return false;
    }

    // check directory matching
    File parentFile = new File(file.getPath()).getParentFile();
    // The whole parent path is tested, so an excluded name anywhere in it excludes the file. A
    // file without a parent is tested as the empty name.
    if (!includeDirectory(parentFile == null ? "" : parentFile.getPath())) 
    {
      return false;
    }
    
    // check filename pattern
    if (exclude(_filesPatterns, file.getName())) 
    {
      return false;
    }
    
    if (_filesIncludePatterns.size() > 0)
    {
      return include(_filesIncludePatterns, file.getName());
    }
    
    return true;
  }

  public void setSizeLimit(long sizeLimit)
  {
    // The value is in kilobytes.
    _sizeLimitInKb = sizeLimit;
  }

}
