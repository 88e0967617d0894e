/*
 * Runs FolderApplication behind one shared server and sends it SCMI XML requests for small folders
 * made under the server's temp directory. Each test uses its own folder, so no test sees another
 * test's files. The two-run test compares an incremental files-response with the first full one.
 * The history test shows the required order: a files-request, then
 * fileRetrievalComplete-notification, then a history-request. The other tests check the handler
 * manager's busy flag and that a failing crawl yields a single error-response.
 */
package net.ralrolin.scmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.server.ProjectUidGenerator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The files and history responses the core writes for a connector (FolderApplication, a test double
 * built from the core's own FileIterator, FilesystemState and ComputeChangesIterator), through the real server.
 */
public class FolderCrawlTest {

	/**
	 * Mixes '&', '<' and a non-ASCII letter, so every equality on it checks that the text survives
	 * XML escaping and UTF-8 encoding unchanged.
	 */
	private static final String TEXT = "a&b <c> \u00e4";
	private static ScmiTestServer server;

	@BeforeClass
	public static void start() throws Exception {
		// No extra properties, so only the state and temp directories that ScmiTestServer writes
		// are configured.
		server = new ScmiTestServer(FolderApplication.class.getName(), null);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Adds one top-level file and one nested file, so responses must report the nested one as
	 * "sub/b.txt". Files already in the folder are overwritten, not removed.
	 */
	private static File folder(String name) throws Exception {
		File folder = new File(server.dir, name);
		write(new File(folder, "a.txt"), TEXT);
		write(new File(folder, "sub/b.txt"), "b");
		return folder;
	}

	/**
	 * Creates missing parent directories first, so nested paths such as "sub/b.txt" can be
	 * written.
	 */
	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Wraps the project element and extra in the request element, giving e.g. <files-request
	 * version="4"><project>…</project></files-request>. extra goes in unescaped and must already
	 * be well-formed XML.
	 */
	private static Document request(String element, int version, File folder, String extra) throws Exception {
		return server.request("<" + element + " version=\"" + version + "\">" + ScmiTestServer.project(folder.getPath(), null)
				+ extra + "</" + element + ">");
	}

	/** name → action of each file in a files-response */
	private static Map<String, String> actions(Document response) {
		// A TreeMap sorts by name, so toString gives a stable order that the tests compare as
		// text, e.g. "{a.txt=added, sub/b.txt=added}".
		Map<String, String> actions = new TreeMap<String, String>();
		// local-name() matches file elements whatever namespace the response puts them in.
		for (Object file : response.selectNodes("//*[local-name()='file']")) {
			actions.put(((Element) file).elementText("name"), ((Element) file).elementText("action"));
		}
		return actions;
	}

	@Test(timeout = 60000)
	public void filesResponseAndStateOverTwoRuns() throws Exception {
		File folder = folder("two-runs");
		// No lastFilesCheckpoint, so this is a full crawl and every file is reported as added.
		Document first = request("files-request", 4, folder, "");
		assertEquals("{a.txt=added, sub/b.txt=added}", actions(first).toString());
		Element file = (Element) first.selectSingleNode("//*[local-name()='file'][name='a.txt']");
		assertEquals(TEXT, file.element("customFields").elementText("customTextField"));
		// Fetches the file's url over HTTP; the bytes must equal TEXT's UTF-8 encoding exactly.
		assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), ScmiTestServer.get(file.elementText("url")));
		assertEquals("cp-" + folder.lastModified(), first.getRootElement().elementText("filesCheckpoint"));
		assertEquals("fileRetrievalComplete-response", request("fileRetrievalComplete-notification", 4, folder, "").getRootElement().getName());

		write(new File(folder, "a.txt"), "changed");
		// Moves a.txt's modification time 5 s ahead, so it differs from the time seen in the first
		// run even where file timestamps are coarse.
		new File(folder, "a.txt").setLastModified(System.currentTimeMillis() + 5000);
		new File(folder, "sub/b.txt").delete();
		write(new File(folder, "c.txt"), "c");
		// A version 2 incremental request: it must report a.txt as updated, the deleted b.txt as
		// removed and the new c.txt as added.
		Document second = request("files-request", 2, folder, "<lastFilesCheckpoint>cp</lastFilesCheckpoint>");
		assertEquals("{a.txt=updated, c.txt=added, sub/b.txt=removed}", actions(second).toString());
		// Version 2 responses carry no customFields, although the same files had them in version
		// 4.
		assertTrue(second.selectNodes("//*[local-name()='customFields']").isEmpty());
	}

	@Test(timeout = 60000)
	public void historyResponseAndStatusTransitions() throws Exception {
		File folder = folder("history");
		request("files-request", 4, folder, "");
		// A history-request straight after a files-request, with no fileRetrievalComplete in
		// between, is refused, and the description names both states.
		Document refused = request("history-request", 4, folder, "<lastFilesCheckpoint>cp</lastFilesCheckpoint>");
		assertTrue(refused.getRootElement().elementText("description").startsWith("Transition from FILES_REQUEST to HISTORY_REQUEST not allowed"));

		// Repeats the files-request and then completes it, the order the server needs before it
		// accepts a history-request.
		request("files-request", 4, folder, "");
		request("fileRetrievalComplete-notification", 4, folder, "");
		Document history = request("history-request", 4, folder, "<lastFilesCheckpoint>cp</lastFilesCheckpoint>");
		Element changeSet = (Element) history.selectSingleNode("//changeSet[id='a.txt']");
		assertEquals(TEXT, changeSet.elementText("comment"));
		assertEquals("J\u00fcrgen", changeSet.elementText("author"));
		assertEquals(TEXT, changeSet.selectSingleNode("files/file/customFields/customTextField").getText());
		// The checkpoint contains '<', so reading it back unchanged shows it was escaped in the
		// response.
		assertEquals("h<1>", history.getRootElement().elementText("historyCheckpoint"));
		assertEquals("true", history.getRootElement().elementText("complete"));
		// A version 2 history-request still reports each file's action but drops customFields.
		Document old = request("history-request", 2, folder, "<lastFilesCheckpoint>cp</lastFilesCheckpoint>");
		assertEquals("updated", old.valueOf("//*[local-name()='changeSet'][id='a.txt']/files/file/action"));
		assertTrue(old.selectNodes("//*[local-name()='customFields']").isEmpty());
	}

	@Test(timeout = 60000)
	public void aReusedHandlerKeepsItsProjectBusyUntilTheRequestEnds() throws Exception {
		File folder = folder("busy");
		request("files-request", 4, folder, "");
		// Builds the same project that the XML requests send (s1, p1, this folder), so
		// createProjectUid yields the uid of the handler the files-request at the line above
		// created.
		Project project = new Project();
		project.setServerUid("s1");
		project.setProjectUid("p1");
		project.setLocation(folder.getPath());
		String uid = ProjectUidGenerator.createProjectUid(project);
		IProjectHandlerManager manager = server.core.getApplication().getProjectHandlerManager();
		// The handler reports busy from startRequest until finishRequest for the same uid.
		manager.startRequest(project, uid, false);
		assertTrue(manager.isBusy(uid));
		manager.finishRequest(uid);
		assertFalse(manager.isBusy(uid));
	}

	@Test(timeout = 60000)
	public void failureAfterTheResponseBeganGivesOnlyAnErrorResponse() throws Exception {
		// Uses post instead of request so the raw text can be checked before parsing. The folder
		// "missing" is never created, so the crawl fails after the response has begun.
		String answer = server.post("/repository", "<files-request version=\"4\">"
				+ ScmiTestServer.project(new File(server.dir, "missing").getPath(), null) + "</files-request>");
		// The text must start with the XML declaration, i.e. nothing from the started
		// files-response comes before the error document.
		assertTrue(answer, answer.startsWith("<?xml"));
		Document error = org.dom4j.DocumentHelper.parseText(answer);
		assertEquals("error-response", error.getRootElement().getName());
		assertEquals("internalError", error.getRootElement().elementText("errorType"));
	}
}
