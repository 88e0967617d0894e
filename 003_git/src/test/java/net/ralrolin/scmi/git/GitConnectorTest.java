package net.ralrolin.scmi.git;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.ralrolin.scmi.ScmiTestServer;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * The Git connector's jobs through the real server, in the order a crawler sends them, on a bare repository
 * built with git.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GitConnectorTest {

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private static File dir;
	private static TestRepo repo;
	private static ScmiTestServer server;
	private static String first;
	private static String third;
	private static Map<String, String> urls = new HashMap<String, String>();

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("git-test").toFile();
		repo = new TestRepo(dir);
		for (String path : new String[] { "a.txt", "src/b.txt", "c.txt", "old.txt" }) {
			repo.write(path, ("content of " + path).getBytes(StandardCharsets.UTF_8));
		}
		first = repo.commit("first");
		Properties properties = new Properties();
		properties.setProperty("scmi.gitpath", "git");
		properties.setProperty("scmi.file.metadata", "true");
		server = new ScmiTestServer(GitApplication.class.getName(), properties);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
		FileUtils.deleteQuietly(dir);
	}

	static Element request(String kind, String location, String extra) throws Exception {
		Document answer = server.request("<" + kind + " version=\"4\">" + ScmiTestServer.project(location, "branch=master") + extra + "</" + kind + ">");
		return answer.getRootElement();
	}

	/** name to action of each file of a files-response or change set */
	private static Map<String, String> actions(Element response) {
		Map<String, String> actions = new TreeMap<String, String>();
		for (Element file : (List<Element>) response.selectNodes("files/file")) {
			actions.put(file.elementText("name"), file.elementText("action"));
		}
		return actions;
	}

	@Test
	public void test1FullCrawl() throws Exception {
		Element response = request("files-request", repo.bare.getPath(), "");
		assertEquals("{a.txt=added, c.txt=added, old.txt=added, src/b.txt=added}", actions(response).toString());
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
		assertEquals("fileRetrievalComplete-response", request("fileRetrievalComplete-notification", repo.bare.getPath(), "").getName());
	}

	@Test
	public void test4IncrementalCrawl() throws Exception {
		repo.write("a.txt", "changed".getBytes(StandardCharsets.UTF_8));
		repo.write("d\u00e9j\u00e0 vu.txt", "new".getBytes(StandardCharsets.UTF_8));
		new File(repo.work, "c.txt").delete();
		TestRepo.git(repo.work, "mv", "old.txt", "renamed.txt");
		repo.commit("second\n\nA line in the body\nM also");
		repo.write("src/b.txt", "changed".getBytes(StandardCharsets.UTF_8));
		third = repo.commit("third");

		Element response = request("files-request", repo.bare.getPath(), "<lastFilesCheckpoint>" + first + "</lastFilesCheckpoint>");
		assertEquals("{a.txt=updated, c.txt=removed, d\u00e9j\u00e0 vu.txt=added, old.txt=removed, renamed.txt=added, src/b.txt=updated}",
				actions(response).toString());
		assertEquals(third, response.elementText("filesCheckpoint"));
	}

	@Test
	public void test5History() throws Exception {
		request("fileRetrievalComplete-notification", repo.bare.getPath(), "");
		Element response = request("history-request", repo.bare.getPath(), "<lastHistoryCheckpoint>" + first + "</lastHistoryCheckpoint>");
		List<Element> changeSets = response.selectNodes("changeSets/changeSet");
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

		response = request("history-request", repo.bare.getPath(), "<lastHistoryCheckpoint>" + third + "</lastHistoryCheckpoint>");
		assertEquals(0, response.selectNodes("changeSets/changeSet").size());
		assertEquals(third, response.elementText("historyCheckpoint"));
	}

	@Test
	public void test6Delete() throws Exception {
		File projectDir = new File(server.dir, "state/s1/p1");
		assertTrue(projectDir.exists());
		assertEquals("delete-response", request("delete-notification", repo.bare.getPath(), "").getName());
		assertFalse(projectDir.exists());
	}

	@Test
	public void test7NoRepository() throws Exception {
		File plain = new File(dir, "plain");
		plain.mkdirs();
		assertEquals("error-response", request("files-request", plain.getPath(), "").getName());
	}
}
