/*
 * Serves file contents for the Git plugin from the project's state directory, which holds the
 * working copy. addUrlParameters stores a file's path under 'filename', createFileInputStream(Map)
 * reads it back and opens that file, and downloadRemoteFile maps a remote file URL onto the same
 * directory. Both routes check the target with isInsideDirectory before any file is opened.
 */
package net.ralrolin.scmi.git.handler.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.downloadrequest.AbstractDownloadHandler;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

public class GitDownloadHandler extends AbstractDownloadHandler {

    private Logger logger = Logger.getLogger(GitDownloadHandler.class);

    /**
     * The revision is only logged; the content is whatever the working copy holds now.
     */
    protected InputStream downloadRemoteFile(String fileurl, String revision) throws Exception {
        logger.debug("downloadRemoteFile()");

        GitProjectHandler projectHandler = getProjectHandler();

        String workingCopyPath = projectHandler.getProjectStateDirectory().getAbsolutePath();

        String location = projectHandler.getProject().getLocation();
        // Dropping one trailing separator keeps the substring below from cutting the leading
        // separator off the relative part. Example: location '/repo/' becomes '/repo', URL
        // '/repo/src/A.java' yields '/src/A.java', and with state dir '/state/p1' the file is
        // '/state/p1/src/A.java'. A URL shorter than the location throws
        // StringIndexOutOfBoundsException.
        if (location.endsWith(File.separator)) {
            location = location.substring(0, location.length() - 1);
        }
        String filePath = fileurl.substring(location.length());

        filePath = workingCopyPath + filePath;

        File file = new File(filePath);
        if (!isInsideDirectory(projectHandler.getProjectStateDirectory(), file)) {
            throw new IOException(String.format("Could not find file: '%s'", fileurl));
        }
        InputStream in = new FileInputStream(file);
        // The bytes come from a single read sized by in.available() and are returned as an
        // in-memory stream, so the file handle is closed before returning.
        byte[] bytes = new byte[in.available()];
        int length = in.read(bytes);
        logger.debug("Call the downloadRemoteFile and the file is " + fileurl + " revision: " + revision + " length: " + length);
        ScmiUtil.safeClose(in);

        return new ByteArrayInputStream(bytes);
    }

    @Override
    public GitProjectHandler getProjectHandler() {
        logger.debug("getProjectHandler()");
        return (GitProjectHandler) super.getProjectHandler();
    }

    public String getId() {
        logger.debug("getId()");
        return "git_download";
    }

    public InputStream createFileInputStream(Map<String, String> map) throws Exception {
        logger.debug("createFileInputStream()");
        String filename = map.get("filename");
        if (filename == null) {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Parameter 'filename' or 'fileUrl' is missing.");
        }
        logger.debug("Downloading file " + filename);
        return createFileInputStream(filename);
    }

    protected InputStream createFileInputStream(String filename) throws Exception {
        logger.debug("createFileInputStream()");
        File baseDir = getProjectHandler().getProjectStateDirectory();
        File file = new File(baseDir, filename);
        if (!isInsideDirectory(baseDir, file)) {
            throw new IOException(String.format("Could not find file: '%s'", filename));
        }
        if (!file.exists()) {
            throw new IOException(String.format("Could not find file: '%s' at path: '%s'", filename, file.getAbsolutePath()));
        }
        return new FileInputStream(file);
    }

    protected void addUrlParameters(ScmiFile file, Map<String, String> map) {
        logger.debug("addUrlParameters()");
        map.put("filename", file.getPath());
    }

    /**
     * Canonical paths resolve '..' and symlinks before the comparison; the separator-terminated
     * prefix keeps '/state/p1x/a' from passing as inside '/state/p1'.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
}
