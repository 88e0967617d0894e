package net.ralrolin.scmi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import net.ralrolin.scmi.server.ScmiServer;
import net.ralrolin.scmi.server.SslSettings;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.mortbay.jetty.Server;

/**
 * Test helper: the SCMI server as ScmiServer.main builds it (startCore and createServer), on a free
 * loopback port, with its state and temp directories in a fresh folder.
 */
public class ScmiTestServer {

	public final File dir;
	public final IScmiCore core;
	private final Server _server;
	private final int _port;

	/**
	 * @param application the IScmiApplication class, as -Dscmi.application names it
	 * @param properties settings added to the state and temp directories (may be null)
	 */
	public ScmiTestServer(String application, Properties properties) throws Exception {
		// A fresh directory per instance. stop deletes it together with the state and temp
		// directories inside it.
		dir = Files.createTempDirectory("scmi-test").toFile();
		Properties all = new Properties();
		all.setProperty("scmi.stateDir", new File(dir, "state").getPath());
		all.setProperty("scmi.tempDir", new File(dir, "temp").getPath());
		if (properties != null) {
			// The caller's properties are added last, so they can override the state and temp
			// directories.
			all.putAll(properties);
		}
		File propertiesFile = new File(dir, "scmi.properties");
		try (OutputStream out = new FileOutputStream(propertiesFile)) {
			all.store(out, null);
		}
		// The core is started from a properties file, the way -Dscmi.properties does it in
		// ScmiServer.main.
		core = ScmiServer.startCore(application, propertiesFile.getPath());
		_port = freePort();
		_server = ScmiServer.createServer(core, _port, "/repository", "/file", new SslSettings(-1, null, null, null));
		_server.start();
	}

	public static int freePort() throws IOException {
		// Binding port 0 makes the OS choose an unused port; the socket is closed again before the
		// port is returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public String url(String path) {
		return "http://localhost:" + _port + path;
	}

	/** POSTs the body to the path and returns the answer's text (error statuses included). */
	public String post(String path, String body) throws IOException {
		return postUrl(url(path), body);
	}

	public static String postUrl(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		// The body is sent as UTF-8 and the answer is decoded as UTF-8. Error statuses still yield
		// their body through read.
		return new String(read(connection), StandardCharsets.UTF_8);
	}

	/** POSTs a request to /repository and parses the answer. */
	public Document request(String xml) throws Exception {
		return DocumentHelper.parseText(post("/repository", xml));
	}

	/** GETs an absolute URL and returns its bytes; the status is in status[0] when status is given. */
	public static byte[] get(String url, int... status) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		byte[] bytes = read(connection);
		if (status.length > 0) {
			// The status is read after the body, once the connection has completed.
			status[0] = connection.getResponseCode();
		}
		return bytes;
	}

	private static byte[] read(HttpURLConnection connection) throws IOException {
		// For status 400 and above the body comes from the error stream. When there is no stream
		// at all, the result is an empty array.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				in.transferTo(out);
			} finally {
				in.close();
			}
		}
		return out.toByteArray();
	}

	/** The project element of a request. */
	public static String project(String location, String params) {
		// serverUid and projectUid are always s1 and p1, so requests differ only by location and
		// params.
		return "<project><serverUid>s1</serverUid><projectUid>p1</projectUid><location>" + escape(location)
				+ "</location>" + (params == null ? "" : "<params>" + escape(params) + "</params>") + "</project>";
	}

	public static String escape(String text) {
		// Escapes only & and <, which is enough for element text but not for attribute values.
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}

	public void stop() throws Exception {
		// Jetty is stopped before the directory is deleted. Failures while deleting are ignored.
		_server.stop();
		FileUtils.deleteQuietly(dir);
	}
}
