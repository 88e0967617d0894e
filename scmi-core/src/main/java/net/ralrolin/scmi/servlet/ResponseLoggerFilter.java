/*
 * Wraps the response so that status codes passed to setStatus or sendError(int, String) are
 * recorded, runs the chain, and in a finally block logs method, URI, client address, the last
 * recorded status and elapsed milliseconds. The log line is written even when the chain throws.
 */
package net.ralrolin.scmi.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

/**
 * Logs each request with its client, its status and the time it took.
 */
public class ResponseLoggerFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(ResponseLoggerFilter.class);

	public void init(FilterConfig filterConfig) {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		// A one-element array lets the anonymous wrapper change a value this method reads later;
		// it starts at 200 because a response that never sets a status goes out as 200.
		final int[] status = { HttpServletResponse.SC_OK };
		HttpServletResponseWrapper response = new HttpServletResponseWrapper((HttpServletResponse) resp) {
			public void setStatus(int sc) {
				status[0] = sc;
				super.setStatus(sc);
			}

			public void sendError(int sc, String msg) throws IOException {
				status[0] = sc;
				super.sendError(sc, msg);
			}
		};
		HttpServletRequest request = (HttpServletRequest) req;
		long start = System.currentTimeMillis();
		try {
			chain.doFilter(req, response);
		} finally {
			LOGGER.info(request.getMethod() + " " + request.getRequestURI() + " from " + request.getRemoteAddr() + ": status "
					+ status[0] + " in " + (System.currentTimeMillis() - start) + " ms");
		}
	}

	public void destroy() {
	}
}
