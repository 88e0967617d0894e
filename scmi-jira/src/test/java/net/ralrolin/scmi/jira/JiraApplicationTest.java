/*
 * Tests the Jira connector through a real server against a JiraStubServer that serves issues from
 * .properties files in a temp folder. Each test gets a fresh stub, folder and server, and the
 * project location points at the stub. The class runs under a German default locale, so date
 * parsing must not depend on it. A crawl is a version 4 files-request with a DAILY update cycle.
 * The stub's request log lets the tests check the paging and parameters the connector sends.
 */
package net.ralrolin.scmi.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ralrolin.scmi.ScmiTestServer;
import net.ralrolin.stubs.jira.JiraStubServer;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The Jira connector checked through the real server, against the stand-in Jira started here. */
public class JiraApplicationTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private File _issues;
	private JiraStubServer _jira;
	private ScmiTestServer _server;
	private String _project;
	/**
	 * Saved before the class switches to German and restored after it.
	 */
	private static Locale _locale;

	/** Jira's dates are English whatever the server's own locale: every crawl here runs in a German one. */
	@BeforeClass
	public static void setLocale() {
		_locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
	}

	@AfterClass
	public static void restoreLocale() {
		Locale.setDefault(_locale);
	}

	@Before
	public void setUp() throws Exception {
		_issues = Files.createTempDirectory("jira-issues").toFile();
		_jira = new JiraStubServer(0, _issues);
		_server = new ScmiTestServer(JiraApplication.class.getName(), null);
		// The connector uses maxIssues itself; the paging test checks it is never passed on to
		// Jira.
		_project = ScmiTestServer.project("http://127.0.0.1:" + _jira.port() + "/jira", "pid=10000&maxIssues=250");
	}

	@After
	public void tearDown() throws Exception {
		_server.stop();
		_jira.stop();
		FileUtils.deleteQuietly(_issues);
	}

	/**
	 * created is fixed at 10:00 -0500 (15:00Z); each extra argument becomes one more property
	 * line.
	 */
	private void issue(String key, String updated, String... more) throws Exception {
		FileUtils.writeStringToFile(new File(_issues, key + ".properties"), "key=" + key + "\ncreated=Mon, 2 Jan 2012 10:00:00 -0500\nupdated="
				+ updated + "\n" + String.join("\n", more), StandardCharsets.UTF_8);
	}

	private Document crawl(String checkpoint) throws Exception {
		// Without a checkpoint this is a full crawl; with one it is incremental.
		return _server.request("<files-request version=\"4\">" + _project + (checkpoint == null ? "" : "<lastFilesCheckpoint>" + checkpoint
				+ "</lastFilesCheckpoint>") + "<updateCycle>DAILY</updateCycle></files-request>");
	}

	private Document notify(String name) throws Exception {
		return _server.request("<" + name + "-notification version=\"4\">" + _project + "</" + name + "-notification>");
	}

	/**
	 * Keeps document order, unlike the sorted maps in the other tests, so the tests also check the
	 * order of the files.
	 */
	private static List<String> files(Document response) {
		List<String> files = new ArrayList<String>();
		for (Node file : (List<Node>) response.selectNodes("//file")) {
			files.add(file.valueOf("action") + " " + file.valueOf("name"));
		}
		return files;
	}

	@Test
	public void fullCrawlListsEveryIssueInPagesOf100() throws Exception {
		// 205 issues, ABC-100 to ABC-304.
		for (int i = 100; i < 305; i++) {
			issue("ABC-" + i, "Tue, 3 Jan 2012 11:00:00 -0500");
		}
		Document response = crawl(null);
		List<String> files = files(response);
		assertEquals(205, files.size());
		assertEquals("added ABC-100", files.get(0));
		Node file = response.selectSingleNode("//file[name='ABC-304']");
		// The revision is the updated time in UTC: 11:00 -0500 is 16:00Z.
		assertEquals("2012-01-03 16:00:00Z", file.valueOf("revision"));
		assertTrue(file.valueOf("url"), file.valueOf("url").startsWith(_server.url("/file?filename=ABC-304&revision=")));
		List<String> pages = new ArrayList<String>();
		for (String request : _jira.requests) {
			assertFalse(request, request.contains("maxIssues"));
			// Reduces each stub request to "start/tempMax".
			pages.add(request.replaceAll(".*pager/start=(\\d+).*", "$1") + "/" + request.replaceAll(".*tempMax=(\\d+).*", "$1"));
		}
		// After a first request with tempMax 0, pages of 100 follow. The third page starts at 200
		// and asks for only 50, because maxIssues is 250 and 250 − 200 = 50.
		assertEquals("[0/0, 0/100, 100/100, 200/50]", pages.toString());
	}

	@Test
	public void paramsMayBeEmptyOrHoldAnEqualsSign() throws Exception {
		issue("ABC-1", "Tue, 3 Jan 2012 11:00:00 -0500");
		// resolution has an empty value and jqlQuery's value contains '='. Both must parse, and
		// the '=' must reach Jira encoded as %3D.
		_project = ScmiTestServer.project("http://127.0.0.1:" + _jira.port() + "/jira", "pid=10000&resolution=&jqlQuery=project=ABC");
		assertEquals("[added ABC-1]", files(crawl(null)).toString());
		assertTrue(_jira.requests.get(0), _jira.requests.get(0).contains("jqlQuery=project%3DABC"));
		// An empty params string must still give a working crawl.
		_project = ScmiTestServer.project("http://127.0.0.1:" + _jira.port() + "/jira", "");
		assertEquals("[added ABC-1]", files(crawl(null)).toString());
	}

	@Test
	public void downloadGivesTheIssueEscapedOnce() throws Exception {
		// These values contain '&', '<' and '>', so reading them back unchanged from the parsed
		// download shows they were escaped exactly once.
		issue("ABC-1", "Tue, 3 Jan 2012 11:00:00 -0500", "title=[ABC-1] A & B <x>", "summary=A & B", "description=<p>x & y</p>",
				"priority=Major", "due=Fri, 13 Jan 2012 00:00:00 +0000");
		String url = crawl(null).valueOf("//file/url");
		int[] status = new int[1];
		Document issue = DocumentHelper.parseText(new String(ScmiTestServer.get(url, status), StandardCharsets.UTF_8));
		assertEquals(200, status[0]);
		assertEquals("ABC-1", issue.valueOf("/ralrolinIssue/uid"));
		assertEquals("[ABC-1] A & B <x>", issue.valueOf("/ralrolinIssue/title"));
		assertEquals("A & B", issue.valueOf("/ralrolinIssue/summary"));
		assertEquals("<p>x & y</p>", issue.valueOf("/ralrolinIssue/description"));
		// created is 10:00 -0500, i.e. 15:00Z.
		assertEquals("2012-01-02 15:00:00Z", issue.valueOf("/ralrolinIssue/createdDate"));
		assertEquals("2012-01-03 16:00:00Z", issue.valueOf("/ralrolinIssue/modifiedDate"));
		assertEquals("Major", issue.valueOf("//customTextField[@name='Priority']"));
		assertEquals("2012-01-13T00:00:00Z", issue.valueOf("//customDateField[@name='Due']"));
	}

	@Test
	public void fileRetrievalCompleteSavesTheState() throws Exception {
		issue("ABC-1", "Tue, 3 Jan 2012 11:00:00 -0500");
		crawl(null);
		assertEquals("fileRetrievalComplete-response", notify("fileRetrievalComplete").getRootElement().getName());
		// Exactly one saved-state data file exists once the notification is handled.
		assertEquals(1, FileUtils.listFiles(new File(_server.dir, "state"), null, true).stream()
				.filter(file -> file.getPath().contains("saved-state.seq" + File.separator + "data")).count());
	}

	@Test
	public void incrementalCrawlReportsUpdatedRemovedAndAdded() throws Exception {
		issue("ABC-1", "Tue, 3 Jan 2012 11:00:00 -0500");
		issue("ABC-2", "Tue, 3 Jan 2012 11:00:00 -0500");
		issue("ABC-3", "Tue, 3 Jan 2012 11:00:00 -0500");
		String checkpoint = crawl(null).valueOf("//filesCheckpoint");
		notify("fileRetrievalComplete");
		issue("ABC-1", "Wed, 4 Jan 2012 11:00:00 -0500");
		new File(_issues, "ABC-2.properties").delete();
		issue("ABC-4", "Wed, 4 Jan 2012 11:00:00 -0500");
		// Updated, removed and added files are reported in that order.
		assertEquals("[updated ABC-1, removed ABC-2, added ABC-4]", files(crawl(checkpoint)).toString());
	}

	@Test
	public void deleteRemovesTheState() throws Exception {
		issue("ABC-1", "Tue, 3 Jan 2012 11:00:00 -0500");
		crawl(null);
		notify("fileRetrievalComplete");
		assertEquals("delete-response", notify("delete").getRootElement().getName());
		assertFalse(new File(_server.dir, "state/s1/p1").exists());
	}

	@Test
	public void htmlOrNoServerGivesAnErrorResponse() throws Exception {
		// The location is the SCMI server's own root, which answers HTML; the description must
		// name that content type.
		_project = ScmiTestServer.project(_server.url("/"), "pid=10000");
		Document response = crawl(null);
		assertEquals("error-response", response.getRootElement().getName());
		assertTrue(response.valueOf("//description"), response.valueOf("//description").contains("not XML: text/html"));
		// A freshly freed port where nothing listens, so the connection fails and the crawl gives
		// an error-response.
		_project = ScmiTestServer.project("http://127.0.0.1:" + ScmiTestServer.freePort() + "/jira", "pid=10000");
		assertEquals("error-response", crawl(null).getRootElement().getName());
	}
}
