/*
 * Overrides service instead of doGet, so a request of any HTTP method gets a 404 whose message
 * quotes the requested URI.
 */
package net.ralrolin.scmi.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers every URL that no other servlet serves.
 */
public class ErrorServlet extends AbstractScmiServlet {

	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown URL: " + req.getRequestURI());
	}
}
