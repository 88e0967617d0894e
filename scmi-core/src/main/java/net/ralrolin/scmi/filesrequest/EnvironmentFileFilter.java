package net.ralrolin.scmi.filesrequest;

import java.util.ArrayList;
import java.util.Arrays;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * File filtering using configuration properties.
 * 
 */
public class EnvironmentFileFilter extends DefaultFileFilter {

  private static final Logger LOGGER = Logger.getLogger(EnvironmentFileFilter.class);

  public static final String ENV_FILES_SIZELIMIT = "scmi.files.sizelimit";
  public static final String ENV_DIRS_EXCLUDE = "scmi.dirs.exclude";
  public static final String ENV_DIRS_INCLUDE = "scmi.dirs.include";
  public static final String ENV_FILES_EXCLUDE = "scmi.files.exclude";
  public static final String ENV_FILES_INCLUDE = "scmi.files.include";
  
  /**
   * Sets the include/exclude patterns by obtaining them from 
   * the given configuration.
   * Sets file size limit.
   * Includes file if:
   * <OL>
   * <LI>File size limit is not exceeded
   * <LI>No file extension and <NO_EXT> appears in any include pattern.
   * <LI>File matches any include pattern.
   * <LI>NO file matches any exclude pattern.
   *  </OL>
   * Includes dir if:
   * 
   * <OL> 
   * <LI>No dir matches any exclude pattern.
   * <LI>There are no include patterns specified.
   * <LI>Some dir or subdir matches some include pattern.
   * </OL>
   *  
   * If any exclude pattern is found that matches the name,
   * return false
   */
  public EnvironmentFileFilter(final IConfiguration configuration) {
    // Reads patterns from the scmi.* properties. All values are comma-separated lists, and an
    // empty value turns that group off.
    this(configuration, ENV_FILES_EXCLUDE, ENV_FILES_INCLUDE,
        ENV_DIRS_EXCLUDE, ENV_DIRS_INCLUDE, ENV_FILES_SIZELIMIT);
  }
  
  /**
   * Only the exclude and size-limit properties are read through this constructor.
   */
  public EnvironmentFileFilter(final IConfiguration configuration, 
      final String excludeFilesParameter,  
      final String excludeDirsParameter,
      final String fileSizelimitParameter) {                    
      // No built-in defaults: only configured patterns apply.
      super(false);
      init(configuration, excludeFilesParameter, "", 
          excludeDirsParameter, "", fileSizelimitParameter);
  }
  
  public EnvironmentFileFilter(final IConfiguration configuration, 
      final String excludeFilesParameter, 
      final String includeFileParameters,
      final String excludeDirsParameter,
      final String includeDirsParameter,
      final String fileSizelimitParameter) {
    super(false);
    init(configuration, excludeFilesParameter, includeFileParameters,
        excludeDirsParameter, includeDirsParameter, fileSizelimitParameter);
  }

  private void init(final IConfiguration configuration, 
      final String excludeFilesParameter, 
      final String includeFileParameters,
      final String excludeDirsParameter,
      final String includeDirsParameter,
      final String fileSizelimitParameter) {
    
    String excludeFiles = configuration.getProperty(excludeFilesParameter, "").trim();
    if(excludeFiles.equals("")) {
      LOGGER.debug("Turning off file excludes.");
    } else {
      LOGGER.debug("Setting exclude files to: " + excludeFiles);
      
      // Each entry is trimmed. An empty entry between commas, as in "a,,b", becomes an empty
      // pattern.
      String [] patterns = excludeFiles.split(",");
      
      for(String pattern : patterns) {
          addFilePattern(pattern.trim());
      }
    }
    
    String includeFiles = configuration.getProperty(includeFileParameters, "").trim();
    if(includeFiles.equals("")) {
       LOGGER.debug("Turning off file includes.");
    } 
    else {
       LOGGER.debug("Setting include files to: " + includeFiles);
       
       String[] incPatterns = includeFiles.split( "," );
       
       // Conflicts are found only by exact trimmed text, so "*.java" and "*.JAVA" are not flagged
       // even though matching ignores case. Exclude patterns are already added when this throws.
       if (excludeFiles.equals("") == false)
       {
         String[] excPatterns = excludeFiles.split( "," );
         
         for (int i = 0; i < excPatterns.length; i++)
         {
           excPatterns[i] = excPatterns[i].trim();
         }
         
         // match the exclude patterns and the include patterns
         ArrayList<String> excPatternList = new ArrayList<String>( Arrays.asList( excPatterns ));
         
         for (String incPattern : incPatterns)
         {
           if (excPatternList.contains( incPattern.trim() ))
           {
             String message = "files.exclude and files.include must be mutually exclusive";
             LOGGER.error(message);
             throw new ScmiException(ErrorType.INVALID_CONFIGURATION, message);
           }
         }
       }
       
       // if none of the include patterns exist in the exclude patterns, 
       // then we're good to store them away
       for (String pattern : incPatterns)
       {
         addFileIncludePattern(pattern.trim());
       }
    }
    
    String excludeDirs = configuration.getProperty(excludeDirsParameter, "").trim();
    
    if(excludeDirs.equals("")) {
      LOGGER.debug("Turning off directory excludes.");
    } else {
      LOGGER.debug("Setting exclude directories to: " + excludeDirs);
      
      String[] patterns = excludeDirs.split(",");
      
      for(String pattern : patterns) {
        addDirectoryPattern(pattern.trim());
      }
    }
    
    String includeDirs = configuration.getProperty(includeDirsParameter, "").trim();
    
    if(includeDirs.equals("")) 
    {
        LOGGER.debug("Turning off directory includes.");
    } 
    else 
    {
        LOGGER.debug("Setting include directories to: " + includeDirs);
        // this one should be comma separated
        String[] patterns =  includeDirs.split(",");
        // add a check to insure it not conflict with dirs.exclude
        checkDirExcInc(excludeDirs, patterns);
        for(String pattern : patterns) 
        {
          addDirectoryIncludePattern(pattern.trim());
        }
    }

      String sizeLimitText = configuration.getProperty(fileSizelimitParameter, "").trim();
      if(sizeLimitText.equals("")) 
      {
        LOGGER.debug("Turning off file size limit.");
      } else {
        LOGGER.debug("Setting file size limit to: " + sizeLimitText);

        if (!sizeLimitText.equals("")) {
          // The value is in kilobytes, e.g. "250" skips files of 256000 bytes or more. Non-numeric
          // text throws NumberFormatException from the constructor.
          setSizeLimit(Integer.parseInt(sizeLimitText));
        }
      }
  }
  
  
  
  /**
   * Takes pattern lists directly. Every argument must be non-null; pass "" to turn a group off. No
   * size limit is set here.
   */
  public EnvironmentFileFilter(String excludeFilesPattern, String includeFilesPattern,
      String excludeDirsPattern, String includeDirsPattern)
  {
    super(false);
    
    init(excludeFilesPattern, includeFilesPattern, excludeDirsPattern, includeDirsPattern);
    
  }
  /**
   * Sets the include/exclude patterns by obtaining them from
   * the arguments passed in.  
   * Includes file if:
   * <OL>
   * <LI>No file extension and <NO_EXT> appears in any include pattern.
   * <LI>File matches any include pattern.
   * <LI>NO file matches any exclude pattern.
   *  </OL>
   * Includes dir if:
   * 
   * <OL> 
   * <LI>No dir matches any exclude pattern.
   * <LI>There are no include patterns specified.
   * <LI>Some dir or subdir matches some include pattern.
   * </OL>
   *  
   * If any exclude pattern is found that matches the name,
   * return false
   */
  private void init(String excludeFiles, String includeFiles, String excludeDirs, String includeDirs)
  {
   
    if(excludeFiles.equals("")) 
    {
      LOGGER.debug("Turning off file excludes.");
    } else {
      LOGGER.debug("Setting exclude files to: " + excludeFiles);
      
      String [] patterns = excludeFiles.split(",");
      
      for(String pattern : patterns) {
          addFilePattern(pattern.trim());
      }
    }
    
    if(includeFiles.equals("")) {
       LOGGER.debug("Turning off file includes.");
    } 
    else {
       LOGGER.debug("Setting include files to: " + includeFiles);
       
       String[] incPatterns = includeFiles.split( "," );
       
       if (excludeFiles.equals("") == false)
       {
         String[] excPatterns = excludeFiles.split( "," );
         
         for (int i = 0; i < excPatterns.length; i++)
         {
           excPatterns[i] = excPatterns[i].trim();
         }
         
         // match the exclude patterns and the include patterns
         ArrayList<String> excPatternList = new ArrayList<String>( Arrays.asList( excPatterns ));
         
         for (String incPattern : incPatterns)
         {
           if (excPatternList.contains( incPattern.trim() ))
           {
             String message = "files.exclude and files.include must be mutually exclusive";
             LOGGER.error(message);
             throw new ScmiException(ErrorType.INVALID_CONFIGURATION, message);
           }
         }
       }
       
       // if none of the include patterns exist in the exclude patterns, 
       // then we're good to store them away
       for (String pattern : incPatterns)
       {
         addFileIncludePattern(pattern.trim());
       }
    }
    
    if(excludeDirs.equals("")) {
      LOGGER.debug("Turning off directory excludes.");
    } else {
      LOGGER.debug("Setting exclude directories to: " + excludeDirs);
      
      String[] patterns = excludeDirs.split(",");
      
      for(String pattern : patterns) {
        addDirectoryPattern(pattern.trim());
      }
    }
    
    if(includeDirs.equals("")) 
    {
        LOGGER.debug("Turning off directory includes.");
    } 
    else 
    {
        LOGGER.debug("Setting include directories to: " + includeDirs);
        // this one should be comma separated
        String[] patterns =  includeDirs.split(",");
        // add a check to insure it not conflict with dirs.exclude
        checkDirExcInc(excludeDirs, patterns);
        for(String pattern : patterns) 
        {
          addDirectoryIncludePattern(pattern.trim());
        }
    }

    
  }
  
  /**
   * Compares exact trimmed pattern texts and throws on the first include directory that also
   * appears in the exclude list.
   */
  public void checkDirExcInc(String excludeDirs, String[] includeDirs)
  {
    // if the exclude isn't blank and the include isn't null
    if (StringUtils.isNotBlank(excludeDirs) && null != includeDirs)
    {
      String[] excDirPatterns = excludeDirs.split( "," );
      
      for (int i = 0; i < excDirPatterns.length; i++)
      {
        excDirPatterns[i] = excDirPatterns[i].trim();
      }
  
      // match the exclude patterns and the include patterns
      ArrayList<String> excDirPatternList = new ArrayList<String>( Arrays.asList( excDirPatterns ));
  
      for (String incDirPattern : includeDirs)
      {
        // an include pattern that is also excluded is a configuration error
        if (excDirPatternList.contains( incDirPattern.trim() ))
        {
          String message = "dirs.exclude and dirs.include must be mutually exclusive.";
          LOGGER.error(message);
          throw new ScmiException(ErrorType.INVALID_CONFIGURATION, message);
        }
      }                                                                           
    }
  }
  
}
