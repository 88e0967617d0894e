/*
 * Tests the behaviour the connectors depend on: a file with URL parameters and nested custom
 * fields surviving a binary round trip, CSV lists in XML, change-set sorting and merging,
 * directory and file filters, and running external commands. The tool tests start cat and echo, so
 * those commands must be on the path.
 */
package net.ralrolin.scmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ralrolin.resourcedefs.customfield.CustomDateField;
import net.ralrolin.resourcedefs.customfield.CustomGroupField;
import net.ralrolin.resourcedefs.customfield.CustomTextField;
import net.ralrolin.resourcedefs.customfield.CustomUrlField;
import net.ralrolin.scmi.filesrequest.DefaultFileFilter;
import net.ralrolin.scmi.filesrequest.EnvironmentFileFilter;
import net.ralrolin.scmi.historyrequest.ChangeSetMerger;
import net.ralrolin.scmi.historyrequest.ChangeSetSorter;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.historyrequest.ScmiArrayChangeSet;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.XmlValueHelper;
import net.ralrolin.utils.ProcessInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * The rules the connectors rest on: custom fields saved with a file, change-set sorting and merging, file filters,
 * running a tool.
 */
public class CoreRulesTest {

	@Test
	public void customFieldsSurviveWriteAndRead() throws Exception {
		ScmiFile file = new ScmiFile(EventType.UPDATED, "a.txt", "7");
		file.getUrlParameters().put("view", "v1");
		file.addCustomField(new CustomTextField("author", "J\u00fcrgen"));
		file.addCustomField(new CustomDateField("date", new Date(1234567890000L)));
		CustomGroupField group = new CustomGroupField("group");
		group.addCustomField(new CustomUrlField("raw", new URL("http://localhost/a"), "a&b"));
		file.addCustomField(group);
		DataOutputBuffer out = new DataOutputBuffer();
		// Writing to a DataOutputBuffer and reading back through a DataInputBuffer must give an
		// equal file, umlaut, date and nested URL field included.
		file.write(out);
		DataInputBuffer in = new DataInputBuffer();
		in.reset(out.getData(), out.getLength());
		ScmiFile read = new ScmiFile();
		read.readFields(in);
		assertEquals(file, read);
		// The ampersand in the URL field's text must come out escaped as &amp; in the generated
		// element.
		assertEquals("<customGroupField name=\"group\"><customUrlField name=\"raw\" url=\"http://localhost/a\">a&amp;b</customUrlField>"
				+ "</customGroupField>", ((CustomGroupField) read.getCustomFields("group").get(0)).createElement("").asXML());
		// The same read object then reads a file without URL parameters; the empty map proves
		// readFields drops the earlier view=v1.
		new ScmiFile(EventType.ADDED, "b.txt", "8").write(out.reset());
		in.reset(out.getData(), out.getLength());
		read.readFields(in);
		assertEquals("{}", read.getUrlParameters().toString());
	}

	@Test
	public void csvListReadsBackAsWritten() {
		XmlValueHelper helper = new XmlValueHelper(DocumentHelper.createElement("root"));
		// The input has a space after the comma and the expected value has none, so items are
		// trimmed on the way in or out.
		helper.addCsvList("group", "dev, ops");
		assertEquals("dev,ops", helper.getCsvStringValues("group"));
	}

	/**
	 * Each change set holds one UPDATED file at revision 1, so the merged file list shows which
	 * inputs were joined.
	 */
	private static ScmiArrayChangeSet changeSet(String author, String comment, long time, String file) {
		ScmiArrayChangeSet changeSet = new ScmiArrayChangeSet(author, new Date(time), "x", comment);
		changeSet.addFile(new ScmiFile(EventType.UPDATED, file, "1"));
		return changeSet;
	}

	@Test
	public void changeSetsAreSortedByDateAndMergedWithinFiveMinutes() throws Exception {
		// Inputs come unsorted: ann b at t+60000, bob c at t+30000, ann a at t, ann d at t+600000.
		// By date: a, c, b, d. Ann's a and b, both commented fix, merge into one set dated 0 even
		// though bob's c falls between them; d, ten minutes later, stays separate. Ids in the
		// output run 1, 2, 3.
		long t = 1000000000000L;
		ChangeSetSorter sorter = new ChangeSetSorter(Files.createTempDirectory("scmi-sorter").toFile());
		sorter.setSourceIterator(new DisposableArrayIterator<IScmiChangeSet>(changeSet("ann", "fix", t + 60000, "b"),
				changeSet("bob", "other", t + 30000, "c"), changeSet("ann", "fix", t, "a"), changeSet("ann", "fix", t + 600000, "d")));
		ChangeSetMerger merger = new ChangeSetMerger();
		merger.setSourceIterator(sorter);
		List<String> merged = new ArrayList<String>();
		while (merger.hasNext()) {
			ScmiArrayChangeSet changeSet = (ScmiArrayChangeSet) merger.next();
			StringBuilder files = new StringBuilder();
			for (ScmiFile file : changeSet.getFiles()) {
				files.append(file.getPath());
			}
			merged.add(changeSet.getId() + " " + changeSet.getAuthor() + " " + files + " " + (changeSet.getDate().getTime() - t));
		}
		merger.dispose();
		assertEquals("[1 ann ab 0, 2 bob c 30000, 3 ann d 600000]", merged.toString());
	}

	@Test
	public void filterPatternsForDirectoriesAndFiles() {
		DefaultFileFilter defaults = new DefaultFileFilter(true);
		// Defaults reject version-control and build-output directories and compiled classes, and
		// accept an ordinary source file at the top level.
		assertFalse(defaults.includeDirectory(".svn"));
		assertFalse(defaults.includeDirectory("module/target"));
		assertTrue(defaults.includeDirectory("src"));
		assertTrue(defaults.includeFile(new ScmiFile(EventType.ADDED, "Top.java", "1")));
		assertFalse(defaults.includeFile(new ScmiFile(EventType.ADDED, "src/A.class", "1")));
		// Given a size of 200 * 1024 = 204800 bytes, a .java file that would otherwise pass is
		// rejected.
		assertFalse(defaults.includeFile(new ScmiFile(EventType.ADDED, "src/Big.java", "1", 200 * 1024L, null)));

		Configuration configuration = new Configuration();
		// The wildcard tar* excludes tarballs, and <NO_EXT> admits Makefile. a.txt matches no
		// include pattern, and build/A.java is excluded by its directory even though *.java
		// matches.
		configuration.setProperty(EnvironmentFileFilter.ENV_DIRS_EXCLUDE, "tar*, build");
		configuration.setProperty(EnvironmentFileFilter.ENV_FILES_INCLUDE, "*.java, <NO_EXT>");
		EnvironmentFileFilter filter = new EnvironmentFileFilter(configuration);
		assertFalse(filter.includeDirectory("tarballs"));
		assertTrue(filter.includeFile(new ScmiFile(EventType.ADDED, "src/Makefile", "1")));
		assertTrue(filter.includeFile(new ScmiFile(EventType.ADDED, "A.java", "1")));
		assertFalse(filter.includeFile(new ScmiFile(EventType.ADDED, "src/a.txt", "1")));
		assertFalse(filter.includeFile(new ScmiFile(EventType.ADDED, "build/A.java", "1")));
	}

	@Test(timeout = 20000)
	public void toolGetsTheGivenInput() throws Exception {
		// cat copies the given input to its output, so the stream must yield exactly abc; the
		// timeout ends the test if the process never finishes.
		ProcessInputStream in = ProcessInputStream.createStream(new String[] { "cat" }, null, new ByteArrayInputStream("abc".getBytes("UTF-8")));
		assertEquals("abc", IOUtils.toString(in, "UTF-8"));
		in.close();
	}

	@Test
	public void toolClosedAtEndDoesNotRunAgain() throws Exception {
		ProcessInputStream in = ProcessInputStream.createStream(new String[] { "echo", "x" });
		// With close-at-end on, reaching the end of echo's output, including its trailing newline,
		// closes the stream, so a further read must throw IOException instead of starting the
		// command again.
		in.setCloseAtEnd(true);
		assertEquals("x\n", IOUtils.toString(in, "UTF-8"));
		try {
			in.read();
			fail("read after the end ran the tool again");
		} catch (IOException e) {
		}
	}
}
