/*
 * Expands a tar stream into a directory, gunzipping it first when the name ends in .gz or .tgz,
 * and reports by name suffix which archives it takes. untar walks the entries in order, making
 * directories or copying file contents, and stamps each with its entry's modification time.
 * Entries that resolve outside the target are skipped. A read failure partway through only logs a
 * warning and keeps what was already written, while a bad gzip header becomes an ScmiException.
 */
package net.ralrolin.scmi.plugin.zipcrawl;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

/**
 * Utility to expand a tar file within a directory.
 */
public class UntarUtil
{
    private static final Logger LOGGER = Logger.getLogger(UntarUtil.class);

    /**
     * Matched against the lower-cased end of a name by canHandle, so "lib.TGZ" matches but a bare
     * "lib.gz" does not.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = new HashSet<String>(Arrays.asList(
                    new String[] { ".tar", ".tar.gz", ".tgz" }));

    /**
     * Extract the specified tar file (represented by inputStream) into a normal directory
     * 
     * @param originalPath - name of the tar (or tar.gz) file we're processing
     * @param inputStream - stream containing the data for the tar.gz file from SCM
     * @param outputPath - directory to extract the data into
     */
    public static void untar(String originalPath, InputStream inputStream, String outputPath)
    {
        try
        {
            File outputDir = new File(outputPath);
            LOGGER.info("Expanding " + originalPath + " to " + outputDir.getPath());

            // ".tar.gz" is covered by the ".gz" test; a plain ".tar" is read raw.
            if (originalPath.toLowerCase().endsWith(".gz")
                            || originalPath.toLowerCase().endsWith(".tgz"))
            {
                // GZIPInputStream reads the header here, so a non-gzip stream fails now with an
                // IOException that the outer catch turns into an ScmiException.
                inputStream = new GZIPInputStream(inputStream);
            }

            TarInputStream tarInputStream = null;

            // IOExceptions from reading or writing entries stop here, leaving the files extracted
            // so far in place.
            try
            {
                tarInputStream = new TarInputStream(inputStream);

                TarEntry entry = tarInputStream.getNextEntry();

                while (entry != null)
                {
                    String fileName = entry.getName();
                    // The check below compares canonical paths with a trailing separator. For
                    // outputDir "/tmp/out" it rejects "../x" and a sibling such as "/tmp/out2/x",
                    // and it also rejects an entry that names outputDir itself.
                    File outFile = new File(outputDir, fileName);

                    // Skip entries that would end up outside the output directory
                    if (!outFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator))
                    {
                        LOGGER.warn("Skipping tar entry outside of " + outputDir.getPath() + ": " + fileName);
                        // Must advance before continue, or the loop would test the same entry
                        // forever.
                        entry = tarInputStream.getNextEntry();
                        continue;
                    }

                    if (entry.isDirectory())
                    {
                        outFile.mkdirs();
                    }
                    else
                    {
                        // Make sure parent dirs. exist
                        outFile.getParentFile().mkdirs();
                        // Parents are created first because a file entry may come without a
                        // directory entry before it; an existing file at that path is overwritten.
                        FileOutputStream outputStream = new FileOutputStream(outFile);
                        try
                        {
                            // Copies only the current entry's bytes; the next getNextEntry moves
                            // past it.
                            tarInputStream.copyEntryContents(outputStream);
                        }
                        finally
                        {
                            ScmiUtil.safeClose(outputStream);
                        }
                    }

                    // Set after the contents are written, because writing would change the file's
                    // modification time.
                    outFile.setLastModified(entry.getModTime().getTime());
                    entry = tarInputStream.getNextEntry();
                }
            }
            catch (IOException e)
            {
                LOGGER.warn("The tar file " + originalPath + " is corrupted and can't be extracted fully.");
            }
            finally
            {
                // tarInputStream is still null if its constructor failed.
                ScmiUtil.safeClose(tarInputStream);
            }
        }
        catch (IOException e)
        {
            // Only errors raised before the inner try, such as the gzip header read, get here.
            throw new ScmiException(ErrorType.SCM_CONNECTION_ERROR, "Could not extract " + originalPath, e);
        }
        finally
        {
            // When wrapped, this closes the gzip stream and so also the stream that was passed in.
            ScmiUtil.safeClose(inputStream);
        }
    }


    public static boolean canHandle(String name)
    {
        for (String extension : SUPPORTED_EXTENSIONS)
        {
            if (name.toLowerCase().endsWith(extension))
            {
                return true;
            }
        }

        return false;
    }
}
