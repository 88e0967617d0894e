/*
 * Pages issues from the tracker into the shared Issues store and yields each newly stored key
 * once, as an added file whose revision is the issue's last-modified time. hasNextImpl refills the
 * key queue only when it is empty, requesting at most 100 items that start at the store's current
 * size, until the store's cap is reached. next drains the queue in arrival order and reads each
 * issue back from the store.
 */
package net.ralrolin.scmi.jira;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.issuetracking.RalrolinIssue;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Node;

public class IssuesIterator extends AbstractInterruptibleIterator<ScmiFile> {
	private static final Logger LOGGER = Logger.getLogger(IssuesIterator.class);
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own formatter; it renders UTC
	 * to the second with a literal Z suffix.
	 */
	private static ThreadLocal<DateFormat> _revisionFormat = new ThreadLocal<DateFormat>() {
    	@Override
		protected DateFormat initialValue() {
    		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
    		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    		return dateFormat;
    	}
    };

	private static final int ISSUES_PER_REQUEST = 100;
	
	private LinkedList<String> _issueQueue;
	private Issues _issues;
	private JiraConnector _connector;
	
	public IssuesIterator(JiraConnector connector, Issues issues) {
		super();
		_issueQueue = new LinkedList<String>();
		_issues = issues;
		_connector = connector;
	}
	
	public boolean hasNextImpl() throws ScmiException {
		if (_issueQueue.isEmpty()) {
			loadNextIssues();
		}
		
		return !_issueQueue.isEmpty();
	}

	@Override
	public ScmiFile next() {
		// poll returns null on an empty queue, which is turned into NoSuchElementException rather
		// than a null file.
		String issueKey = _issueQueue.poll();
		if (issueKey == null) {
			throw new NoSuchElementException();
		}
		
		RalrolinIssue issue = _issues.getIssue(issueKey);
		return new ScmiFile(EventType.ADDED, issue.getUid(), _revisionFormat.get().format(issue.getModifiedDate()));
	}

	public void dispose() {
		_issueQueue = null;
	}

	private void loadNextIssues() throws ScmiException {
		// With a cap of 250 and 200 issues stored, this asks for min(50, 100) = 50; a cap at or
		// below the stored count gives zero or less, and nothing is fetched.
		int issuesToFetch = Math.min(_issues.getMaxIssues() - _issues.getNumIssues(), ISSUES_PER_REQUEST);
		if (issuesToFetch <= 0) {
			return;
		}
		
		try {
			Document response = _connector.getIssues(_issues.getNumIssues(), issuesToFetch);
			List<Node> jiraIssues = getIssues(response);
			for (Node jiraIssue : jiraIssues) {
				RalrolinIssue ralrolinIssue = JiraIssue.convertToRalrolinIssue(jiraIssue);
				String uid = ralrolinIssue.getUid();
				if (_issues.containsIssue(uid)) {
					LOGGER.error("Jira response has multiple record entries: " + uid);
				} else {
					LOGGER.debug("Adding new issue: " + ralrolinIssue.getTitle());
					_issues.addIssue(uid, ralrolinIssue);
					_issueQueue.add(uid);
				}
			}
			
			// A short page means the result set is exhausted: if 30 of 50 come back with 200
			// stored, the cap drops to 230, so the next refill computes zero and stops.
			if (jiraIssues.size() < issuesToFetch) {
				_issues.setMaxIssues(_issues.getNumIssues());
			}
		} catch (Throwable t) {
			LOGGER.error("Error fetching issues: " + t.getMessage(), t);
			throw new ScmiException(ErrorType.SCM_CONNECTION_ERROR, "Error fetching issues: " + t.getMessage(), t);
		}
	}
	
	private static List<Node> getIssues(Document response) {
		return response.selectNodes("//item");
	}
	
	/**
	 * Fetches up to args[1] issues into a store, draining the iterator only to trigger loading,
	 * then writes each issue's XML as UTF-8 to <key>.xml in the given directory.
	 */
	public static void main(String[] args) {
		File destDir = new File(args[0]);
		if (!destDir.isDirectory()) {
			System.out.println("Usage: <directory>");
			System.exit(1);
		}
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("pid", "10070");
		params.put("resolution", "-1");
		
		FileOutputStream fos = null;
		try {
			JiraConnector connector = new JiraConnector("http://issues.example:8080/jira/", params);
			Issues issues = new Issues(Integer.parseInt(args[1]));
			
			IssuesIterator iter = new IssuesIterator(connector, issues);
			while (iter.hasNext()) {
				iter.next();
			}
			
			for (Map.Entry<String, RalrolinIssue> entry : issues.getIssues().entrySet()) {
				File newFile = new File(destDir, entry.getKey() + ".xml");
				newFile.createNewFile();
				fos = new FileOutputStream(newFile);
				fos.write(entry.getValue().toXml().getBytes("UTF-8"));
				fos.close();
			}
		} catch (Throwable t) {
			System.err.println("Exception: " + t.getMessage());
			t.printStackTrace(System.err);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
		}
	}

}
