/*
 * STAND-IN for a Jira server (no Jira can be had here). It serves only what the scmi-jira connector calls:
 * Jira's RSS 0.92 issue search, GET <base>/sr/jira.issueviews:searchrequest-xml/temp/SearchRequest.xml
 * ?pager/start=N&tempMax=M, built on every request from a folder of issue files (*.properties, one per issue).
 */
package net.ralrolin.stubs.jira;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Issue file keys: key (required), and any of title, summary, description, created, updated (Jira's RSS date
 * form, e.g. "Mon, 2 Jan 2012 10:00:00 -0500") and the fields below. Issues are answered sorted by key; each
 * item's link is &lt;base&gt;/browse/&lt;key&gt;. Other query parameters (pid, jqlQuery...) are not used.
 */
public class JiraStubServer {

	static final String SEARCH_PATH = "/sr/jira.issueviews:searchrequest-xml/temp/SearchRequest.xml";
	static final String[] ELEMENTS = { "title", "description", "summary", "type", "priority", "status", "resolution",
			"assignee", "reporter", "created", "updated", "version", "fixVersion", "component", "due", "votes", "environment" };

	/** The path and query of every request, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final File _folder;
	private final HttpServer _server;

	public JiraStubServer(int port, File folder) throws IOException {
		_folder = folder;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this::answer);
		_server.start();
	}

	public int port() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			requests.add(path + (query == null ? "" : "?" + query));
			System.out.println(exchange.getRequestMethod() + " " + requests.get(requests.size() - 1));
			if (!path.endsWith(SEARCH_PATH)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] pieces = pair.split("=", 2);
				params.put(URLDecoder.decode(pieces[0], "UTF-8"), pieces.length > 1 ? URLDecoder.decode(pieces[1], "UTF-8") : "");
			}
			List<Properties> issues = readIssues();
			int total = issues.size();
			int start = Math.min(total, Integer.parseInt(params.getOrDefault("pager/start", "0")));
			int end = (int) Math.min(total, start + Long.parseLong(params.getOrDefault("tempMax", "" + total)));
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, path.length() - SEARCH_PATH.length());

			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"0.92\"><channel>\n");
			xml.append("<title>Stand-in Jira</title><link>").append(escape(base)).append("</link>\n");
			xml.append("<description>An XML representation of a search request</description><language>en-us</language>\n");
			xml.append("<issue start=\"" + start + "\" end=\"" + end + "\" total=\"" + total + "\"/>\n");
			for (Properties issue : issues.subList(start, end)) {
				String key = issue.getProperty("key");
				xml.append("<item>\n<link>").append(escape(base + "/browse/" + key)).append("</link>");
				// Fields are written as plain text elements, and only when the issue file has
				// them; Jira's own XML view also puts attributes on several of them, such as an id
				// on key and ids and icon links on type, priority and status.
				xml.append("<key>").append(escape(key)).append("</key>");
				for (String element : ELEMENTS) {
					if (issue.getProperty(element) != null) {
						xml.append("<" + element + ">").append(escape(issue.getProperty(element))).append("</" + element + ">");
					}
				}
				xml.append("\n</item>\n");
			}
			xml.append("</channel></rss>\n");
			byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private List<Properties> readIssues() throws IOException {
		List<Properties> issues = new ArrayList<Properties>();
		File[] files = _folder.listFiles((dir, name) -> name.endsWith(".properties"));
		for (File file : files == null ? new File[0] : files) {
			Properties issue = new Properties();
			try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				issue.load(reader);
			}
			issues.add(issue);
		}
		issues.sort(Comparator.comparing((Properties issue) -> issue.getProperty("key", "")));
		return issues;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: JiraStubServer <port> <issues folder>");
			System.exit(1);
		}
		JiraStubServer server = new JiraStubServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Stand-in Jira on http://127.0.0.1:" + server.port() + "/jira serving " + args[1]);
	}
}
