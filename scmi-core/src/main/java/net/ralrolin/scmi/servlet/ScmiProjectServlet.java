package net.ralrolin.scmi.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the SCMI requests POSTed as XML documents.
 */
public class ScmiProjectServlet extends AbstractScmiServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Set before the output stream is taken. The address always includes the port, even the
		// scheme's default one.
		resp.setContentType("text/xml; charset=UTF-8");
		// the address is the prefix of every file URL in the response
		String address = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath();
		getApplication().handleRequest(address, req.getInputStream(), resp.getOutputStream());
	}
}
