/*
 * Download handler keyed by file path and revision: addUrlParameters stores them under "filename"
 * and "revision", and createFileInputStream reads them back, requires the filename, logs, and
 * passes both to the abstract two-argument method. Its id is null, so URLs carry no handler
 * parameter.
 */
package net.ralrolin.scmi.downloadrequest;

import java.io.InputStream;
import java.util.Map;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;

import org.apache.log4j.Logger;

public abstract class AbstractFilenameRevisionDownloadHandler extends AbstractDownloadHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractFilenameRevisionDownloadHandler.class);

    public static final String PARAM_FILENAME = "filename";
    public static final String PARAM_REVISION = "revision";

    @Override
    public final InputStream createFileInputStream(final Map<String, String> urlParameters) throws Exception {
        final String filename = urlParameters.get(PARAM_FILENAME);
        // A missing filename raises ScmiException with INTERNAL_ERROR; a missing revision is
        // passed on as null.
        if (filename == null) {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Parameter '" + PARAM_FILENAME + "' is missing.");
        }
        final String revision = urlParameters.get(PARAM_REVISION);
        LOGGER.info("Downloading file " + filename + ", revision=" + revision);
        return createFileInputStream(filename, revision);
    }

    protected abstract InputStream createFileInputStream(String filename, String revision) throws Exception;

    @Override
    protected void addUrlParameters(final ScmiFile file, final Map<String, String> urlParameters) {
        // Overwrites any same-named keys taken from the file's own URL parameters.
        urlParameters.put(PARAM_FILENAME, file.getPath());
        urlParameters.put(PARAM_REVISION, file.getRevision());
    }

    @Override
    public String getId() {
        return null;
    }
}
