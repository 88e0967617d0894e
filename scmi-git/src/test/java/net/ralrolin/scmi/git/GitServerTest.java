package net.ralrolin.scmi.git;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.ralrolin.scmi.ScmiTestServer;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * Base of the tests that run the real server with the Git connector on a bare repository (the remote a
 * project names) built with git in a temp folder, with a clone of it to commit and push from. git runs
 * with its own identity and HOME, not the user's configuration.
 */
public abstract class GitServerTest {

	/**
	 * A hung git process or server request fails the test after 120 seconds instead of blocking
	 * the build.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	protected static File dir;
	protected static File bare;
	protected static File work;
	protected static ScmiTestServer server;

	/** Makes the repositories and starts the server; called by the subclass's @BeforeClass. */
	protected static void start() throws Exception {
		dir = Files.createTempDirectory("git-test").toFile();
		bare = new File(dir, "remote.git");
		work = new File(dir, "work");
		// "-b master" fixes the branch name regardless of git's default, because commit() pushes
		// to master and request() asks for branch=master.
		git(dir, "init", "-q", "--bare", "-b", "master", bare.getPath());
		git(dir, "clone", "-q", bare.getPath(), work.getPath());
		Properties properties = new Properties();
		properties.setProperty("scmi.gitpath", "git");
		properties.setProperty("scmi.file.metadata", "true");
		server = new ScmiTestServer(GitApplication.class.getName(), properties);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		FileUtils.deleteQuietly(dir);
	}

	protected static void write(String path, String text) throws Exception {
		write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	protected static void write(String path, byte[] bytes) throws Exception {
		File file = new File(work, path);
		// Creates missing parents for nested paths such as src/b.txt.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	/** Commits every change with the message, pushes it and returns the new HEAD. */
	protected static String commit(String message) throws Exception {
		git(work, "add", "-A");
		git(work, "commit", "-q", "-m", message);
		// The explicit refspec means the push does not depend on upstream tracking in a clone of
		// an empty repository.
		git(work, "push", "-q", "origin", "HEAD:master");
		// trim() drops the newline that rev-parse prints.
		return git(work, "rev-parse", "HEAD").trim();
	}

	protected static String git(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("git"));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout so the assertion message shows git's errors. The output is
		// read to the end before waitFor() so a full pipe cannot stall the process.
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		// The dir parameter shadows the static field, so HOME is the command's own directory. That
		// keeps the user's global git configuration out. The environment variables set the
		// "Tester" identity the tests assert.
		builder.environment().put("HOME", dir.getAbsolutePath());
		for (String who : new String[] { "AUTHOR", "COMMITTER" }) {
			builder.environment().put("GIT_" + who + "_NAME", "Tester");
			builder.environment().put("GIT_" + who + "_EMAIL", "tester@example.org");
		}
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(command + ": " + output, 0, process.waitFor());
		return output;
	}

	/** Sends the request for the project at location (the bare repository if null) and returns the answer. */
	protected static Element request(String kind, String location, String extra) throws Exception {
		// A null location means the bare repository.
		String project = ScmiTestServer.project(location == null ? bare.getPath() : location, "branch=master");
		return server.request("<" + kind + " version=\"4\">" + project + extra + "</" + kind + ">").getRootElement();
	}

	/** name to action of each file of a files-response or change set */
	protected static Map<String, String> actions(Element response) {
		// TreeMap sorts by name, so toString() comparisons in the tests are deterministic.
		Map<String, String> actions = new TreeMap<String, String>();
		for (Element file : (List<Element>) response.selectNodes("files/file")) {
			actions.put(file.elementText("name"), file.elementText("action"));
		}
		return actions;
	}
}
