/*
 * Drives the RAM connector end to end. A class-wide setup starts a report server over an empty
 * temporary repository folder and then the connector server; nothing is written at that point.
 * Each test then writes its own community folder under that root, stamps modification times, sends
 * files, history or delete requests as XML, and reads the XML answers with dom4j. The root, the
 * report server and the connector state are static and shared, so each test uses its own community
 * folder name, which keeps one test's cached state out of another's expectations. The helpers
 * build request envelopes, sort answered file names and count cached files.
 */
package net.ralrolin.scmi.ram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.ralrolin.scmi.ScmiTestServer;
import net.ralrolin.stubs.ram.RamFolder;
import net.ralrolin.stubs.ram.RamReportServer;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The RAM connector's requests through the real server, against the stand-in RAM client library and report server
 * serving a repository folder built here. Each community below is one project.
 */
public class RamApplicationTest {

	/**
	 * Fixed modification time given to every file of a test folder, so revisions, checkpoint times
	 * and the formatted date field can be compared exactly.
	 */
	private static final long T0 = 1600000000000L; // 2020-09-13T12:26:40Z
	/**
	 * Repository folder shared by all tests; each test writes only below its own community
	 * subfolder.
	 */
	private static File root;
	private static HttpServer reports;
	private static String location;
	private static ScmiTestServer server;

	@BeforeClass
	public static void start() throws Exception {
		root = Files.createTempDirectory("ram-repository").toFile();
		// Set before the report server and the connector server are created, so both are built
		// while the repository root is already known.
		System.setProperty("ram.stub.root", root.getPath());
		// Port 0 lets the system pick a free port; the real port is read back from the bound
		// address to build the location every project points at.
		reports = RamReportServer.start(root, 0);
		location = "http://127.0.0.1:" + reports.getAddress().getPort() + "/";
		server = new ScmiTestServer(RamApplication.class.getName(), null);
	}

	/**
	 * Stops both servers, then clears the property and deletes the repository even if files remain
	 * in it.
	 */
	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		reports.stop(0);
		System.clearProperty("ram.stub.root");
		FileUtils.deleteQuietly(root);
	}

	@Test(timeout = 60000)
	public void fullCrawlCachesEveryArtifactAndDownloadsIt() throws Exception {
		// Widget has an explicit GUID, so its file names are predictable; Gadget has no
		// asset.properties, so its GUID is read back through guid().
		write("Full/community.properties", "id=42");
		write("Full/Widget/asset.properties", "guid={AB12}");
		write("Full/Widget/1.0/README", "readme");
		write("Full/Widget/1.0/src/A.java", "class A {}");
		write("Full/Widget/1.1/README", "readme 1.1");
		write("Full/Gadget/2.0/g.txt", "gadget");
		stamp("Full", T0);
		// An empty lastFilesCheckpoint lists every file as added, plus one manifest per asset
		// version, so Widget 1.0 and 1.1 each get a Widget.manifest.
		Document answer = files("Full", "");
		String gadget = "42/" + guid("Full", "Gadget") + "/2.0/";
		assertEquals(Arrays.asList("added " + gadget + "Gadget.manifest", "added " + gadget + "g.txt",
				"added 42/A/AB12/1.0/README", "added 42/A/AB12/1.0/Widget.manifest", "added 42/A/AB12/1.0/src/A.java",
				"added 42/A/AB12/1.1/README", "added 42/A/AB12/1.1/Widget.manifest"), names(answer));
		Element source = (Element) answer.selectSingleNode("//file[name='42/A/AB12/1.0/src/A.java']");
		// The revision is the modification time in milliseconds, and the date field is the same
		// instant written in UTC.
		assertEquals(String.valueOf(T0), source.elementText("revision"));
		assertEquals("2020-09-13T12:26:40Z", source.element("customFields").elementText("customDateField"));
		assertEquals("Ralrolin-RAM-SCMI", source.element("customFields").elementText("customTextField"));
		// The checkpoint records, for each asset, its id, a check point time and its versions
		// joined by a bar.
		assertTrue(answer.getRootElement().elementText("filesCheckpoint")
				.contains("assetId=AB12,lastCheckPoint=" + T0 + ",versions=1.0|1.1"));
		// A one-element array lets get() hand the HTTP status back to the test.
		int[] status = { 0 };
		assertArrayEquals("class A {}".getBytes(StandardCharsets.UTF_8),
				ScmiTestServer.get(source.elementText("url"), status));
		assertEquals(200, status[0]);
	}

	@Test(timeout = 60000)
	public void incrementalCrawlSendsAddedAndRemovedFiles() throws Exception {
		write("Incr/community.properties", "id=7");
		write("Incr/Widget/asset.properties", "guid=C0DE");
		write("Incr/Widget/1.0/a.txt", "a");
		write("Incr/Gadget/asset.properties", "guid=BEEF");
		write("Incr/Gadget/1.0/g.txt", "g");
		// The first crawl's checkpoint is replayed after adding version 1.1, deleting the whole
		// Gadget asset and rewriting a.txt with a newer time.
		stamp("Incr", T0);
		String checkpoint = files("Incr", "").getRootElement().elementText("filesCheckpoint");
		write("Incr/Widget/1.1/b.txt", "b");
		FileUtils.deleteDirectory(new File(root, "Incr/Gadget"));
		write("Incr/Widget/1.0/a.txt", "a2");
		Document answer = files("Incr", checkpoint);
		// The deleted asset reports both its file and its manifest as removed; the rewritten a.txt
		// is updated, while both Widget manifests come back as added.
		assertEquals(Arrays.asList("added 7/C/C0DE/1.0/Widget.manifest", "added 7/C/C0DE/1.1/Widget.manifest",
				"added 7/C/C0DE/1.1/b.txt", "removed 7/B/BEEF/1.0/Gadget.manifest", "removed 7/B/BEEF/1.0/g.txt",
				"updated 7/C/C0DE/1.0/a.txt"), names(answer));
		// The time is matched by a pattern instead of T0 because the files written after stamp()
		// carry the current time.
		assertTrue(answer.getRootElement().elementText("filesCheckpoint")
				.matches("assetId=C0DE,lastCheckPoint=\\d+,versions=1.0\\|1.1"));
	}

	@Test(timeout = 60000)
	public void historySendsOneChangeSetPerActivityOnce() throws Exception {
		// Besides the GUID, the properties give an owner and a comment for version 1.0, which come
		// back as the author and comment of each change set.
		write("Hist/Lib/asset.properties", "guid=F00D\nowner=bob\ncomment.1.0=First cut");
		write("Hist/Lib/1.0/a.txt", "a");
		write("Hist/Lib/1.0/b/c.txt", "c");
		stamp("Hist", T0);
		// Giving c.txt a time one minute later splits the activity: one change set at T0 adds both
		// files and one at T0 plus 60 seconds updates c.txt.
		new File(root, "Hist/Lib/1.0/b/c.txt").setLastModified(T0 + 60000);
		Document answer = history("Hist", "", "cp1");
		List<String> changeSets = new ArrayList<String>();
		for (Object node : answer.selectNodes("//changeSet")) {
			Element changeSet = (Element) node;
			String text = changeSet.elementText("id") + " " + changeSet.elementText("author") + " "
					+ changeSet.elementText("date") + " " + changeSet.elementText("comment");
			for (Object file : changeSet.element("files").elements("file")) {
				text += " " + ((Element) file).elementText("action") + ":" + ((Element) file).elementText("name");
			}
			changeSets.add(text);
		}
		// Sorted so the assertion does not depend on the answer's order.
		changeSets.sort(null);
		assertEquals(Arrays.asList(
				"F00D-1.0-675-" + (T0 + 60000) + " bob 2020-09-13T12:27:40Z First cut updated:b/c.txt",
				"F00D-1.0-680-" + T0 + " bob 2020-09-13T12:26:40Z First cut added:a.txt added:b/c.txt"), changeSets);
		// The history checkpoint answered equals the files checkpoint sent, and replaying it
		// yields no change set, so each activity is sent once.
		String checkpoint = answer.getRootElement().elementText("historyCheckpoint");
		assertEquals("cp1", checkpoint);
		assertEquals(0, history("Hist", checkpoint, "cp1").selectNodes("//changeSet").size());
	}

	@Test(timeout = 60000)
	public void deleteNotificationRemovesTheCache() throws Exception {
		write("Del/community.properties", "id=99");
		write("Del/Lib/1.0/a.txt", "a");
		// One file plus its generated manifest gives 2, and both are cached below the community id
		// 99.
		assertEquals(2, names(files("Del", "")).size());
		assertEquals(2, cached("99"));
		// The delete-notification names the project, is answered with delete-response, and leaves
		// nothing cached below 99.
		assertEquals("delete-response",
				server.request("<delete-notification version=\"4\">" + project("Del") + "</delete-notification>")
						.getRootElement().getName());
		assertEquals(0, cached("99"));
	}

	@Test(timeout = 90000)
	public void errorsEndAsErrorResponses() throws Exception {
		write("Err/Lib/1.0/a.txt", "a");
		// A users.properties at the repository root makes the login fail; the finally block
		// removes it so later requests can sign in again.
		File users = write("users.properties", "admin=secret");
		try {
			assertError("Failed to login to RAM server", history("Err", "", "cp1"));
		} finally {
			users.delete();
		}
		assertError("Community Nope not found", history("Nope", "", "cp1"));
		assertError("Community Nope not found", files("Nope", ""));
		// A free port with nothing listening makes the connection itself fail, which ends as a
		// communication error rather than a login or lookup error.
		String closed = "http://127.0.0.1:" + ScmiTestServer.freePort() + "/";
		assertError("Failed to communicate with RAM server", server.request("<history-request version=\"4\">"
				+ ScmiTestServer.project(closed, "community=Err") + "<lastFilesCheckpoint>cp1</lastFilesCheckpoint></history-request>"));
	}

	/**
	 * The whole answer is passed as the message so a failing check shows the XML; only the start
	 * of the description is compared.
	 */
	private static void assertError(String description, Document answer) {
		assertEquals("error-response", answer.getRootElement().getName());
		assertTrue(answer.asXML(), answer.getRootElement().elementText("description").startsWith(description));
	}

	/**
	 * Every project points at the report server with the community as its only parameter.
	 */
	private static String project(String community) {
		return ScmiTestServer.project(location, "community=" + community);
	}

	private static Document files(String community, String checkpoint) throws Exception {
		return server.request("<files-request version=\"4\">" + project(community) + "<lastFilesCheckpoint>"
				+ checkpoint + "</lastFilesCheckpoint></files-request>");
	}

	private static Document history(String community, String historyCheckpoint, String filesCheckpoint) throws Exception {
		return server.request("<history-request version=\"4\">" + project(community) + "<lastHistoryCheckpoint>"
				+ historyCheckpoint + "</lastHistoryCheckpoint><lastFilesCheckpoint>" + filesCheckpoint
				+ "</lastFilesCheckpoint></history-request>");
	}

	/** "action name" of each file of a files-response, sorted. */
	private static List<String> names(Document answer) {
		List<String> names = new ArrayList<String>();
		for (Object file : answer.selectNodes("//file")) {
			names.add(((Element) file).elementText("action") + " " + ((Element) file).elementText("name"));
		}
		names.sort(null);
		return names;
	}

	/** The stand-in's GUID of an asset without asset.properties, as its first letter and itself. */
	private static String guid(String community, String asset) {
		String guid = RamFolder.guid(new File(root, community + "/" + asset));
		return guid.charAt(0) + "/" + guid;
	}

	/** The number of files cached below a community id in the state folder. */
	private static long cached(String communityId) throws IOException {
		// Walks the whole state folder and counts regular files whose path holds the id as a full
		// segment, so 99 would not match 199 or 990.
		try (Stream<Path> files = Files.walk(server.dir.toPath())) {
			return files.filter(path -> path.toString().contains(File.separator + communityId + File.separator)
					&& Files.isRegularFile(path)).count();
		}
	}

	private static File write(String path, String text) throws IOException {
		File file = new File(root, path);
		// Missing parent folders are created so a test can write any nested path in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Sets the modification time of everything in the folder. */
	private static void stamp(String path, long time) throws IOException {
		// Folders are walked too and get the same time as the files; try-with-resources closes the
		// directory stream.
		try (Stream<Path> files = Files.walk(new File(root, path).toPath())) {
			files.forEach(file -> file.toFile().setLastModified(time));
		}
	}
}
