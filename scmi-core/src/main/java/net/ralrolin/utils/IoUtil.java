package net.ralrolin.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * Stateless helpers for copying streams, closing resources quietly and encoding URI paths as
 * UTF-8.
 */
public class IoUtil {
    private static final Logger LOGGER = Logger.getLogger(IoUtil.class);
    public static final int DEFAULT_BUFFER_SIZE = 16 * 1024;

    /**
     * Reads until end of input and closes or flushes neither stream. The count is an int, so a
     * copy of more than Integer.MAX_VALUE bytes returns a wrapped value.
     */
    public static int copy(InputStream input, OutputStream output)
    throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Safely close a closable object and log a message if
     * any Throwable thrown.
     *
     * @param closeable the resource to close
     */
    public static void safeClose(final Closeable closeable) {
        // A null resource is skipped, so callers may pass one that was never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final Throwable t) {
                LOGGER.warn("Exception during close: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Encode the given URI (or URI path element) using "UTF-8".
     *
     * <p>This method separates the given URI into path elements, and
     * separately URL-encodes each.  It does not encode the forward
     * slashes ('/') that separate the path elements.</p>
     *
     * @param rawString the URI (or path element) to encode
     * @return the given <code>rawString</code> with each path element
     * URL-encoded, and unescaped forward slashes between the elements
     */
    public static String encodeUri(final String rawString) {
        final StringBuilder uri = new StringBuilder();
        int curOffset = 0;
        // Every '/' ends a segment, so repeated or trailing slashes are kept as they are: "my
        // dir//a+b/" becomes "my%20dir//a%2Bb/".
        for (int endOffset = rawString.indexOf('/', curOffset); endOffset != -1; endOffset = rawString.indexOf('/', curOffset)) {
            uri.append(urlEncode(rawString.substring(curOffset, endOffset)));
            uri.append('/');
            curOffset = endOffset + 1;
        }
        uri.append(urlEncode(rawString.substring(curOffset)));

        return uri.toString();
    }

    /**
     * A simple wrapper around <code>URLEncoder.encode(pathElement,
     * "UTF-8")</code>, spaces as "%20", that logs any encoding errors and returns the
     * original pathElement without any encoding on error.
     *
     * @param pathElement UTF-8 string to encode
     * @return the encoded pathElement or the original on error
     */
    public static String urlEncode(String pathElement) {
        try {
            // URLEncoder turns a literal '+' into "%2B" before this replace runs, so only the '+'
            // that stands for a space becomes "%20": "a b+c" gives "a%20b%2Bc".
            return URLEncoder.encode(pathElement, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            LOGGER.error("Can't encode URL path element using UTF-8!");
            return pathElement;
        }
    }

}
