/*
 * Answers GET requests by handing the request and response unchanged to the application's CSV
 * download handling, which writes the whole response itself.
 */
package net.ralrolin.scmi.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands the mass-import download to the authentication handler.
 */
public class DownloadCSVServlet extends AbstractScmiServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		getApplication().handleDownloadCSVRequest(req, resp);
	}
}
