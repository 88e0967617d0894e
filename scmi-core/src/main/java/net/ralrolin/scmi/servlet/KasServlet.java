/*
 * Answers POST requests by letting the application read the KAS XML from the body and write its
 * answer to the response writer. The content type is set before getWriter, because the writer's
 * charset is fixed once it is obtained.
 */
package net.ralrolin.scmi.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the KAS (user authentication) requests POSTed as XML documents.
 */
public class KasServlet extends AbstractScmiServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/xml; charset=UTF-8");
		getApplication().handleKasRequest(req.getInputStream(), resp.getWriter());
	}
}
