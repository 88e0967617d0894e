/*
 * Runs the RTC connector through the test server against a folder repository rebuilt for each test
 * in a temporary folder. The repository holds a users.properties with the signing-in user and
 * change sets laid out as project area, stream, component and number, each with a
 * changeset.properties and a files tree. setUp writes three change sets and starts a fresh server,
 * and tearDown stops it. Tests send files or history requests whose params pick the project area
 * and optionally streams and components, then check the XML through fileMap, actions and
 * customField. Incremental checks replay the filesCheckpoint of an earlier answer after adding
 * change sets.
 */
package net.ralrolin.scmi.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import net.ralrolin.scmi.ScmiTestServer;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The RTC connector's requests through the real server, against a stand-in repository (stubs/rtc) built in a temp
 * folder. The sample rtc.properties signs in as crawler/secret.
 */
public class RtcConnectorTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File repo;
	private ScmiTestServer server;

	@Before
	public void setUp() throws Exception {
		repo = temp.newFolder("jazz");
		FileUtils.writeStringToFile(new File(repo, "users.properties"), "crawler=secret\n", StandardCharsets.UTF_8);
		// Three change sets: components Core and Docs of stream Main, and component Core of stream
		// Side, all in project area Demo.
		changeSet("Demo/Main/Core/1", "alice", "2024-01-01T10:00:00Z", "", "src/a.txt", "A1", "src/b.txt", "B1", "c.txt", "C1");
		changeSet("Demo/Main/Docs/1", "bob", "2024-01-02T10:00:00Z", "", "readme.txt", "R1");
		changeSet("Demo/Side/Core/1", "carol", "2024-01-03T10:00:00Z", "", "s.txt", "S1");
		server = new ScmiTestServer("net.ralrolin.scmi.rtc.RtcApplication", null);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** A change set folder: its properties, then the files it adds or modifies as path, content pairs. */
	private void changeSet(String dir, String author, String date, String deleted, String... files) throws Exception {
		// deleted names one path the change set removes, empty for none; files must hold an even
		// count, since the loop reads files[i + 1] for each path.
		File folder = new File(repo, dir);
		FileUtils.writeStringToFile(new File(folder, "changeset.properties"), "author=" + author + "\ndate=" + date
				+ "\ncomment=by " + author + "\ndeleted=" + deleted + "\n", StandardCharsets.UTF_8);
		for (int i = 0; i < files.length; i += 2) {
			FileUtils.writeStringToFile(new File(folder, "files/" + files[i]), files[i + 1], StandardCharsets.UTF_8);
		}
	}

	private String project(String params) {
		// The repository is given as a file URI, the same location for every request.
		return ScmiTestServer.project(repo.toURI().toString(), params);
	}

	private Document files(String params, String checkpoint) throws Exception {
		// A null checkpoint leaves out the lastFilesCheckpoint element entirely.
		return server.request("<files-request version=\"4\">" + project(params)
				+ (checkpoint == null ? "" : "<lastFilesCheckpoint>" + checkpoint + "</lastFilesCheckpoint>") + "</files-request>");
	}

	private Document history(String checkpoint) throws Exception {
		// Always asks for component Core of stream Main, whatever the checkpoint.
		return server.request("<history-request version=\"4\">" + project("projectarea=Demo&stream=Main[Core]")
				+ "<lastHistoryCheckpoint>" + checkpoint + "</lastHistoryCheckpoint></history-request>");
	}

	/** name to file element */
	private static Map<String, Element> fileMap(Document response) {
		// A TreeMap orders files by name, so actions() builds the same string whatever the
		// answer's order.
		Map<String, Element> files = new TreeMap<String, Element>();
		for (Object file : response.getRootElement().element("files").elements("file")) {
			files.put(((Element) file).elementText("name"), (Element) file);
		}
		return files;
	}

	/**
	 * Appends action, space, name and a semicolon for each file, for example "added
	 * /Main/Core/c.txt;"; it is empty when the answer has no file.
	 */
	private static String actions(Document response) {
		StringBuilder actions = new StringBuilder();
		for (Element file : fileMap(response).values()) {
			actions.append(file.elementText("action")).append(' ').append(file.elementText("name")).append(';');
		}
		return actions.toString();
	}

	private static String customField(Element file, String name) {
		// Returns the text of the first custom field whose name attribute matches, or null when
		// none does.
		for (Object field : file.element("customFields").elements()) {
			if (name.equals(((Element) field).attributeValue("name"))) {
				return ((Element) field).getStringValue();
			}
		}
		return null;
	}

	@Test(timeout = 120000)
	public void crawlsDownloadsAndCrawlsTheChanges() throws Exception {
		// An empty component folder adds no file to the crawl.
		new File(repo, "Demo/Side/Empty").mkdirs();
		Document full = files("projectarea=Demo", null);
		// Without a stream parameter every stream is crawled, and names read
		// /stream/component/path.
		assertEquals("added /Main/Core/c.txt;added /Main/Core/src/a.txt;added /Main/Core/src/b.txt;added /Main/Docs/readme.txt;"
				+ "added /Side/Core/s.txt;", actions(full));
		Element a = fileMap(full).get("/Main/Core/src/a.txt");
		assertEquals("alice", customField(a, "lastChangedAuthor"));
		assertTrue(customField(a, "lastChangedDate") != null);
		assertTrue(customField(a, "rawURL"), customField(a, "rawURL").contains("/web/projects/Demo#action=com.ibm.team.scm.browseElement"));
		assertEquals("A1", new String(ScmiTestServer.get(a.elementText("url")), StandardCharsets.UTF_8));
		// The checkpoint is kept for the incremental request, and the retrieval-complete
		// notification is sent between the two crawls.
		String checkpoint = full.getRootElement().elementText("filesCheckpoint");

		Document complete = server.request("<fileRetrievalComplete-notification version=\"4\">" + project("projectarea=Demo")
				+ "</fileRetrievalComplete-notification>");
		assertEquals("fileRetrievalComplete-response", complete.getRootElement().getName());

		// Core change set 2 deletes src/b.txt, changes a.txt and adds d.txt; Docs change set 2
		// only deletes readme.txt.
		changeSet("Demo/Main/Core/2", "bob", "2024-02-01T10:00:00Z", "src/b.txt", "src/a.txt", "A2", "d.txt", "D2");
		changeSet("Demo/Main/Docs/2", "bob", "2024-02-02T10:00:00Z", "readme.txt");
		Document changed = files("projectarea=Demo", checkpoint);
		assertEquals("added /Main/Core/d.txt;updated /Main/Core/src/a.txt;removed /Main/Core/src/b.txt;removed /Main/Docs/readme.txt;",
				actions(changed));
		Element a2 = fileMap(changed).get("/Main/Core/src/a.txt");
		// A changed file gets a new revision, and its URL serves the new content.
		assertNotEquals(a.elementText("revision"), a2.elementText("revision"));
		assertEquals("A2", new String(ScmiTestServer.get(a2.elementText("url")), StandardCharsets.UTF_8));
		// Sending the same old checkpoint a second time lists no file at all.
		assertEquals("", actions(files("projectarea=Demo", checkpoint)));

		// stream=Main[Core] narrows a full crawl to one component, so Docs and Side files are left
		// out.
		assertEquals("added /Main/Core/c.txt;added /Main/Core/d.txt;added /Main/Core/src/a.txt;",
				actions(files("projectarea=Demo&stream=Main[Core]", null)));
	}

	@Test(timeout = 120000)
	public void aFileWhoseContentCannotBeRetrievedFailsTheCrawl() throws Exception {
		// A symbolic link to a missing file makes its content unreadable, and the crawl ends in an
		// error naming the file.
		Files.createSymbolicLink(new File(repo, "Demo/Main/Core/1/files/0.txt").toPath(), new File(repo, "gone").toPath());
		assertError("projectarea=Demo", "Cannot read the content of 0.txt");
	}

	@Test(timeout = 120000)
	public void aServerErrorDuringAnUpdateLosesNoFiles() throws Exception {
		String checkpoint = files("projectarea=Demo&stream=Main[Core]", null).getRootElement().elementText("filesCheckpoint");
		// The second change set holds a link whose target does not exist yet, so the update fails
		// with an error response.
		changeSet("Demo/Main/Core/2", "bob", "2024-02-01T10:00:00Z", "", "c.txt", "C2");
		File content = new File(repo, "content");
		Files.createSymbolicLink(new File(repo, "Demo/Main/Core/2/files/0.txt").toPath(), content.toPath());
		Element root = files("projectarea=Demo&stream=Main[Core]", checkpoint).getRootElement();
		assertEquals(root.asXML(), "error-response", root.getName());
		// Once the link target exists, the same checkpoint is replayed and both changes come
		// through, so the failed crawl lost nothing.
		FileUtils.writeStringToFile(content, "01", StandardCharsets.UTF_8);
		assertEquals("added /Main/Core/0.txt;updated /Main/Core/c.txt;", actions(files("projectarea=Demo&stream=Main[Core]", checkpoint)));
	}

	@Test(timeout = 120000)
	public void historyIsAnsweredWithNoChangeSets() throws Exception {
		// Any history checkpoint is accepted, and the answer holds an empty changeSets element.
		Element root = history("any").getRootElement();
		assertEquals(root.asXML(), "history-response", root.getName());
		assertEquals(0, root.element("changeSets").elements("changeSet").size());
	}

	@Test(timeout = 120000)
	public void errorsEndAsErrorResponses() throws Exception {
		// Unknown stream, a project area with no change sets, and a users.properties whose
		// password no longer matches each end as error responses.
		assertError("projectarea=Demo&stream=Nope", "Stream Nope under project area Demo does not exist.");
		assertError("projectarea=Nope", "Project area Nope is empty.");
		FileUtils.writeStringToFile(new File(repo, "users.properties"), "crawler=other\n", StandardCharsets.UTF_8);
		assertError("projectarea=Demo", "Unable to authenticate user[crawler]");
	}

	private void assertError(String params, String message) throws Exception {
		Element root = files(params, null).getRootElement();
		assertEquals("error-response", root.getName());
		assertTrue(root.asXML(), root.asXML().contains(message));
	}
}
