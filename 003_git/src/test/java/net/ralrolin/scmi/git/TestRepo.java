package net.ralrolin.scmi.git;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: a bare git repository (the remote a project names) and a clone of it to commit and push
 * from, in the given folder. git runs with its own identity and HOME, not the user's configuration.
 */
public class TestRepo {

	public final File bare;
	public final File work;

	public TestRepo(File dir) throws Exception {
		bare = new File(dir, "remote.git");
		work = new File(dir, "work");
		git(dir, "init", "-q", "--bare", "-b", "master", bare.getPath());
		git(dir, "clone", "-q", bare.getPath(), work.getPath());
	}

	public void write(String path, byte[] bytes) throws Exception {
		File file = new File(work, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	/** Commits every change with the message, pushes it and returns the new HEAD. */
	public String commit(String message) throws Exception {
		git(work, "add", "-A");
		git(work, "commit", "-q", "-m", message);
		git(work, "push", "-q", "origin", "HEAD:master");
		return git(work, "rev-parse", "HEAD").trim();
	}

	public static String git(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("git"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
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
}
