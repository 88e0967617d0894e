/*
 * Contract for per-project download handlers: set up with a project handler, build parameter maps
 * and URLs for a file, open file streams from a file or a parameter map, and report an id.
 */
package net.ralrolin.scmi.downloadrequest;

import java.io.InputStream;
import java.util.Map;

import net.ralrolin.scmi.IDisposable;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.ScmiFile;

public interface IDownloadHandler extends IDisposable {

    void init(IProjectHandler projectHandler);

    InputStream createFileInputStream(final ScmiFile file) throws Exception;

    Map<String, String> createUrlParameterMap(final ScmiFile file);

    InputStream createFileInputStream(Map<String, String> urlParameters) throws Exception;

    String createUrl(final String serverName, final ScmiFile file);

    String getId();
}
