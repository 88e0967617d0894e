/*
 * Runs the rest of the chain and, if it throws, logs the failure and writes a KAS error document
 * instead. An exception becomes a KasException: a KasException is reused, a ScmiException is
 * wrapped, and anything else is wrapped with its message and cause. Errors are not caught here.
 */
package net.ralrolin.scmi.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import net.ralrolin.scmi.exception.KasException;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.util.KasUtil;

import org.apache.log4j.Logger;

/**
 * Turns a failed KAS request into a KAS error-response.
 */
public class KasErrorFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(KasErrorFilter.class);

	public void init(FilterConfig filterConfig) {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		try {
			chain.doFilter(req, resp);
		} catch (Exception e) {
			LOGGER.error("KAS request failed.", e);
			KasException kasException;
			if (e instanceof KasException) {
				kasException = (KasException) e;
			} else if (e instanceof ScmiException) {
				kasException = new KasException((ScmiException) e);
			} else {
				kasException = new KasException(e.getMessage(), e);
			}
			// Drops body bytes already buffered so the error XML does not follow a partial answer;
			// headers and status are left as they were.
			resp.resetBuffer();
			resp.setContentType("text/xml; charset=UTF-8");
			KasUtil.writeErrorResponseXml(resp.getWriter(), KasUtil.createErrorResponse(1, kasException));
		}
	}

	public void destroy() {
	}
}
