/*
 * Runs the ClearCase connector end to end through a real ScmiTestServer and checks the dom4j
 * responses. Each test builds a tree under a temporary folder that the server treats as its views:
 * element versions are files named path@@/main/n, author and comment sit in a ".info" file beside
 * a version, and UCM activities are files under ucm/activities. start() switches the default
 * locale and starts a server configured from the clearcase.properties resource, with the tool path
 * set to the cleartool script under stubs/cleartool and the view root set to that tree. stop()
 * undoes both. The helpers write that layout, build files and history requests as XML text, and
 * flatten listed files to "action name revision" strings.
 */
package net.ralrolin.scmi.clearcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.ralrolin.scmi.ScmiTestServer;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The connector's requests through the real server with the sample clearcase.properties, running the stand-in
 * cleartool (stubs/cleartool) on a view tree each test builds.
 */
public class ClearcaseConnectorTest {

	/**
	 * Fully qualified class name of the application the test server runs.
	 */
	private static final String APPLICATION = "net.ralrolin.scmi.clearcase.ClearcaseApplication";
	/**
	 * One minute in milliseconds; each test dates its versions as now minus a multiple of it.
	 */
	private static final long MINUTE = 60000L;

	/**
	 * JUnit gives every test a fresh temporary folder and deletes it afterwards, so no view tree
	 * leaks from one test into the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Fails any test that runs longer than 120 seconds, including one blocked on a cleartool call
	 * or a server request.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	/**
	 * Read when JUnit creates the test instance, which it does once per test, so every time a test
	 * builds is relative to that test's own start.
	 */
	private final long now = System.currentTimeMillis();
	private File views;
	private ScmiTestServer server;
	/**
	 * Captured before start() switches to Locale.GERMANY, so stop() can put the JVM's original
	 * default back.
	 */
	private final Locale locale = Locale.getDefault();

	/** cleartool takes English month names whatever the server's own locale: every test runs in a German one. */
	@Before
	public void start() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		views = tmp.newFolder("views");
		server = server(views);
	}

	@After
	public void stop() throws Exception {
		// The locale is restored before the server stops, so an exception from server.stop()
		// cannot leave the German locale in place for later tests.
		Locale.setDefault(locale);
		server.stop();
	}

	/**
	 * Builds a new server on the given view root; errorsAreReportedAsErrorResponses also calls it
	 * with a directory that does not exist.
	 */
	private static ScmiTestServer server(File viewRoot) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = ClearcaseConnectorTest.class.getResourceAsStream("/clearcase.properties")) {
			properties.load(in);
		}
		// Drops the state and temp directory settings from the sample file, so its paths are not
		// used by the test server.
		properties.remove("scmi.stateDir");
		properties.remove("scmi.tempDir");
		// The relative path resolves against the JVM's working directory; the canonical form
		// passes an absolute path to the connector.
		properties.setProperty("scmi.clearcase.toolPath", new File("../stubs/cleartool/cleartool").getCanonicalPath());
		properties.setProperty("scmi.clearcase.viewRoot", viewRoot.getPath());
		return new ScmiTestServer(APPLICATION, properties);
	}

	/** Makes version n of a file element (path relative to the view), the view showing it; returns the version. */
	private File file(String path, int n, String text, long time) throws Exception {
		// The view copy is written first and the version file then gets the same text, so by
		// default a download and the view agree; downloadGivesTheBytesOfTheListedVersion
		// overwrites the view copy afterwards to tell them apart.
		FileUtils.writeStringToFile(new File(views, path), text, StandardCharsets.UTF_8);
		return version(path, n, text, time);
	}

	/** Makes version n of a directory element holding the given names. */
	private File dir(String path, int n, long time, String... names) throws Exception {
		// A directory version's content is its entry names, one per line; dir(..., "a.c", "b.c")
		// writes "a.c\nb.c".
		new File(views, path).mkdirs();
		return version(path, n, String.join("\n", names), time);
	}

	/**
	 * Writes path + "@@/main/" + n under the view tree, for example
	 * "inc/vobs/demo/src/a.c@@/main/3". The file's modification time carries the version's time,
	 * which the checkpoints in the requests are compared against.
	 */
	private File version(String path, int n, String text, long time) throws Exception {
		File version = new File(views, path + "@@/main/" + n);
		FileUtils.writeStringToFile(version, text, StandardCharsets.UTF_8);
		version.setLastModified(time);
		return version;
	}

	/** Author and comment beside a version or activity. */
	private static void info(File version, String author, String comment) throws Exception {
		// The first line holds the author and the rest holds the comment, so a comment may span
		// lines as "first\nsteps" does. The file sits next to the version or activity file under
		// the same name plus ".info".
		FileUtils.writeStringToFile(new File(version.getPath() + ".info"), author + "\n" + comment, StandardCharsets.UTF_8);
	}

	/**
	 * Responses name files by their absolute path inside the view tree; this builds the expected
	 * value.
	 */
	private String abs(String path) {
		return new File(views, path).getAbsolutePath();
	}

	/**
	 * Uses the connector's own checkpoint format, so the text sent is what the server parses.
	 */
	private static String checkpoint(long time) {
		return Cleartool.getCheckpointDateFormat().format(new Date(time));
	}

	/**
	 * Without a lastFilesCheckpoint element the request asks for a full crawl. With one, as in
	 * incrementalCrawlReportsNewVersionsAndRemovedNames, it asks only for changes since that
	 * checkpoint.
	 */
	private Document files(String location, String params, String lastFilesCheckpoint) throws Exception {
		return server.request("<files-request version=\"4\">" + ScmiTestServer.project(location, params)
				+ (lastFilesCheckpoint == null ? "" : "<lastFilesCheckpoint>" + lastFilesCheckpoint + "</lastFilesCheckpoint>")
				+ "</files-request>");
	}

	/**
	 * Either checkpoint may be left out. Leaving out the files checkpoint is what
	 * errorsAreReportedAsErrorResponses uses to get invalidFilesCheckpoint.
	 */
	private Document history(String location, String lastFiles, String lastHistory) throws Exception {
		return server.request("<history-request version=\"4\">" + ScmiTestServer.project(location, null)
				+ (lastFiles == null ? "" : "<lastFilesCheckpoint>" + lastFiles + "</lastFilesCheckpoint>")
				+ (lastHistory == null ? "" : "<lastHistoryCheckpoint>" + lastHistory + "</lastHistoryCheckpoint>")
				+ "</history-request>");
	}

	/** "action name revision" of each file listed. */
	private static List<String> listed(Node parent) {
		List<String> result = new ArrayList<String>();
		// Works on the root of a files response and on a changeSet node alike. The list keeps
		// document order, so the assertions also check the order of the files.
		for (Node file : (List<Node>) parent.selectNodes("files/file")) {
			result.add(file.valueOf("action") + " " + file.valueOf("name") + " " + file.valueOf("revision"));
		}
		return result;
	}

	@Test
	public void fullCrawlListsTheVersionsTheViewShows() throws Exception {
		// a.c has versions 1 and 2, so only the newest, @@/main/2, should be listed. b.c's "my
		// docs" directory puts a space in the path, and the vob "other" falls outside the params
		// vobs=demo.
		file("crawl/vobs/demo/src/a.c", 1, "one", now - 60 * MINUTE);
		file("crawl/vobs/demo/src/a.c", 2, "two", now - 50 * MINUTE);
		dir("crawl/vobs/demo/src", 1, now - 60 * MINUTE, "a.c");
		file("crawl/vobs/demo/my docs/b.c", 1, "a space in the path", now - 60 * MINUTE);
		file("crawl/vobs/other/x.c", 1, "not whitelisted", now - 60 * MINUTE);

		// before and after bracket the request, so the files checkpoint can be checked against the
		// time the request actually ran.
		long before = System.currentTimeMillis();
		Document response = files("crawl", "vobs=demo", null);
		long after = System.currentTimeMillis();

		Node root = response.getRootElement();
		assertEquals(response.asXML(), List.of("added " + abs("crawl/vobs/demo/my docs/b.c") + " @@/main/1",
				"added " + abs("crawl/vobs/demo/src/a.c") + " @@/main/2"), listed(root));
		// "/file" is the default file URL prefix that ScmiServer maps FileServlet to.
		assertTrue(root.valueOf("files/file/url").contains("/file?"));
		assertTrue(root.valueOf("files/file/customFields/customTextField[@name='OID']").matches("[0-9a-f]+\\.[0-9a-f]+"));
		long filesCheckpoint = Cleartool.getCheckpointDateFormat().parse(root.valueOf("filesCheckpoint")).getTime();
		// Accepts a checkpoint up to 3000 ms before the request started and no later than its end.
		assertTrue(filesCheckpoint > before - 3000 && filesCheckpoint <= after);
	}

	@Test
	public void downloadGivesTheBytesOfTheListedVersion() throws Exception {
		file("get/vobs/demo/a.c", 1, "version one", now - 60 * MINUTE);
		file("get/vobs/demo/a.c", 2, "version two", now - 50 * MINUTE);
		// Overwrites the view copy after both versions exist, so the download must return the
		// bytes of version 2 and not the view's own content.
		FileUtils.writeStringToFile(new File(views, "get/vobs/demo/a.c"), "edited in the view", StandardCharsets.UTF_8);

		// Only a.c is in this view, so the first url is the one for its listed version.
		String url = files("get", "vobs=demo", null).getRootElement().valueOf("files/file/url");
		assertEquals("version two", new String(ScmiTestServer.get(url), StandardCharsets.UTF_8));
	}

	@Test
	public void incrementalCrawlReportsNewVersionsAndRemovedNames() throws Exception {
		file("inc/vobs/demo/src/a.c", 1, "a1", now - 60 * MINUTE);
		file("inc/vobs/demo/src/b.c", 1, "b1", now - 60 * MINUTE);
		dir("inc/vobs/demo/src", 1, now - 60 * MINUTE, "a.c", "b.c");
		// A first full crawl supplies the checkpoint that the incremental request then sends back.
		String checkpoint = files("inc", "vobs=demo", null).getRootElement().valueOf("filesCheckpoint");

		// One second past the checkpoint, so every change made below is strictly newer than it.
		long later = Cleartool.getCheckpointDateFormat().parse(checkpoint).getTime() + 1000;
		file("inc/vobs/demo/src/a.c", 2, "a2", later);
		file("inc/vobs/demo/src/a.c", 3, "a3", later);
		// A version on a dev branch, dated after the checkpoint; the expected result still lists
		// a.c only once, at @@/main/3, the newest version on main.
		File branch = new File(views, "inc/vobs/demo/src/a.c@@/main/dev/1");
		FileUtils.writeStringToFile(branch, "on a branch", StandardCharsets.UTF_8);
		branch.setLastModified(later);
		// Version 0 of a new element; it has to come back as added at @@/main/0.
		file("inc/vobs/demo/src/c.c", 0, "c0", later);
		// Directory version 2 lists a.c and c.c but no longer b.c, and b.c is deleted from the
		// view, so b.c is expected as removed at its last version @@/main/1.
		dir("inc/vobs/demo/src", 2, later, "a.c", "c.c");
		new File(views, "inc/vobs/demo/src/b.c").delete();

		Document response = files("inc", "vobs=demo", checkpoint);
		assertEquals(response.asXML(), List.of("removed " + abs("inc/vobs/demo/src/b.c") + " @@/main/1",
				"updated " + abs("inc/vobs/demo/src/a.c") + " @@/main/3",
				"added " + abs("inc/vobs/demo/src/c.c") + " @@/main/0"), listed(response.getRootElement()));
	}

	@Test
	public void updateGoesOnPastAChangedDirectoryMissingOnDisk() throws Exception {
		// FakeCleartool hands out the queued answers in the order the iterator calls the tool.
		FakeCleartool cleartool = new FakeCleartool();
		String src = tmp.newFolder("src").getPath();
		// startview, lsvob, mount, find files, find directories, ls of the directory's version 2 and of its version 1
		for (String answer : new String[] { "", "* /vobs/demo /x public\n", "", "",
				src + "-gone@@/main/2\n" + src + "@@/main/2\n", "", src + "@@/main/1/b.c@@\n" }) {
			cleartool.queueResponse(answer);
		}
		// The iterator works directly on a config and the fake tool, with a changes window from
		// one minute ago to now, and no server is involved.
		ClearcaseFileIterator files = new ClearcaseFileIterator(new ClearcaseConfig("v", null), cleartool,
				new Date(now - MINUTE), new Date(now), null);
		assertTrue(files.hasNext());
		assertEquals(src + "/b.c", files.next().getPath());
	}

	@Test
	public void baseViewHistoryIsSortedAndMerged() throws Exception {
		// Version 1 of a.c, at 70 minutes ago, falls before the history checkpoint of 60 minutes
		// ago. Version 4, at 5 minutes ago, falls after the files checkpoint of 10 minutes ago, so
		// both are left out.
		info(file("base/vobs/demo/a.c", 1, "", now - 70 * MINUTE), "ann", "before the history checkpoint");
		info(file("base/vobs/demo/a.c", 2, "", now - 50 * MINUTE), "ann", "first\nsteps");
		info(file("base/vobs/tools/t.sh", 1, "", now - 49 * MINUTE), "bob", "tools");
		info(file("base/vobs/demo/b.c", 1, "", now - 47 * MINUTE), "ann", "first\nsteps");
		info(file("base/vobs/demo/a.c", 3, "", now - 30 * MINUTE), "ann", "first\nsteps");
		info(file("base/vobs/demo/a.c", 4, "", now - 5 * MINUTE), "ann", "after the files checkpoint");

		// The first checkpoint is the files checkpoint and the second is the history checkpoint;
		// only versions between them count.
		Node root = history("base", checkpoint(now - 10 * MINUTE), checkpoint(now - 60 * MINUTE)).getRootElement();
		List<Node> changeSets = root.selectNodes("changeSets/changeSet");
		assertEquals(root.asXML(), 3, changeSets.size());
		// a.c 2 (at -50) and b.c 1 (at -47) share author and comment and form the first change
		// set, even though bob's t.sh (at -49) falls between them. a.c 3, with the same author and
		// comment but at -30, forms a change set of its own.
		assertEquals("ann bob ann", changeSets.get(0).valueOf("author") + " " + changeSets.get(1).valueOf("author")
				+ " " + changeSets.get(2).valueOf("author"));
		assertEquals("first\nsteps", changeSets.get(0).valueOf("comment"));
		assertEquals(List.of("updated " + abs("base/vobs/demo/a.c") + " 2", "updated " + abs("base/vobs/demo/b.c") + " 1"),
				listed(changeSets.get(0)));
		assertEquals(List.of("updated " + abs("base/vobs/tools/t.sh") + " 1"), listed(changeSets.get(1)));
		assertEquals(List.of("updated " + abs("base/vobs/demo/a.c") + " 3"), listed(changeSets.get(2)));
		// The new history checkpoint equals the files checkpoint that was sent.
		assertEquals(checkpoint(now - 10 * MINUTE), root.valueOf("historyCheckpoint"));
	}

	@Test
	public void ucmHistoryHasOneChangeSetPerActivity() throws Exception {
		// In UCM the activity files name the versions, so only the version files need to exist
		// here, with no directory versions.
		file("ucm/vobs/demo/a.c", 2, "", now - 45 * MINUTE);
		file("ucm/vobs/demo/n.c", 0, "", now - 45 * MINUTE);
		// Activity times are 90, 40 and 5 minutes ago. Only parser-fix lies between the history
		// checkpoint (60 minutes ago) and the files checkpoint (10 minutes ago).
		activity("too-old", now - 90 * MINUTE, "Old work", "vobs/demo/a.c@@/main/1");
		File parser = activity("parser-fix", now - 40 * MINUTE, "Parser fix", "vobs/demo/a.c@@/main/2", "vobs/demo/n.c@@/main/0");
		info(parser, "carol", "handles tabs\nand spaces");
		activity("too-new", now - 5 * MINUTE, "Later work", "vobs/demo/a.c@@/main/3");

		Node root = history("ucm", checkpoint(now - 10 * MINUTE), checkpoint(now - 60 * MINUTE)).getRootElement();
		List<Node> changeSets = root.selectNodes("changeSets/changeSet");
		assertEquals(root.asXML(), 1, changeSets.size());
		Node changeSet = changeSets.get(0);
		// The id is the activity's name. The comment is the activity's headline, a "----" line,
		// then the comment from its .info file.
		assertEquals("parser-fix carol Parser fix\n----\nhandles tabs\nand spaces", changeSet.valueOf("id") + " "
				+ changeSet.valueOf("author") + " " + changeSet.valueOf("comment"));
		// Both sides are divided by 1000, so only whole seconds are compared.
		assertEquals((now - 40 * MINUTE) / 1000, ScmiUtil.parseUtc(changeSet.valueOf("date")).getTime() / 1000);
		assertEquals(List.of("updated " + abs("ucm/vobs/demo/a.c") + " 2", "added " + abs("ucm/vobs/demo/n.c") + " 0"),
				listed(changeSet));
	}

	@Test
	public void ucmActivityListsAllOfALongVersionList() throws Exception {
		List<String> versions = new ArrayList<String>();
		// 300 names of more than 200 characters each make a version list of about 67,000
		// characters in one activity; all 300 files must come back.
		for (int i = 0; i < 300; i++) {
			String name = "vobs/demo/" + i + "x".repeat(200) + ".c";
			file("ucm/" + name, 1, "", now - 45 * MINUTE);
			versions.add(name + "@@/main/1");
		}
		activity("many", now - 40 * MINUTE, "Many files", versions.toArray(new String[0]));

		Node root = history("ucm", checkpoint(now - 10 * MINUTE), checkpoint(now - 60 * MINUTE)).getRootElement();
		assertEquals(300, root.selectNodes("changeSets/changeSet/files/file").size());
	}

	private File activity(String name, long time, String headline, String... versions) throws Exception {
		// Lives in the "ucm" view tree. The first line is the headline and each further line is a
		// version path relative to that view. The file's modification time is the activity's time.
		File activity = new File(views, "ucm/activities/" + name);
		FileUtils.writeStringToFile(activity, headline + "\n" + String.join("\n", versions), StandardCharsets.UTF_8);
		activity.setLastModified(time);
		return activity;
	}

	@Test
	public void errorsAreReportedAsErrorResponses() throws Exception {
		new File(views, "err/vobs/demo").mkdirs();
		// The "err" view exists, but the history request carries no files checkpoint.
		assertError("invalidFilesCheckpoint", "files checkpoint", history("err", null, null));
		// No view "nosuch" exists, so the error comes from cleartool, and its text reaches the
		// description.
		Document failed = files("nosuch", null, null);
		assertError("internalError", "Internal error returned by cleartool", failed);
		assertError("internalError", "No matching entries found for view tag \"nosuch\"", failed);

		// The old server is stopped before the field is replaced, because stop() in @After only
		// stops the server held at that point.
		server.stop();
		server = server(new File(views, "missing"));
		Document noViewRoot = files("err", null, null);
		assertError("internalError", "Failed to initialize project handler: ", noViewRoot);
		assertError("internalError", "does not exist", noViewRoot);
	}

	private static void assertError(String type, String message, Document response) {
		// The whole response is the assertion message, so a failure shows what the server sent.
		assertEquals(response.asXML(), type, response.getRootElement().valueOf("errorType"));
		assertTrue(response.asXML(), response.getRootElement().valueOf("description").contains(message));
	}
}
