/*
 * Serves a download by opening the file at the path made of the filename with the revision
 * appended, with no separator added. For example filename "a.c" and revision "\main\4" give
 * "a.c\main\4". A null revision or a path that does not exist fails with an IOException.
 */
package net.ralrolin.scmi.clearcase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.ralrolin.scmi.downloadrequest.AbstractFilenameRevisionDownloadHandler;

/**
 * Download handler that reads a file from the file system, found by appending
 * the revision to the filename.
 */
public class ClearcaseDownloadHandler extends AbstractFilenameRevisionDownloadHandler {

    public static File createFile(final String filename, final String revision) throws IOException {
        // A null revision is rejected, but an empty revision yields the bare filename.
        if (null == revision) {
            throw new IOException("Could not create a file stream to a file without a given revision.");
        }
        return new File(filename + revision);
    }
    
    @Override
    protected InputStream createFileInputStream(String filename, String revision)
    throws Exception {
        final File f = createFile(filename, revision);
        // Checks existence first so that the error message names both the filename and the
        // revision.
        if (! f.exists()) {
            throw new IOException("Could not find filename: " + filename + " at revision " + revision);
        }
        return new FileInputStream(f);
    }
    
}
