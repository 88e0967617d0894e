/*
 * Checks the core server with DefaultScmiApplication, which has no connector and no plug-in. One
 * shared server handles most tests: version negotiation, refused and unknown requests, the status
 * page in XML, HTML and JSON form, 404 answers and the /kas endpoint. The first test instead
 * launches ScmiServer.main in a separate JVM on a free port. It polls until that server answers,
 * stops the process, then reads the log the process wrote.
 */
package net.ralrolin.scmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.dom4j.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The core server's own requests, with DefaultScmiApplication (no connector, no plug-in).
 */
public class ScmiServerTest {

	private static ScmiTestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new ScmiTestServer("net.ralrolin.scmi.DefaultScmiApplication", null);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test(timeout = 60000)
	public void mainStartsOnThePortLogsItsSettingsAndStopsCleanly() throws Exception {
		int port = ScmiTestServer.freePort();
		File log = File.createTempFile("scmi-main", ".log");
		File dir = Files.createTempDirectory("scmi-main").toFile();
		// Uses the same java binary and class path as the test JVM. The working directory is a
		// fresh folder, so the relative scmi.properties (which does not exist there) and the
		// default state directory resolve inside it. All output goes to the log file for the
		// checks below.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dscmi.application=net.ralrolin.scmi.DefaultScmiApplication",
				"-Dscmi.port=" + port, "-Dscmi.properties=scmi.properties", "net.ralrolin.scmi.server.ScmiServer")
				.directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		try {
			String answer = null;
			// Polls up to 200 times, 100 ms apart (about 20 s), because an IOException only means
			// the new process is not listening yet.
			for (int i = 0; i < 200 && answer == null; i++) {
				try {
					answer = ScmiTestServer.postUrl("http://localhost:" + port + "/repository", "<version-request version=\"3\"/>");
				} catch (java.io.IOException e) {
					Thread.sleep(100);
				}
			}
			assertTrue(answer, answer.contains("<version-response") && answer.contains("version=\"3\""));
		} finally {
			// destroy runs in finally so the child process is stopped even when the assertion
			// fails.
			process.destroy();
		}
		// The process must exit within 20 s of destroy, and the log must then hold the shutdown
		// message.
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(output, output.contains("Port (set this with -Dscmi.port) = " + port));
		// No scmi.stateDir is given, so the logged setting is the relative default.
		assertTrue(output, output.contains("State directory (set this with -Dscmi.stateDir) = scmi-work/state"));
		assertTrue(output, output.contains("Server has been shutdown."));
	}

	@Test
	public void versionRequestGetsTheLowerVersion() throws Exception {
		// The answer is the lower of the requested version and the highest supported one: 7 gives
		// 4, 2 gives 2.
		assertEquals("4", server.request("<version-request version=\"7\"/>").getRootElement().attributeValue("version"));
		assertEquals("2", server.request("<version-request version=\"2\"/>").getRootElement().attributeValue("version"));
	}

	@Test
	public void projectsRequestIsNotSupported() throws Exception {
		// DefaultScmiApplication does not support projects-request, so the server answers with the
		// projectsNotSupported error type.
		Document answer = server.request("<projects-request version=\"4\"><serverUid>s1</serverUid></projects-request>");
		assertEquals("error-response", answer.getRootElement().getName());
		assertEquals("projectsNotSupported", answer.getRootElement().elementText("errorType"));
	}

	@Test
	public void unknownRequestIsAProtocolError() throws Exception {
		Document answer = server.request("<foo version=\"4\"/>");
		assertEquals("error-response", answer.getRootElement().getName());
		assertEquals("protocolError", answer.getRootElement().elementText("errorType"));
	}

	@Test
	public void statusShowsVersionConfigurationAndPlugins() throws Exception {
		// format=xml returns the status page as XML. With no format the page is HTML, and
		// format=json gets status 400.
		String xml = new String(ScmiTestServer.get(server.url("/status?format=xml")), StandardCharsets.UTF_8);
		Document status = org.dom4j.DocumentHelper.parseText(xml);
		assertEquals("scmi-core", status.valueOf("/scmiStatus/application/property[@key='Name']"));
		// The supported versions are listed as one property whose value is the list's text form.
		assertEquals("[1, 2, 3, 4]", status.valueOf("/scmiStatus/application/property[@key='Supported SCMI protocol versions:']"));
		assertEquals(new File(server.dir, "state").getPath(), status.valueOf("/scmiStatus/configuration/property[@key='scmi.stateDir']"));
		assertEquals(1, status.selectNodes("/scmiStatus/plugins").size());
		String html = new String(ScmiTestServer.get(server.url("/status")), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<h1>SCMI Status Page</h1>") && html.contains("scmi.tempDir"));
		// A one-element array receives the HTTP status through get's varargs parameter.
		int[] status400 = new int[1];
		ScmiTestServer.get(server.url("/status?format=json"), status400);
		assertEquals(400, status400[0]);
	}

	@Test
	public void unknownProjectOrUrlIsNotFound() throws Exception {
		int[] status = new int[1];
		// The projectUid decodes to "s1/none", a project no request has created, so the file
		// download is 404, like an unknown path.
		ScmiTestServer.get(server.url("/file?projectUid=s1%2Fnone&filename=a"), status);
		assertEquals(404, status[0]);
		ScmiTestServer.get(server.url("/no/such/page"), status);
		assertEquals(404, status[0]);
	}

	@Test
	public void kasWithoutSignInPluginAnswersAKasError() throws Exception {
		// No sign-in plug-in is loaded, so an authenticateUser-request on /kas gets an
		// error-response naming the missing handler.
		String answer = server.post("/kas", "<authenticateUser-request version=\"1\"><credentials><username>u</username>"
				+ "<password>p</password></credentials></authenticateUser-request>");
		Document error = org.dom4j.DocumentHelper.parseText(answer);
		assertEquals("error-response", error.getRootElement().getName());
		assertEquals("No authentication handler registered.", error.getRootElement().elementText("description"));
	}
}
