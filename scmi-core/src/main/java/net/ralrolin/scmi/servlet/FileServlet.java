/*
 * Streams a file's bytes for GET requests: query parameters are copied into a map, projectUid
 * picks the project handler, and that handler writes the content to the response as an octet
 * stream. A missing or unknown projectUid gives 404; other exceptions from the handler become
 * ServletException, while IOException is rethrown unchanged.
 */
package net.ralrolin.scmi.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.ralrolin.scmi.IProjectHandler;

/**
 * Serves the contents of a file listed in a files-response, through the download handler its URL names.
 */
public class FileServlet extends AbstractScmiServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, String> parameters = new HashMap<String, String>();
		for (Enumeration<?> names = req.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			// getParameter keeps only the first value of a repeated parameter, so a=1&a=2 puts a=1
			// in the map.
			parameters.put(name, req.getParameter(name));
		}
		String projectUid = parameters.get("projectUid");
		IProjectHandler projectHandler = projectUid == null ? null : getApplication().getProjectHandlerManager().getProjectHandler(projectUid);
		if (projectHandler == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No project handler for projectUid " + projectUid);
			return;
		}
		resp.setContentType("application/octet-stream");
		try {
			projectHandler.handleFile(resp.getOutputStream(), parameters);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}
	}
}
