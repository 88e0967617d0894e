/*
 * Sets up a project handler backed by a Jira server. At init it splits the project's parameter
 * string into an issue limit and connector query parameters, builds a JiraConnector for the
 * project location, and checks that the server answers with RSS 0.92 before creating the Issues
 * holder. Each files-request handler it creates later gets that same connector and Issues
 * instance, so init must finish first. History requests are declined, and names pass through
 * unchanged.
 */
package net.ralrolin.scmi.jira;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.HashMap;

import net.ralrolin.scmi.AbstractProjectHandler;
import net.ralrolin.scmi.IProjectConfiguration;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.HistoryRequest;
import net.ralrolin.scmi.protocol.Project;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Node;

public class JiraProjectHandler extends AbstractProjectHandler {
	private static final Logger LOGGER = Logger.getLogger(JiraProjectHandler.class);
	/**
	 * Issue limit used when the parameters contain no maxIssues entry.
	 */
	private static final int MAX_ISSUES_DEFAULT = 5000;
	private static final String MAX_ISSUES_PARAM = "maxIssues";
    private Issues _currentIssues;
    private JiraConnector _connector;


    @Override
    public void init(IScmiCore core, IProjectConfiguration configuration, Project project, String projectUid) throws Exception {
		super.init(core, configuration, project, projectUid);
        try{    
			String userParamsList = project.getParams();
			LOGGER.debug("Processing params: " + userParamsList);
			int maxIssues = MAX_ISSUES_DEFAULT;
	    	HashMap<String,String> params = new HashMap<String,String>();
	    	// For example, "maxIssues=200&pid=10" gives a limit of 200 and params {pid=10}. Empty
	    	// segments, such as one left by a trailing "&", are skipped.
	    	String userParams[] = userParamsList.split("&");
	    	for (String userParam:userParams) {
	    		if (userParam.length() == 0) {
	    			continue;
	    		}
	    		// A limit of 2 keeps any later "=" in the value, so "a=b=c" gives key "a" and
	    		// value "b=c". A segment with no "=" stops init.
	    		String pieces[] = userParam.split("=", 2);
	    		if (pieces.length != 2) {
	    			throw new ScmiException(ErrorType.INVALID_CONFIGURATION, "Invalid parameter specified: " + userParam);
	    		}
	    		String key = URLDecoder.decode(pieces[0],"UTF-8");
	    		String value = URLDecoder.decode(pieces[1],"UTF-8");
	    		// The key match ignores case. A non-numeric value throws NumberFormatException,
	    		// which is not caught here.
	    		if (key.equalsIgnoreCase(MAX_ISSUES_PARAM)) {
	    			maxIssues = Integer.parseInt(pieces[1]);
	    		}
	    		else {
	    			params.put(key,value);
	    		}
	    	}
	    	_connector = new JiraConnector(project.getLocation(), params);

	    	// Probe the server to make sure it answers with the expected RSS format
	    	Document response = _connector.getIssues(0, 0);
	    	Node rss = response.selectSingleNode("/rss/@version");
			// A missing version attribute or any other version fails init before _currentIssues is
			// assigned.
			if (rss==null || ! rss.getText().equals("0.92")) {
			    throw new ScmiException(ErrorType.INTERNAL_ERROR, "Jira system response isn't RSS 0.92");
			}
			_currentIssues = new Issues(maxIssues);
        } catch (UnsupportedEncodingException ex) {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Problem decoding parameter: " + ex.getMessage());
        }
    }

    protected IFilesRequestHandler createFilesRequestHandler() throws ScmiException {
    	LOGGER.debug("Handling createFilesRequestHandler call. Working dir = " + getProjectStateDirectory().getName());
      	// The new handler shares this handler's connector and Issues instance rather than getting
      	// copies.
      	return new JiraFilesRequestHandler(_connector, _currentIssues);
    }

    @Override
    public void dispose() {
    	LOGGER.debug("Handling dispose call");
    	// Only the issue holder is cleared. _connector stays set.
    	_currentIssues = null;
        super.dispose();
    }

	public String convertNameToUnix(String name) {
	    return name;
	}

	public Issues getCurrentIssues() {
		return _currentIssues;
	}
	
	public boolean handleHistoryRequest(Writer writer, HistoryRequest historyRequest)
			throws IOException, ScmiException {
		// Returning false reports that the history request was not handled.
		return false;
	}

}
