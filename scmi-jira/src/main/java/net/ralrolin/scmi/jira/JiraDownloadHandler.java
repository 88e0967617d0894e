/*
 * Serves an issue's XML as a download by looking up the requested filename as a key in the project
 * handler's current issues; the revision is only logged.
 */
package net.ralrolin.scmi.jira;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import net.ralrolin.scmi.downloadrequest.AbstractFilenameRevisionDownloadHandler;
import net.ralrolin.scmi.issuetracking.RalrolinIssue;

import org.apache.log4j.Logger;

/**
 * Returns the XML of a Jira issue already loaded by the project handler.
 *
 */
public class JiraDownloadHandler extends AbstractFilenameRevisionDownloadHandler {
    private static final Logger LOGGER = Logger.getLogger(JiraDownloadHandler.class);

	protected InputStream createFileInputStream(String filename, String revision) throws Exception {
    	LOGGER.debug("Handling createFileInputStream call for " + filename + " with revision " + revision);
		RalrolinIssue issue = getProjectHandler().getCurrentIssues().getIssue(filename);
		if (issue == null) {
			throw new FileNotFoundException("File not found: " + filename);
		}
		
		// The UTF-8 encoding is fixed, so the bytes do not depend on the platform's default
		// charset.
		return new ByteArrayInputStream(issue.toXml().getBytes("UTF-8"));
	}

	@Override
	public JiraProjectHandler getProjectHandler() {
		// The cast throws ClassCastException if the handler was set up with any other project
		// handler type.
		return (JiraProjectHandler)super.getProjectHandler();
	}

}
