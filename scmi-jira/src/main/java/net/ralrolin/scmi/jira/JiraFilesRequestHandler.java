/*
 * Lists changed issues by feeding an IssuesIterator, built over the shared connector and Issues
 * store, into a ComputeChangesIterator that compares against FilesystemState kept in the project's
 * state directory. init must run before createFileIterator or saveCheckpoint, since it creates
 * that state and fixes the checkpoint time.
 */
package net.ralrolin.scmi.jira;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.AbstractFilesRequestHandler;
import net.ralrolin.scmi.filesrequest.ComputeChangesIterator;
import net.ralrolin.scmi.filesrequest.FilesystemState;
import net.ralrolin.scmi.issuetracking.RalrolinIssue;
import net.ralrolin.scmi.protocol.EventType;

import org.apache.log4j.Logger;

/**
 * Finds the Jira issues which were created / updated since the last
 * checkpoint.
 *
 */
public class JiraFilesRequestHandler extends AbstractFilesRequestHandler {
    private static final Logger LOGGER = Logger.getLogger(JiraFilesRequestHandler.class);
    /**
     * Checkpoints are rendered in UTC to the millisecond with a literal Z. Each thread gets its
     * own formatter because SimpleDateFormat is not thread-safe.
     */
    private static ThreadLocal<DateFormat> _checkpointFormat = new ThreadLocal<DateFormat>() {
    	@Override
		protected DateFormat initialValue() {
    		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'");
    		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    		return dateFormat;
    	}
    };

	private JiraConnector _connector;
	private Issues _currentIssues;
	private FilesystemState _oldState;
	private Date _checkpoint;
	
	public JiraFilesRequestHandler(JiraConnector connector, Issues issues) {
		super();
		_currentIssues = issues;
		_connector = connector;
	}

	@Override
	public void init(IProjectHandler projectHandler, String serverName, String lastFilesCheckpoint) throws ScmiException {
		super.init(projectHandler, serverName, lastFilesCheckpoint);
		
    	_oldState = new FilesystemState(projectHandler.getProjectStateDirectory());
    	// Without a previous checkpoint the stored state is cleared, so the comparison starts from
    	// nothing.
    	if (lastFilesCheckpoint == null) {
    		_oldState.clear();
    	}
	
		// The checkpoint is the time init ran, taken before any issue is fetched.
		_checkpoint = new Date();
	}
	
	public IDisposableIterator<? extends ScmiFile> createFileIterator() {
    	LOGGER.debug("Handling createFileIterator call");
    	ComputeChangesIterator iter = new ComputeChangesIterator(getProjectHandler(), _oldState);
    	iter.setSourceIterator(new IssuesIterator(_connector, _currentIssues));
		return iter;
	}

	public String getCheckpoint() {
		return _checkpointFormat.get().format(_checkpoint);
	}

	public void saveCheckpoint() throws ScmiException {
    	LOGGER.debug("Handling saveCheckpoint call");
    	
		// Only the filesystem state is persisted here; the checkpoint string is reported through
		// getCheckpoint.
		_oldState.saveCheckpoint();
	}

}
