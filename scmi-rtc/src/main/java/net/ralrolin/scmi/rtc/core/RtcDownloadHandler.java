/*
 * Serves file contents for the RTC connector from files kept under the project's state directory,
 * which acts as a local cache. There are two request paths. downloadRemoteFile maps a full file
 * URL onto the cache by replacing the project location prefix with the state directory path.
 * createFileInputStream resolves a relative path taken from the filename parameter that
 * addUrlParameters writes. Both paths use isWithin to confirm that the resolved file lies inside
 * the base directory before opening it.
 */
package net.ralrolin.scmi.rtc.core;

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
import net.ralrolin.scmi.rtc.util.Constants;

import org.apache.log4j.Logger;

/**
 * Downloader for RTC repos. Serves file contents from the project's local cache.
 * <p/>
 * <p><b>Configuration:</b></p>
 * <table summary="configuration parameter overview" border="1">
 * <tr><th>Parameter Name</th><th>Mandatory</th><th>Description</th><th>Valid Values</th><th>Default Value</th></tr>
 * <tr><td>filename</td><td>yes</td><td>File name relative to project root dir.</td><td>&nbsp;</td><td>&nbsp;</td></tr>
 * </table>
 *
 */
public class RtcDownloadHandler extends AbstractDownloadHandler {

    private Logger logger = Logger.getLogger(RtcDownloadHandler.class);

    protected InputStream downloadRemoteFile(String fileurl, String revision) throws Exception {

		RTCProjectHandler projectHandler = getProjectHandler();
		String workingCopyPath = projectHandler.getProjectStateDirectory().getAbsolutePath();
		String location = projectHandler.getProject().getLocation();
		if (location.endsWith(File.separator))
			location = location.substring(0, location.length() - 1);

		// The project location, minus one trailing separator, is cut off the front of fileurl and
		// the rest is appended to the state directory path. For example, location /repo/, url
		// /repo/src/A.java and state directory /state give /state/src/A.java. A url shorter than
		// the location makes substring throw StringIndexOutOfBoundsException.
		String filePath = fileurl.substring(location.length());

		filePath = workingCopyPath + filePath;

		File file = new File(filePath);
		if (!isWithin(projectHandler.getProjectStateDirectory(), file)) {
			throw new IOException(String.format("Invalid file path: '%s'", fileurl));
		}

		// The file is read into a buffer sized by available() and closed before returning. The
		// caller gets a ByteArrayInputStream that holds no open file handle.
		InputStream in = new FileInputStream(file);
		byte[] bytes;
		int length;
		try {
			bytes = new byte[in.available()];
			length = in.read(bytes);
		} finally {
			in.close();
		}

		logger.debug("call the downloadRemoteFile and the file is " + fileurl + " revision: " + revision + " length: " + length);
		return new ByteArrayInputStream(bytes);
	}

    @Override
    public RTCProjectHandler getProjectHandler() {
        return (RTCProjectHandler) super.getProjectHandler();
    }

    public String getId() {
        return Constants.DOWNLOAD_ID;
    }

    /**
     * Only the filename parameter is read. Without it, the request fails with an INTERNAL_ERROR
     * ScmiException.
     */
    public InputStream createFileInputStream(Map<String, String> map) throws Exception {
        String filename = map.get(Constants.PARAM_FILENAME);
        if (filename != null) {
            logger.debug("Downloading file " + filename);
            return createFileInputStream(filename);
        }
        throw new ScmiException(ErrorType.INTERNAL_ERROR, "Parameter 'filename' or 'fileUrl' is missing.");
    }

    /**
     * The relative path is joined to the working copy directory, which getWorkingCopyDirectory
     * creates if it is absent. A path that resolves outside that directory, such as ../other, is
     * refused before the existence check.
     */
    protected InputStream createFileInputStream(String fileRelPath) throws Exception {

        File workingCopyDirectory = getProjectHandler().getWorkingCopyDirectory();
        String filePath = workingCopyDirectory + File.separator + fileRelPath;
        File file = getProjectHandler().createFile(filePath);

        if (!isWithin(workingCopyDirectory, file)) {
            throw new IOException(String.format("Invalid file path: '%s'", fileRelPath));
        }

        if (!file.exists()) {
            throw new IOException(String.format("Could not find file: '%s' at path: '%s'", fileRelPath, file.getAbsolutePath()));
        }
        return new FileInputStream(file);
    }

    /**
     * Stores the file's path under the same key that createFileInputStream(Map) reads back, so a
     * request built from these parameters resolves to the cached file.
     */
    protected void addUrlParameters(ScmiFile file, Map<String, String> parameters) {
        parameters.put(Constants.PARAM_FILENAME, file.getPath());
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator-terminated prefix stops a sibling like /state2/x from matching base /state, and
     * the base directory itself counts as within.
     */
    private static boolean isWithin(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

}
