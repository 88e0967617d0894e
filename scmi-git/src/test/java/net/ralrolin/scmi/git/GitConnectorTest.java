package net.ralrolin.scmi.git;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.ScmiTestServer;
import net.ralrolin.scmi.git.client.GitClient;
import net.ralrolin.scmi.git.entity.GitCommit;
import net.ralrolin.scmi.git.util.GitConfiguration;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Git connector's requests through the real server, in the order a crawler sends them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GitConnectorTest extends GitServerTest {

	private static String first;
	private static String third;
	/**
	 * File name to download URL, filled by test1FullCrawl and read by test2Download.
	 */
	private static Map<String, String> urls = new HashMap<String, String>();

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		// c.txt is deleted and old.txt renamed in the incremental test.
		for (String path : new String[] { "a.txt", "src/b.txt", "c.txt", "old.txt" }) {
			write(path, "content of " + path);
		}
		first = commit("first");
	}

	@Test
	public void test1FullCrawl() throws Exception {
		Element response = request("files-request", null, "");
		assertEquals("{a.txt=added, c.txt=added, old.txt=added, src/b.txt=added}", actions(response).toString());
		// With scmi.file.metadata on, each file carries the first commit as its revision, a
		// git_download URL and the last-changed date and author fields.
		for (Element file : (List<Element>) response.selectNodes("files/file")) {
			assertEquals(first, file.elementText("revision"));
			assertTrue(file.elementText("url").contains("handler=git_download"));
			assertTrue(file.selectSingleNode("customFields/customDateField[@name='lastChangedDate']") != null);
			assertEquals("Tester", file.selectSingleNode("customFields/customTextField[@name='lastChangedAuthor']").getText());
			urls.put(file.elementText("name"), file.elementText("url"));
		}
		assertEquals(first, response.elementText("filesCheckpoint"));
	}

	@Test
	public void test2Download() throws Exception {
		for (Map.Entry<String, String> url : urls.entrySet()) {
			assertArrayEquals(("content of " + url.getKey()).getBytes(StandardCharsets.UTF_8), ScmiTestServer.get(url.getValue()));
		}
	}

	@Test
	public void test3FileRetrievalComplete() throws Exception {
		assertEquals("fileRetrievalComplete-response", request("fileRetrievalComplete-notification", null, "").getName());
	}

	@Test
	public void test4IncrementalCrawl() throws Exception {
		write("a.txt", "changed");
		write("d\u00e9j\u00e0 vu.txt", "new");
		new File(work, "c.txt").delete();
		// The rename shows up as old.txt removed plus renamed.txt added, not as one entry.
		git(work, "mv", "old.txt", "renamed.txt");
		// The message body has a line starting with "M ", and test5 checks that the full message
		// comes back as the comment and that no extra file appears.
		commit("second\n\nA line in the body\nM also");
		write("src/b.txt", "changed");
		third = commit("third");

		// Spans two commits from first: a.txt, changed only in "second", and src/b.txt, changed
		// only in "third", are both reported once as updated.
		Element response = request("files-request", null, "<lastFilesCheckpoint>" + first + "</lastFilesCheckpoint>");
		assertEquals("{a.txt=updated, c.txt=removed, d\u00e9j\u00e0 vu.txt=added, old.txt=removed, renamed.txt=added, src/b.txt=updated}",
				actions(response).toString());
		assertEquals(third, response.elementText("filesCheckpoint"));
	}

	@Test
	public void test5History() throws Exception {
		// Completes the incremental crawl first; a history-request is only accepted after
		// fileRetrievalComplete.
		request("fileRetrievalComplete-notification", null, "");
		Element response = request("history-request", null, "<lastHistoryCheckpoint>" + first + "</lastHistoryCheckpoint>");
		List<Element> changeSets = response.selectNodes("changeSets/changeSet");
		// The two commits after first, newest first: third at index 0, then second.
		assertEquals(2, changeSets.size());
		assertEquals(third, changeSets.get(0).elementText("id"));
		assertEquals("third", changeSets.get(0).elementText("comment").trim());
		assertEquals("{src/b.txt=updated}", actions(changeSets.get(0)).toString());
		Element second = changeSets.get(1);
		assertEquals("Tester", second.elementText("author"));
		assertFalse(second.elementText("date").isEmpty());
		assertEquals("second\n\nA line in the body\nM also", second.elementText("comment").trim());
		assertEquals("{a.txt=updated, c.txt=removed, d\u00e9j\u00e0 vu.txt=added, old.txt=removed, renamed.txt=added}", actions(second).toString());
		assertEquals(third, response.elementText("historyCheckpoint"));

		// Asking from the newest commit gives no change sets, and the checkpoint stays at third.
		response = request("history-request", null, "<lastHistoryCheckpoint>" + third + "</lastHistoryCheckpoint>");
		assertEquals(0, response.selectNodes("changeSets/changeSet").size());
		assertEquals(third, response.elementText("historyCheckpoint"));
	}

	@Test
	public void test6Delete() throws Exception {
		// The project's state lives under the state directory as serverUid/projectUid.
		File projectDir = new File(server.dir, "state/s1/p1");
		assertTrue(projectDir.exists());
		assertEquals("delete-response", request("delete-notification", null, "").getName());
		assertFalse(projectDir.exists());
	}

	@Test
	public void test7NoRepository() throws Exception {
		// A plain folder that is not a git repository, so the files-request must fail.
		File plain = new File(dir, "plain");
		plain.mkdirs();
		assertEquals("error-response", request("files-request", plain.getPath(), "").getName());
	}

	@Test
	public void test8CommitsInAnyLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// Under a German default locale the commit parsing must still work.
		Locale.setDefault(Locale.GERMANY);
		try {
			// The first commit listed from HEAD is "third", which changed only src/b.txt, hence
			// one file.
			Iterator<GitCommit> commits = new GitClient(new GitConfiguration(bare.getPath(), work, "master", "git", true)).getGitCommitsIterator(null, "HEAD");
			// Read by reflection because GitCommit has no getter for gitFiles.
			Field gitFiles = GitCommit.class.getDeclaredField("gitFiles");
			gitFiles.setAccessible(true);
			List<ScmiFile> files = (List<ScmiFile>) gitFiles.get(commits.next());
			assertEquals(1, files.size());
			assertEquals(2, files.get(0).getCustomFields().size());
			assertEquals("git_download", files.get(0).getDownloadHandlerId());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
