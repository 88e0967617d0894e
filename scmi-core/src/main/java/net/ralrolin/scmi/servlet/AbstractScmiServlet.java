/*
 * Gives subclasses the shared core stored in the servlet context, and through it the configuration
 * and the application; each getter reads the context attribute again on every call.
 */
package net.ralrolin.scmi.servlet;

import javax.servlet.http.HttpServlet;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IScmiApplication;
import net.ralrolin.scmi.IScmiCore;

/**
 * Base of the SCMI servlets: the core is the servlet context's attribute <code>scmi.core</code>.
 */
public abstract class AbstractScmiServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static final String CORE_ATTRIBUTE = "scmi.core";

	protected IScmiCore getCore() {
		// The attribute must be set before the first request, since getConfiguration and
		// getApplication call methods on this result without a null check.
		return (IScmiCore) getServletContext().getAttribute(CORE_ATTRIBUTE);
	}

	protected IConfiguration getConfiguration() {
		return getCore().getConfiguration();
	}

	protected IScmiApplication getApplication() {
		return getCore().getApplication();
	}
}
