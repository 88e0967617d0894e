/*
 * Download handler with no id that can build URLs but throws UnsupportedOperationException
 * whenever asked to open a file stream.
 */
package net.ralrolin.scmi.downloadrequest;

import java.io.InputStream;
import java.util.Map;

public class EmptyDefaultDownloadHandler extends AbstractDownloadHandler {

    @Override
    public InputStream createFileInputStream(final Map<String, String> urlParameters) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getId() {
        return null;
    }
}
