/*
 * Wraps Jetty's gzip filter so compression can be switched off by configuration: each request
 * reads the core's gzip flag again, then either uses the inherited compression or passes straight
 * down the chain.
 */
package net.ralrolin.scmi.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import net.ralrolin.scmi.IScmiCore;

/**
 * Gzips the responses of clients that accept it, when <code>scmi.gzip</code> is on.
 */
public class GzipFilter extends org.mortbay.servlet.GzipFilter {

	private FilterConfig _filterConfig;

	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		// Kept so doFilter can reach the servlet context holding the core; init must run before
		// the first doFilter.
		_filterConfig = filterConfig;
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		IScmiCore core = (IScmiCore) _filterConfig.getServletContext().getAttribute(AbstractScmiServlet.CORE_ATTRIBUTE);
		if (core.getConfiguration().isGzipEnabled()) {
			super.doFilter(req, resp, chain);
		} else {
			chain.doFilter(req, resp);
		}
	}
}
