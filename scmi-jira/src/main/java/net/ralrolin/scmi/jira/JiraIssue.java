/*
 * Converts one issue <item> node of the tracker's XML search view into a RalrolinIssue. Core
 * properties come from descendant elements through small lookup helpers, which either reject a
 * missing element (link, created, updated) or fall back to an empty string. Optional elements
 * become custom text fields, and the due date becomes a custom date field, only when their text is
 * non-empty. Dates are parsed through one shared formatter under a lock.
 */
package net.ralrolin.scmi.jira;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralrolin.resourcedefs.customfield.CustomDateField;
import net.ralrolin.resourcedefs.customfield.CustomTextField;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.issuetracking.RalrolinIssue;
import net.ralrolin.scmi.protocol.ErrorType;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class JiraIssue {
	private static final Logger LOGGER = Logger.getLogger(JiraIssue.class);
	/**
	 * The English locale lets day and month names such as "Mon" and "Jan" parse whatever the
	 * default locale is; the instance is shared, so every use must synchronize on it.
	 */
	private static final SimpleDateFormat JIRA_DATE_FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

	/**
	 * A missing element is an error, but an element with empty text yields null, so callers must
	 * accept a null date.
	 */
	private static Date getJiraDateElement(Node jiraIssueXML, String elementName) throws ScmiException {
		Node dateNode = jiraIssueXML.selectSingleNode(".//" + elementName);
		if (dateNode == null) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Missing <" + elementName + "> element in Jira response");
		}
		
		String dateString = dateNode.getText();
		if (dateString.length() > 0) {
			return parseDate(dateString);
		}
		
		return null;
	}
	
	/**
	 * The ParseException is not attached to the new exception; only the raw text reaches the
	 * message.
	 */
	private static Date parseDate(String dateString) throws ScmiException {
		try {
    		synchronized (JIRA_DATE_FORMATTER) {
    			return JIRA_DATE_FORMATTER.parse(dateString);
    		}
		} catch (ParseException e) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Can't parse Jira date: " + dateString);
		}
	}
	
	/**
	 * Follows the same contract as the date lookup: an absent element throws, empty text gives
	 * null, and malformed text throws.
	 */
	private static URL getJiraUrlElement(Node jiraIssueXML, String elementName) throws ScmiException {
		Node urlNode = jiraIssueXML.selectSingleNode(".//" + elementName);
		if (urlNode == null) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Missing <" + elementName + "> element in Jira response");
		}
		
		String urlString = urlNode.getText();
		if (urlString.length() > 0) {
			try {
				return new URL(urlString);
			} catch (MalformedURLException e) {
				throw new ScmiException(ErrorType.INTERNAL_ERROR, "Can't convert Jira url: " + urlString);
			}
		}
		
		return null;
	}
	
	/**
	 * The ".//" path matches descendants at any depth, and selectSingleNode takes the first in
	 * document order, so a nested element with the same name is picked if it comes first.
	 */
	private static String getJiraElement(Node jiraIssueXML, String elementName) {
		Node elementNode = jiraIssueXML.selectSingleNode(".//" + elementName);
		if (elementNode == null) {
			return "";
		}

		return elementNode.getText();
	}
	
	private static String getJiraXmlElement(Node jiraIssueXML, String elementName) {
		Node elementNode = jiraIssueXML.selectSingleNode(".//" + elementName);
		if (elementNode == null) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		String xmlText = elementNode.getText();
		Matcher matcher = Pattern.compile("&([a-zA-Z]{2,10});").matcher(xmlText);
		int offset = 0;
		while (matcher.find()) {
			result.append(xmlText.substring(offset, matcher.start(1)));
			result.append("&#160;");
			offset = matcher.end(1) + 1;
		}
		
		result.append(xmlText.substring(offset));
		return result.toString();
	}
	
	/**
	 * Capitalizes the first character and lowercases the rest, so "fixVersion" becomes
	 * "Fixversion". An empty name would throw, which the literal callers avoid.
	 */
	private static String createFieldName(String elementName) {
		return elementName.substring(0, 1).toUpperCase() + elementName.substring(1).toLowerCase();
	}
	
	private static void addFieldIfNotEmpty(Node jiraIssueXML, String elementName, RalrolinIssue result) {
		String fieldContents = getJiraElement(jiraIssueXML, elementName);
		if (fieldContents.length() > 0) {
			result.addCustomField(new CustomTextField(createFieldName(elementName), fieldContents));
		}
	}
	
	/**
	 * A non-empty but malformed date throws ScmiException from parseDate instead of being skipped.
	 */
	private static void addDateFieldIfNotEmpty(Node jiraIssueXML, String elementName, RalrolinIssue result) throws ScmiException {
		String fieldContents = getJiraElement(jiraIssueXML, elementName);
		if (fieldContents.length() > 0) {
			result.addCustomField(new CustomDateField(createFieldName(elementName), parseDate(fieldContents)));
		}
	}
	
	/**
	 * Convert the contents of a Jira <item> element to a RalrolinIssue.
	 * @param jiraIssueXML The <item> element from Jira.
	 * @return The converted issue.
	 */
	public static RalrolinIssue convertToRalrolinIssue(Node jiraIssueXML) throws ScmiException {
    	LOGGER.trace("Converting Jira issue: " + jiraIssueXML.asXML());
    	
		RalrolinIssue result = new RalrolinIssue("Jira");
		// The key becomes the uid that IssuesIterator deduplicates on and that downloads are
		// looked up by; an absent key gives an empty uid.
		result.setUid(getJiraElement(jiraIssueXML, "key"));
		result.setUrl(getJiraUrlElement(jiraIssueXML, "link"));
		result.setTitle(getJiraElement(jiraIssueXML, "title"));
		result.setSummary(getJiraElement(jiraIssueXML, "summary"));
		// Only the description is XML-escaped, which turns "<b>" into "&lt;b&gt;".
		result.setDescription(StringEscapeUtils.escapeXml(getJiraElement(jiraIssueXML, "description")));
		result.setCreatedDate(getJiraDateElement(jiraIssueXML, "created"));
		// The updated date becomes the revision string that IssuesIterator reports for this issue.
		result.setModifiedDate(getJiraDateElement(jiraIssueXML, "updated"));
		
		addFieldIfNotEmpty(jiraIssueXML, "priority", result);
		addFieldIfNotEmpty(jiraIssueXML, "type", result);
		addFieldIfNotEmpty(jiraIssueXML, "status", result);
		addFieldIfNotEmpty(jiraIssueXML, "resolution", result);
		addFieldIfNotEmpty(jiraIssueXML, "assignee", result);
		addFieldIfNotEmpty(jiraIssueXML, "reporter", result);
		addFieldIfNotEmpty(jiraIssueXML, "version", result);
		addFieldIfNotEmpty(jiraIssueXML, "fixVersion", result);
		addFieldIfNotEmpty(jiraIssueXML, "votes", result);
		addFieldIfNotEmpty(jiraIssueXML, "component", result);
		addFieldIfNotEmpty(jiraIssueXML, "environment", result);
		addDateFieldIfNotEmpty(jiraIssueXML, "due", result);
		
		return result;
	}

	/**
	 * Converts the <item> nodes of a local XML file and prints each one before and after
	 * conversion. With a limit of 2, the pre-increment check stops at the third item; the limit
	 * defaults to 10000.
	 */
	public static void main(String[] args) {
		File sourceFile = new File(args.length > 0 ? args[0] : "");
		if (!sourceFile.isFile()) {
			System.out.println("Usage: < file>");
			System.exit(1);
		}
		
		try {
			int maxIssues = 10000;
			if (args.length > 1) {
				maxIssues = Integer.parseInt(args[1]);
			}
			
	    	SAXReader saxReader = new SAXReader();
	    	Document doc = saxReader.read(sourceFile);
			List<Node> entries = doc.selectNodes("//item");
	    	int index = 0;
	    	for (Node entry : entries) {
	    		if (++index > maxIssues) {
	    			break;
	    		} else {
	    			System.out.println("Converting entry #" + index);
	    			System.out.println(entry.asXML());
	    			RalrolinIssue issue = convertToRalrolinIssue(entry);
	    			System.out.println(issue.toXml());
	    		}
	    	}
		} catch (Throwable t) {
			System.err.println("Exception: " + t.getMessage());
			t.printStackTrace(System.err);
		}
	}

}
