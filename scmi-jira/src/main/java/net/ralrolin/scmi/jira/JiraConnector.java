/*
 * Fetches one page of issues as a dom4j Document. getIssues builds a GET URL from the base, a
 * fixed search path and a query of paging plus caller parameters, then sends it with
 * commons-httpclient, rejects non-XML content types and parses the body. Failures surface as
 * ScmiException, and the connection is released whether or not parsing succeeds. Each call creates
 * its own client, so no connection state is shared between calls.
 */
package net.ralrolin.scmi.jira;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class JiraConnector {
	private static Logger LOGGER = Logger.getLogger(JiraConnector.class);
	private static final String JIRA_URL_PATH = "sr/jira.issueviews:searchrequest-xml/temp/SearchRequest.xml";
	private static final String JIRA_START_PARAM = "pager/start";
	private static final String JIRA_ISSUES_PER_REQUEST_PARAM = "tempMax";
	/**
	 * Socket read timeout in milliseconds, so a stalled response fails after 100 seconds.
	 */
	private static final int TIMEOUT = 100000;
	
	private String _baseUrl;
	private Map<String, String> _params;
	
	public JiraConnector(String baseUrl, Map<String, String> params) {
		// The trailing slash makes the search path append as a child segment: a base ending in
		// "jira" becomes "jira/" before the path is added.
		if (!baseUrl.endsWith("/")) {
			_baseUrl = baseUrl + "/";
		} else {
			_baseUrl = baseUrl;
		}
		
		_params = params;
	}
	
	public Document getIssues(int from, int maxCount) throws ScmiException {
		HttpClient client = new HttpClient();
		client.getParams().setSoTimeout(TIMEOUT);
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put(JIRA_START_PARAM, "" + from);
		params.put(JIRA_ISSUES_PER_REQUEST_PARAM, "" + maxCount);
		// Caller parameters are added last, so a caller-supplied "tempMax" or "pager/start"
		// overrides the paging values.
		params.putAll(_params);

		StringBuilder url = new StringBuilder(_baseUrl);
		url.append(JIRA_URL_PATH);
		url.append(getParamsUri(params));
		
		LOGGER.trace("Calling " + url.toString());
		
		GetMethod request = new GetMethod(url.toString());
		try {
        	client.executeMethod(request);
        	// A ScmiException thrown here is not one of the caught types, so it propagates
        	// unchanged after the finally block releases the connection.
        	if (!isResponseXML(request)) {
        		throw new ScmiException(ErrorType.SCM_CONNECTION_ERROR, "Response from Jira is not XML: " + getResponseType(request));
        	}
        	
        	SAXReader saxReader = new SAXReader();
        	// Never resolve external entities or DTDs referenced by the response
        	saxReader.setEntityResolver(new EntityResolver() {
        		public InputSource resolveEntity(String publicId, String systemId) {
        			return new InputSource(new StringReader(""));
        		}
        	});
        	return saxReader.read(request.getResponseBodyAsStream());
        } catch (HttpException e) {
        	throw new ScmiException(ErrorType.SCM_CONNECTION_ERROR, e.getMessage(), e);
        } catch (IOException e) {
        	throw new ScmiException(ErrorType.SCM_CONNECTION_ERROR, e.getMessage(), e);
        } catch (DocumentException e) {
			throw new ScmiException(ErrorType.SCM_CONNECTION_ERROR, "Response from Jira is not valid XML: " + e.getMessage(), e);
		} finally {
    		request.releaseConnection();
    	}
	}

    /**
     * Builds the query string in HashMap iteration order, so parameter order is unspecified.
     * {tempMax=100, pid=7} may yield "?tempMax=100&pid=7" or the reverse, and an empty map yields
     * "".
     */
    private static String getParamsUri(Map<String,String> params) throws ScmiException {
    	if (params.isEmpty()) {
    		return "";
    	}
    	
    	StringBuilder result = new StringBuilder("?");

    	for (String paramKey : params.keySet()) {
    		result.append(encodeUri(paramKey));
        	result.append("=");
    		result.append(encodeUri(params.get(paramKey)));
        	result.append("&");
    	}
    	
    	// Remove the last "&"
    	result.deleteCharAt(result.length() - 1);
    	return result.toString();
    }
    
    /**
     * Encodes each slash-separated segment on its own and keeps the slashes literal, so
     * "pager/start" stays "pager/start" while "a b/c&d" becomes "a+b/c%26d". A string without
     * slashes is encoded whole.
     */
    private static String encodeUri(String rawString) throws ScmiException {
    	try {
            StringBuilder uri = new StringBuilder();
    	    
    	    int curOffset = 0;
    	    int endOffset = rawString.indexOf('/', curOffset);
    	    while (endOffset != -1) {
    	    	uri.append(URLEncoder.encode(rawString.substring(curOffset, endOffset), "UTF-8")); 
    	    	uri.append('/');
    	    	curOffset = endOffset + 1;
    	    	endOffset = rawString.indexOf('/', curOffset);
            }
            
    	    uri.append(URLEncoder.encode(rawString.substring(curOffset), "UTF-8"));
    	    
    	    return uri.toString();
    	} catch (UnsupportedEncodingException e) {
    		throw new ScmiException(ErrorType.INTERNAL_ERROR, "Unexpected error with unsupported UTF-8 encoding", e);
    	}
    }
    
    private static boolean isResponseXML(HttpMethodBase method) {
        String mimeType = getResponseType(method);
        // Prefix matching accepts a charset suffix such as "text/xml; charset=UTF-8", and the
        // lower-casing in getResponseType lets "Text/XML" pass too. A missing header gives "" and
        // fails.
        return (mimeType.startsWith("text/xml")) || (mimeType.startsWith("application/xml"));
    }
    
    private static String getResponseType(HttpMethodBase method) {
        Header contentType = method.getResponseHeader("Content-Type");
        if (contentType == null) {
            return "";
        } else {
            return contentType.getValue().toLowerCase();
        }
    }
    
	/**
	 * Sends a single request with start 0 and count 0 against fixed filter parameters, and prints
	 * any failure to stderr.
	 */
	public static void main(String[] args) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("pid", "10070");
		params.put("resolution", "-1");
		
		try {
			JiraConnector connector = new JiraConnector("http://issues.example:8080/jira/", params);
			connector.getIssues(0, 0);
		} catch (Throwable t) {
			System.err.println("Exception: " + t.getMessage());
			t.printStackTrace(System.err);
		}
	}

}
