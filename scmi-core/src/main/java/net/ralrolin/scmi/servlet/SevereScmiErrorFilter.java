/*
 * Catches every Throwable from the rest of the chain, Errors included, and logs it as fatal. If
 * the response is not yet committed, it is replaced with status 500 and an XML error document,
 * using a separate error type for OutOfMemoryError. A failure while writing that error is only
 * logged, so nothing propagates from this filter.
 */
package net.ralrolin.scmi.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

/**
 * Last line of defence: a failure that escapes a request is logged and answered with HTTP 500 and an error-response.
 */
public class SevereScmiErrorFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(SevereScmiErrorFilter.class);

	public void init(FilterConfig filterConfig) {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) {
		try {
			chain.doFilter(req, resp);
		} catch (Throwable t) {
			LOGGER.fatal("Severe error while answering a request.", t);
			// Once committed, the headers have gone out and reset would throw
			// IllegalStateException, so the client keeps whatever was already sent.
			if (resp.isCommitted()) {
				return;
			}
			try {
				resp.reset();
				((HttpServletResponse) resp).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				resp.setContentType("text/xml; charset=UTF-8");
				ErrorType errorType = t instanceof OutOfMemoryError ? ErrorType.OUT_OF_MEMORY_ERROR : ErrorType.INTERNAL_ERROR;
				// String.valueOf turns a null message into the text "null" rather than passing
				// null on.
				ScmiUtil.marshal(resp.getWriter(), ScmiUtil.createErrorResponse(1, errorType, String.valueOf(t.getMessage()), t));
			} catch (Throwable e) {
				LOGGER.error("Failed to send the error-response.", e);
			}
		}
	}

	public void destroy() {
	}
}
