/*
 * Checks that a Git crawl turns archives into their entries: setUp commits a zip holding a nested
 * zip, a jar, a gzipped tar and a plain file, and each test then asks the server about that
 * repository. The tests run in name order because they share static state. test2 fills urls, which
 * test3 downloads from. test4 and test5 add commits on top of the one made in setUp. An archive
 * entry is reported under the path archive/entry with an archive custom field naming its innermost
 * archive, while a plain file has no such field.
 */
package net.ralrolin.scmi.plugin.zipcrawl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.ralrolin.scmi.ScmiTestServer;
import net.ralrolin.scmi.git.GitServerTest;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

/**
 * The ZipCrawl plug-in checked through the real server and a Git crawl: the plug-in is loaded from the
 * scmi-plugin.properties on the class path, as a deployment loads it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZipCrawlTest extends GitServerTest {

	/**
	 * The revision id of the commit made in setUp; every file of the full crawl must carry it, and
	 * test4 asks only for changes since it.
	 */
	private static String first;
	/**
	 * Kept sorted by file name, so test3 can pair each URL with its expected content by position:
	 * a.zip/dir/deep.txt, a.zip/inner.zip/i.txt, b.tar.gz/sub/t.txt, lib.jar/META-INF/MANIFEST.MF,
	 * plain.txt.
	 */
	private static Map<String, String> urls = new TreeMap<String, String>();

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		write("a.zip", zip("dir/deep.txt", "deep", "inner.zip", zip("i.txt", "inner")));
		write("lib.jar", zip("META-INF/MANIFEST.MF", "manifest"));
		ByteArrayOutputStream tarGz = new ByteArrayOutputStream();
		try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(tarGz))) {
			TarEntry entry = new TarEntry("sub/t.txt");
			// The tar header records this size, so it has to match the three bytes written below.
			entry.setSize(3);
			tar.putNextEntry(entry);
			tar.write("tar".getBytes(StandardCharsets.UTF_8));
			tar.closeEntry();
		}
		// The try block has closed the tar and gzip streams by now, so the bytes include the gzip
		// trailer.
		write("b.tar.gz", tarGz.toByteArray());
		write("plain.txt", "plain");
		first = commit("first");
	}

	/** a zip of name/content pairs, a content being a String or bytes */
	private static byte[] zip(Object... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Arguments are taken as name/content pairs; an odd count fails at entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[]) entries[i + 1]);
			}
		}
		return bytes.toByteArray();
	}

	private static Element filesRequest(String checkpoint) throws Exception {
		// With no checkpoint the body is empty and the server crawls everything; with one, it
		// reports only changes since that revision.
		return request("files-request", null, checkpoint == null ? "" : "<lastFilesCheckpoint>" + checkpoint + "</lastFilesCheckpoint>");
	}

	@Test
	public void test1Status() throws Exception {
		String status = new String(ScmiTestServer.get(server.url("/status?format=xml")), StandardCharsets.UTF_8);
		assertTrue(status, status.contains("<plugin id=\"net.ralrolin.scmi.plugin.zipcrawl\">"));
	}

	@Test
	public void test2FullCrawl() throws Exception {
		Element response = filesRequest(null);
		Map<String, String> archives = new TreeMap<String, String>();
		for (Element file : (List<Element>) response.selectNodes("files/file")) {
			Element archive = (Element) file.selectSingleNode("customFields/customTextField[@name='archive']");
			archives.put(file.elementText("name"), archive == null ? null : archive.getText());
			// Archive entries must be served through the zip handler, and plain files through the
			// Git download handler.
			assertTrue(file.elementText("url").contains(archive == null ? "handler=git_download" : "handler=zip"));
			assertEquals(first, file.elementText("revision"));
			urls.put(file.elementText("name"), file.elementText("url"));
		}
		// The nested zip is crawled into, so its entry names a.zip/inner.zip as its archive, and a
		// .jar counts as an archive as well.
		assertEquals("{a.zip/dir/deep.txt=a.zip, a.zip/inner.zip/i.txt=a.zip/inner.zip, b.tar.gz/sub/t.txt=b.tar.gz, "
				+ "lib.jar/META-INF/MANIFEST.MF=lib.jar, plain.txt=null}", archives.toString());
	}

	@Test
	public void test3Download() throws Exception {
		String[] expected = { "deep", "inner", "tar", "manifest", "plain" };
		int i = 0;
		for (String url : urls.values()) {
			assertArrayEquals(expected[i++].getBytes(StandardCharsets.UTF_8), ScmiTestServer.get(url));
		}
	}

	@Test
	public void test4ArchiveChangedAndRemoved() throws Exception {
		write("a.zip", zip("dir/deep.txt", "deep", "dir/new.txt", "new"));
		new File(work, "b.tar.gz").delete();
		commit("second");
		// After the change, a.zip is expected to be reported by its current entries, both as
		// added, including the unchanged deep.txt, while the deleted tar appears once under its
		// own path as removed.
		assertEquals("{a.zip/dir/deep.txt=added, a.zip/dir/new.txt=added, b.tar.gz=removed}", actions(filesRequest(first)).toString());
	}

	@Test
	public void test5NoZip() throws Exception {
		// A .zip whose content is not a zip makes the whole files request answer with an error
		// naming that file.
		write("bad.zip", "no zip");
		commit("bad");
		Element response = filesRequest(null);
		assertEquals("error-response", response.getName());
		assertTrue(response.asXML(), response.asXML().contains("'bad.zip'"));
	}
}
