/*
 * Exercises the SVN connector against a local file-system repository that SVNKit creates for each
 * test: revision 1 imports trunk and a sibling trunk2, and several tests commit a revision 2
 * through a working copy. start() launches the test server with the cacheless mode chosen per test
 * plus fixed metadata and path settings, and files() posts files-requests for the trunk project
 * with an optional checkpoint. Checks compare sets of action and name pairs, checkpoints, which
 * are revision numbers, and state folders, covering downloads, history, deletion, filters and
 * credential parsing. Changes to trunk2 show that only paths below the project location are
 * reported.
 */
package net.ralrolin.scmi.svn;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import net.ralrolin.scmi.ProjectConfiguration;
import net.ralrolin.scmi.ScmiTestServer;
import net.ralrolin.scmi.protocol.Project;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SvnServerTest {

	/**
	 * Temporary folder holding the repository, the import tree and working copies; deleted after
	 * each test.
	 */
	private File work;
	private SVNURL root;
	private String trunk;
	private SVNClientManager svn;
	private ScmiTestServer server;

	/** r1: /trunk with a.txt, src/B.java, src/sub/c.txt, and a sibling /trunk2. */
	@Before
	public void createRepository() throws Exception {
		work = Files.createTempDirectory("svn-test").toFile();
		// Registers the file-system repository access with SVNKit before a local repository is
		// created or opened.
		FSRepositoryFactory.setup();
		// The flags enable revision properties and do not force over an existing folder.
		root = SVNRepositoryFactory.createLocalRepository(new File(work, "repo"), true, false);
		trunk = root.appendPath("trunk", false).toString();
		// Commits made through this manager carry the user named here as author, which the
		// metadata and history checks expect.
		svn = SVNClientManager.newInstance(null, "carol", "");
		File tree = new File(work, "import");
		write(tree, "trunk/a.txt", "alpha");
		write(tree, "trunk/src/B.java", "class B {}");
		write(tree, "trunk/src/sub/c.txt", "gamma");
		write(tree, "trunk2/y.txt", "y");
		// Importing the tree with its trunk and trunk2 folders creates revision 1.
		svn.getCommitClient().doImport(tree, root, "first", null, true, false, SVNDepth.INFINITY);
	}

	@After
	public void stop() throws Exception {
		// A test that fails before start() leaves the server null.
		if (server != null) {
			server.stop();
		}
		FileUtils.deleteQuietly(work);
	}

	private static void write(File dir, String path, String text) throws Exception {
		FileUtils.writeStringToFile(new File(dir, path), text, StandardCharsets.UTF_8);
	}

	/** r2: modifies a.txt, deletes src/B.java and the folder src/sub, adds new/d.txt, and changes /trunk2. */
	private void commitChanges() throws Exception {
		File wc = new File(work, "wc");
		// Checks out the whole repository, so trunk and trunk2 change in the same commit.
		svn.getUpdateClient().doCheckout(root, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		write(wc, "trunk/a.txt", "alpha 2");
		write(wc, "trunk2/y.txt", "y 2");
		svn.getWCClient().doDelete(new File(wc, "trunk/src/B.java"), false, false);
		svn.getWCClient().doDelete(new File(wc, "trunk/src/sub"), false, false);
		write(wc, "trunk/new/d.txt", "delta");
		// The new folder must be scheduled for addition; modified files need no add, and deletions
		// are scheduled above.
		svn.getWCClient().doAdd(new File(wc, "trunk/new"), false, false, false, SVNDepth.INFINITY, false, false);
		svn.getCommitClient().doCommit(new File[] { wc }, false, "second", null, null, false, false, SVNDepth.INFINITY);
	}

	/** more: further settings, as key, value pairs */
	private void start(String cacheless, String... more) throws Exception {
		Properties properties = new Properties();
		for (int i = 0; i < more.length; i += 2) {
			properties.setProperty(more[i], more[i + 1]);
		}
		// Set after the extra pairs, so these three settings always win over a pair with the same
		// key.
		properties.setProperty("scmi.cacheless", cacheless);
		properties.setProperty("scmi.file.metadata", "true");
		properties.setProperty("scmi.filter.log.path", "false");
		server = new ScmiTestServer(SvnApplication.class.getName(), properties);
	}

	private String project(String params) {
		return ScmiTestServer.project(trunk, params);
	}

	private Document files(String checkpoint) throws Exception {
		// Every files-request signs in with an empty password and uses protocol version 3.
		return server.request("<files-request version=\"3\">" + project("username=alice&password=")
				+ (checkpoint == null ? "" : "<lastFilesCheckpoint>" + checkpoint + "</lastFilesCheckpoint>") + "</files-request>");
	}

	/** "action name" of each file in a files-response. */
	private static TreeSet<String> actions(Document response) {
		// A TreeSet drops duplicates and sorts, so order and repeats in the answer do not matter.
		TreeSet<String> actions = new TreeSet<String>();
		for (Node file : (List<Node>) response.selectNodes("//file")) {
			actions.add(file.valueOf("action") + " " + file.valueOf("name"));
		}
		return actions;
	}

	private String request(String name, String inner) throws Exception {
		// Posts raw XML and returns the raw text, which is enough for notifications whose answer
		// is only checked for its root tag.
		return server.post("/repository", "<" + name + " version=\"3\">" + project("username=alice&password=") + inner + "</" + name + ">");
	}

	private static TreeSet<String> set(String... items) {
		return new TreeSet<String>(Arrays.asList(items));
	}

	/**
	 * FIRST is revision 1 below trunk only; trunk2 never appears.
	 */
	private static final TreeSet<String> FIRST = set("added /a.txt", "added /src/B.java", "added /src/sub/c.txt");
	/**
	 * SECOND is revision 2 seen from trunk: the deleted folder src/sub is one removed entry, not
	 * one per file, and trunk2's change is absent.
	 */
	private static final TreeSet<String> SECOND = set("added /new/d.txt", "updated /a.txt", "removed /src/B.java", "removed /src/sub");

	@Test(timeout = 60000)
	public void fullCrawlListsEveryFileAtTheHeadRevision() throws Exception {
		start("false");
		Document response = files(null);
		assertEquals(FIRST, actions(response));
		for (Node file : (List<Node>) response.selectNodes("//file")) {
			// Every file is at revision 1, and the checkpoint is that revision number.
			assertEquals("1", file.valueOf("revision"));
			// Download URLs point back at the test server's /file endpoint.
			assertTrue(file.valueOf("url").startsWith(server.url("/file?")));
		}
		assertEquals("1", response.valueOf("//filesCheckpoint"));
	}

	@Test(timeout = 60000)
	public void downloadGivesTheFileBytes() throws Exception {
		start("false");
		Document response = files(null);
		String url = response.valueOf("//file[name='/src/B.java']/url");
		assertEquals("class B {}", new String(ScmiTestServer.get(url), StandardCharsets.UTF_8));
	}

	@Test(timeout = 60000)
	public void fileRetrievalCompleteIsAnswered() throws Exception {
		start("false");
		files(null);
		assertTrue(request("fileRetrievalComplete-notification", "").contains("<fileRetrievalComplete-response"));
	}

	@Test(timeout = 60000)
	public void incrementalCrawlListsExactlyTheChanges() throws Exception {
		start("false");
		files(null);
		request("fileRetrievalComplete-notification", "");
		commitChanges();
		// Checkpoint 1 is the revision of the first crawl; the answer moves it to 2.
		Document response = files("1");
		assertEquals(SECOND, actions(response));
		assertEquals("2", response.valueOf("//filesCheckpoint"));
	}

	@Test(timeout = 60000)
	public void cachelessCrawlsReadTheLogAndAddMetadata() throws Exception {
		start("true");
		assertEquals(FIRST, actions(files(null)));
		request("fileRetrievalComplete-notification", "");
		commitChanges();
		Document response = files("1");
		assertEquals(SECOND, actions(response));
		assertEquals("2", response.valueOf("//filesCheckpoint"));
		// The cacheless answer carries the committing user and a date as custom fields.
		assertEquals("carol", response.valueOf("//file[name='/a.txt']/customFields/*[@name='lastChangedAuthor']"));
		assertFalse(response.valueOf("//file[name='/a.txt']/customFields/*[@name='lastChangedDate']").isEmpty());
		// No svn-event-cache- file is left in the server's temp folder once the crawl ends.
		assertEquals(0, new File(server.dir, "temp").list((dir, name) -> name.contains("svn-event-cache-")).length);
	}

	/** A repository in the format before 1.6 logs its changed paths with no kind: a replaced folder is found by its path. */
	@Test(timeout = 60000)
	public void cachelessCrawlOfAnOldRepositoryReplacesAFolder() throws Exception {
		FileUtils.deleteDirectory(new File(work, "repo"));
		// The last flag asks for a repository compatible with versions before 1.6, created at the
		// same path so the same URL and import tree apply.
		SVNRepositoryFactory.createLocalRepository(new File(work, "repo"), null, true, false, false, false, true);
		svn.getCommitClient().doImport(new File(work, "import"), root, "first", null, true, false, SVNDepth.INFINITY);
		start("true");
		files(null);
		request("fileRetrievalComplete-notification", "");
		File wc = new File(work, "wc");
		svn.getUpdateClient().doCheckout(root, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		// Deleting src and adding a new src in one commit replaces the folder; the answer removes
		// the old folder as a whole and adds only the new file.
		svn.getWCClient().doDelete(new File(wc, "trunk/src"), false, false);
		write(wc, "trunk/src/e.txt", "epsilon");
		svn.getWCClient().doAdd(new File(wc, "trunk/src"), false, false, false, SVNDepth.INFINITY, false, false);
		svn.getCommitClient().doCommit(new File[] { wc }, false, "second", null, null, false, false, SVNDepth.INFINITY);
		assertEquals(set("removed /src", "added /src/e.txt"), actions(files("1")));
	}

	/** The log names only the root of a moved folder: its files are listed from the repository, whatever its name. */
	@Test(timeout = 60000)
	public void cachelessCrawlListsTheFilesOfAMovedFolder() throws Exception {
		start("true");
		files(null);
		File wc = new File(work, "wc");
		svn.getUpdateClient().doCheckout(root, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		// The new name holds a comma; the expected answer removes src, removes the new folder path
		// too, and adds the files found below it.
		svn.getMoveClient().doMove(new File(wc, "trunk/src"), new File(wc, "trunk/lib,v2"));
		svn.getCommitClient().doCommit(new File[] { wc }, false, "second", null, null, false, false, SVNDepth.INFINITY);
		assertEquals(set("removed /src", "removed /lib,v2", "added /lib,v2/B.java", "added /lib,v2/sub/c.txt"), actions(files("1")));
	}

	@Test(timeout = 60000)
	public void historyListsOneChangeSetPerRevisionUnderTheProject() throws Exception {
		// Revision 2 exists before the first crawl, so files(null) already reaches checkpoint 2,
		// and history from 1 to 2 covers exactly revision 2.
		commitChanges();
		start("false");
		files(null);
		request("fileRetrievalComplete-notification", "");
		Document response = server.request("<history-request version=\"3\">" + project("username=alice&password=")
				+ "<lastFilesCheckpoint>2</lastFilesCheckpoint><lastHistoryCheckpoint>1</lastHistoryCheckpoint></history-request>");
		assertEquals(1, response.selectNodes("//changeSet").size());
		assertEquals("2", response.valueOf("//changeSet/id"));
		assertEquals("second", response.valueOf("//changeSet/comment"));
		assertEquals("carol", response.valueOf("//changeSet/author"));
		assertFalse(response.valueOf("//changeSet/date").isEmpty());
		// Unlike a files-response, the history lists the added folder /new as its own entry.
		assertEquals(set("added /new", "added /new/d.txt", "updated /a.txt", "removed /src/B.java", "removed /src/sub"), actions(response));
	}

	@Test(timeout = 60000)
	public void deleteRemovesTheStateDirectory() throws Exception {
		start("false");
		files(null);
		// State is kept per server uid and project uid, here s1 and p1.
		assertTrue(new File(server.dir, "state/s1/p1").list().length > 0);
		assertTrue(request("delete-notification", "").contains("<delete-response"));
		File project = new File(server.dir, "state/s1/p1");
		// After the delete the project folder is either gone or empty.
		assertTrue(!project.exists() || project.list().length == 0);
	}

	/** The test class path holds the filter plug-in and, before it, a filter.properties excluding *.log and build. */
	@Test(timeout = 60000)
	public void filterPluginDropsExcludedFiles() throws Exception {
		File wc = new File(work, "wc");
		svn.getUpdateClient().doCheckout(root, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		// x.log and the build folder are committed as revision 3, yet the crawl still lists only
		// FIRST.
		write(wc, "trunk/x.log", "log");
		write(wc, "trunk/src/build/o.txt", "out");
		svn.getWCClient().doAdd(new File[] { new File(wc, "trunk/x.log"), new File(wc, "trunk/src/build") }, false, false, false, SVNDepth.INFINITY, false, false, false);
		svn.getCommitClient().doCommit(new File[] { wc }, false, "third", null, null, false, false, SVNDepth.INFINITY);
		start("false");
		assertEquals(FIRST, actions(files(null)));
		// The status page reports both exclude patterns of the filter.properties on the class
		// path.
		String status = new String(ScmiTestServer.get(server.url("/status?format=xml")), StandardCharsets.UTF_8);
		assertTrue(status, status.contains(">*.log<") && status.contains(">build<"));
	}

	/** A sub-filter in project-filters/ (in the working directory) narrows the crawls of the projects it names. */
	@Test(timeout = 60000)
	public void subFilterNarrowsTheCrawlsOfItsProject() throws Exception {
		// The folder path is relative, so it lands in the working directory; the finally block
		// deletes it so it cannot narrow other tests.
		File folder = new File(SvnProjectHandler.PROJECT_FILTERS);
		write(folder, "a.properties", "projects=Alpha\nfiles.exclude=*.txt\n");
		try {
			start("false", "net.ralrolin.scmi.plugin.filter.subfilters.enabled", "true");
			// Alpha excludes *.txt, so revision 1 leaves only B.java, and after revision 2 only
			// the two removals remain.
			assertEquals(set("added /src/B.java"), actions(named("p1", "Alpha", null)));
			request("fileRetrievalComplete-notification", "");
			commitChanges();
			assertEquals(set("removed /src/B.java", "removed /src/sub"), actions(named("p1", "Alpha", "1")));
			// Beta is named by no sub-filter, so its full crawl after revision 2 lists every file
			// below trunk.
			assertEquals(set("added /a.txt", "added /new/d.txt"), actions(named("p2", "Beta", null)));
		} finally {
			FileUtils.deleteQuietly(folder);
		}
	}

	private Document named(String projectUid, String projectName, String checkpoint) throws Exception {
		// Builds the envelope by hand to choose the project uid and name; the ampersand in params
		// is escaped for XML.
		return server.request("<files-request version=\"3\"><project><serverUid>s1</serverUid><projectUid>" + projectUid
				+ "</projectUid><projectName>" + projectName + "</projectName><location>" + trunk
				+ "</location><params>username=alice&amp;password=</params></project>"
				+ (checkpoint == null ? "" : "<lastFilesCheckpoint>" + checkpoint + "</lastFilesCheckpoint>") + "</files-request>");
	}

	@Test(timeout = 60000)
	public void credentialsComeFromTheParams() throws Exception {
		start("false");
		// Creates and initialises a handler directly with params naming another user, to read back
		// the parsed credentials without a crawl.
		SvnProjectHandler handler = (SvnProjectHandler) server.core.getApplication().createProjectHandler();
		Project project = new Project();
		project.setLocation(trunk);
		project.setParams("username=bob&password=pw");
		handler.init(server.core, new ProjectConfiguration(server.core.getConfiguration()), project, "u1");
		assertEquals("bob", handler.getSvnConfig().getUsername());
		assertEquals("pw", handler.getSvnConfig().getPassword());
		// Params without a username end as an error quoting an example params string and
		// mentioning an authentication file.
		String noUser = server.post("/repository", "<files-request version=\"3\">" + project("password=pw") + "</files-request>");
		assertTrue(noUser, noUser.contains("<error-response") && noUser.contains("username=alice&amp;password=foo") && noUser.contains("authentication file"));
		// A location that is not a URL ends as an Invalid SVN URL error.
		String noUrl = server.post("/repository", "<files-request version=\"3\">" + ScmiTestServer.project("no url", "username=bob") + "</files-request>");
		assertTrue(noUrl, noUrl.contains("<error-response") && noUrl.contains("Invalid SVN URL"));
	}
}
