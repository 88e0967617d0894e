/*
 * Builds download URLs and parameter maps for files. createUrlParameterMap copies the file's own
 * URL parameters and then lets the addUrlParameters hook add or overwrite entries;
 * createFileInputStream for a file feeds that map to the map-based variant subclasses implement.
 * createUrl joins the server name and the project's file URL prefix, then appends the parameters
 * plus the handler id and projectUid. init must be called before createUrl, which reads the
 * project handler.
 */
package net.ralrolin.scmi.downloadrequest;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.utils.IoUtil;

public abstract class AbstractDownloadHandler implements IDownloadHandler {

    public static final String PARAM_HANDLER = "handler";

    private IProjectHandler _projectHandler;

    @Override
    public final InputStream createFileInputStream(final ScmiFile file) throws Exception {
        return createFileInputStream(createUrlParameterMap(file));
    }

    @Override
    public final Map<String, String> createUrlParameterMap(final ScmiFile file) {
        // LinkedHashMap keeps insertion order, so parameters appear in the URL in a stable order.
        final Map<String, String> urlParameters = new LinkedHashMap<String, String>();
        urlParameters.putAll(file.getUrlParameters());
        addUrlParameters(file, urlParameters);
        return urlParameters;
    }

    protected void addUrlParameters(final ScmiFile file, final Map<String, String> urlParameters) {
        // does nothing by default
    }

    @Override
    public final String createUrl(final String serverName, final ScmiFile file) {
        final StringBuilder url = new StringBuilder();
        url.append(serverName);
        url.append(getProjectHandler().getProjectConfiguration().getFileUrlPrefix());
        url.append("?");
        // handler and projectUid are put after the file and hook entries, so they overwrite
        // same-named entries; a key already present keeps its original position.
        final Map<String, String> parameterMap = new LinkedHashMap<String, String>(createUrlParameterMap(file));
        if (getId() != null) {
            parameterMap.put(PARAM_HANDLER, getId());
        }
        parameterMap.put("projectUid", getProjectHandler().getProjectUid());
        // Joins encoded key=value pairs with '&', with no separator before the first pair.
        boolean first = true;
        for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
            if (first) {
                first = false;
            } else {
                url.append("&");
            }
            url.append(IoUtil.urlEncode(entry.getKey())).append("=").append(IoUtil.urlEncode(entry.getValue()));
        }
        return url.toString();
    }

    @Override
    public void init(final IProjectHandler projectHandler) {
        if (projectHandler == null) {
            throw new NullPointerException();
        }
        _projectHandler = projectHandler;
    }

    public IProjectHandler getProjectHandler() {
        return _projectHandler;
    }

    @Override
    public void dispose() {
        // do nothing by default
    }
}
