/*
 * Lists and opens the files of a directory tree on the local disk, rooted at a repository
 * directory that the constructor checks exists and is a directory. Each caller's parent path is
 * resolved against that root. listDirectories returns names of subdirectories and filters
 * symlinked ones by where they really point. listFiles turns each plain file into an ADDED
 * ScmiFile whose path is relative to the root. getInputStream opens a file by its relative path
 * and ignores the revision, so it always reads the current content.
 */
package net.ralrolin.scmi.filesrequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

public final class FilesystemFileProvider implements IFileProvider
{
    private static final Logger logger = Logger.getLogger(FilesystemFileProvider.class);
    /**
     * Configuration key read on each listDirectories call; only the exact string "true" lets
     * directories that resolve outside the listed directory through.
     */
    public static final String PROP_OUTLINK_ENABLED = "scmi.outlinksEnabled";
    private File _repository;
    private IConfiguration _configuration;

    public FilesystemFileProvider(IConfiguration configuration, File repository)
    {
        _repository = repository;
        _configuration = configuration;

        if(!_repository.exists())
        {
            throw new IllegalArgumentException("The directory " + _repository.getPath() + " does not exist.");
        }

        if(!_repository.isDirectory())
        {
            throw new IllegalArgumentException(_repository.getPath() + " is not a directory.");
        }
    }

    public List<String> listDirectories(File parent)
    {
        try
        {
            // The directory is made canonical so it can be compared by prefix with each child's
            // canonical path below.
            File currentDirectory = new File(_repository, parent.getPath()).getCanonicalFile();
            File[] filesAndDirectories = listFilesInternal(currentDirectory);
            List<String> directories = new ArrayList<String>();

            for(File fileOrDirectory : filesAndDirectories)
            {
                // A File from listFiles reports exists() false when it is a link whose target is
                // missing, so such entries are logged and left out.
                if(!fileOrDirectory.exists())
                {
                    logger.warn("The link " + fileOrDirectory.getAbsolutePath() + " points to a nonexisting file or directory");
                }
                else if(fileOrDirectory.isDirectory())
                {
                    // Resolving links here is what exposes where a symlinked directory really
                    // points.
                    File canonicalFile = fileOrDirectory.getCanonicalFile();
                    String canonicalPrefix = canonicalFile.getPath();
                    String currentDirPrefix = currentDirectory.getPath();

                    // A link that leaves the listed directory could reach anywhere on disk,
                    // including an ancestor that would make the tree recurse without end.
                    if(!isParent(currentDirPrefix, canonicalPrefix))
                    {
                        if(_configuration.getProperty(PROP_OUTLINK_ENABLED, "false").equals("true"))
                        {
                            directories.add(fileOrDirectory.getName());
                        }
                        else
                        {
                            logger.warn("Ignoring directory " + fileOrDirectory.getPath() + " because it links outside the current directory. currentDirectory=" + currentDirPrefix + ", link=" + canonicalPrefix);
                        }
                    }
                    else
                    {
                        // isParent is true when both paths are equal, so a link back to the
                        // current directory has to be caught here; listing it would nest the same
                        // directory forever.
                        if(canonicalPrefix.equals(currentDirPrefix))
                        {
                            logger.warn("Ignoring directory " + fileOrDirectory.getPath() + " because it links to the current directory. currentDirectory=" + currentDirPrefix);
                        }
                        else
                        {
                            directories.add(fileOrDirectory.getName());
                        }
                    }
                }
            }

            return directories;
        }
        catch(IOException e)
        {
            // Canonicalisation failures become an ScmiException; the IOException is not attached
            // as the cause.
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to list directories of repository=" + _repository.getPath() + ", path=" + parent.getPath());
        }
    }

    /**
     * Prefix test on path strings that respects whole path segments. Example: parent "/repo/a" and
     * directory "/repo/ab" become "/repo/a/" and "/repo/ab/", which gives false; "/repo/a/b"
     * becomes "/repo/a/b/", which gives true; "/repo/a" itself also gives true.
     */
    public static boolean isParent(String parent, String directory)
    {
        //Normalize '\' separators to '/' so both paths compare alike.
        parent = parent.replaceAll(Pattern.quote("\\"), "/");
        directory = directory.replaceAll(Pattern.quote("\\"), "/");

        // Appending "/" to both paths stops a sibling with a longer name from matching as a child.
        if(!parent.endsWith("/"))
        {
            parent = parent + "/";
            directory = directory + "/";
        }

        return directory.startsWith(parent);
    }

    public List<ScmiFile> listFiles(File parent)
    {
        // The path is not canonicalised here, so each child's getPath still begins with the
        // repository path as extractFilename requires.
        File currentDirectory = new File(_repository, parent.getPath());
        File[] filesAndDirectories = listFilesInternal(currentDirectory);
        List<ScmiFile> files = new ArrayList<ScmiFile>();

        for(File fileOrDirectory : filesAndDirectories)
        {
            if(fileOrDirectory.isFile())
            {
                // The modification time is passed twice, once formatted as a UTC string and once
                // as raw milliseconds.
                files.add(new ScmiFile(EventType.ADDED, extractFilename(_repository.getPath(), fileOrDirectory.getPath()), ScmiUtil.formatUtc(new Date(fileOrDirectory.lastModified())), fileOrDirectory.length(), fileOrDirectory.lastModified()));
            }
        }

        return files;
    }

    /**
     * Strips the repository prefix plus one separator. Example: repository "/repo" and file
     * "/repo/src/A.java" give a prefix "/repo/" of length 6, which leaves "src/A.java". The file
     * must begin with the repository path, or the wrong characters are cut.
     */
    public static String extractFilename(String repository, String file)
    {
        if(!repository.endsWith("/") && !repository.endsWith("\\"))
        {
            repository = repository + "/";
        }

        return file.substring(repository.length());
    }

    private File[] listFilesInternal(File directory)
    {
        // File.listFiles returns null when the directory cannot be read or is not a directory; an
        // empty array lets the callers loop without a null check.
        File[] filesAndDirectories = directory.listFiles();
        if(filesAndDirectories == null)
        {
            logger.warn("No permissions to list directory " + directory.getAbsolutePath());
            return new File[0];
        }
        return filesAndDirectories;
    }

    public InputStream getInputStream(String file, String revision) throws FileNotFoundException
    {
        // The file is resolved against the repository root and the revision is not used.
        return new FileInputStream(new File(_repository, file));
    }

    /**
     * Nothing is held open between calls, so there is nothing to release.
     */
    public void dispose()
    {
    }
}
