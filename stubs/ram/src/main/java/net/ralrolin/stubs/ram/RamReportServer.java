// Stand-in for an IBM Rational Asset Manager server (see stubs/ram): only the asset-activity report that
// scmi-ram GETs, computed from the repository folder (RamFolder) on every request.
package net.ralrolin.stubs.ram;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers {@code GET /ram.ws/reporting/assetActivity:guid=<G>,version=<V>,tid=(<type ids>)} on 127.0.0.1 with
 * the version's activities, newest first: 680 "Asset created" at the oldest modification time in the version
 * folder (all its files), and 675 "Asset updated" at the newest one when that is later (the files changed
 * since). User: asset.properties owner=, else the folder's owner; comment: asset.properties comment.<V>=.
 * 404 for an unknown asset or version; 401 when users.properties exists and the Basic sign-in doesn't match it.
 */
public final class RamReportServer {

	private static final Pattern REPORT = Pattern
			.compile("/ram\\.ws/reporting/assetActivity:guid=([^,]+),version=([^,]+),tid=\\(([\\d,]*)\\)");

	private RamReportServer() {
	}

	/** Usage: RamReportServer <repository folder> <port> */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: java net.ralrolin.stubs.ram.RamReportServer <repository folder> <port>");
			System.exit(2);
		}
		start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("RAM report stand-in at http://127.0.0.1:" + args[1] + "/ for " + args[0]);
	}

	public static HttpServer start(File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(root, exchange));
		server.start();
		return server;
	}

	private static void answer(File root, HttpExchange exchange) throws IOException {
		int status = 404;
		String body = "Unknown asset or version";
		try {
			Matcher report = REPORT.matcher(exchange.getRequestURI().getPath());
			File assetDir = report.matches() ? RamFolder.findAsset(root, report.group(1)) : null;
			if (!signedIn(root, exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"RAM\"");
				status = 401;
				body = "Sign in";
			} else if (assetDir != null && Arrays.asList(RamFolder.versions(assetDir)).contains(report.group(2))) {
				body = activities(assetDir, report.group(2), Arrays.asList(report.group(3).split(",")));
				status = 200;
			}
		} catch (IOException | RuntimeException e) {
			status = 500;
			body = e.toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "text/xml" : "text/plain") + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static boolean signedIn(File root, String authorization) {
		String[] user = { null, null };
		if (authorization != null && authorization.startsWith("Basic ")) {
			user = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8)
					.split(":", 2);
		}
		return RamFolder.signIn(root, user[0], user.length > 1 ? user[1] : null);
	}

	private static String activities(File assetDir, String version, List<String> types) throws IOException {
		File versionDir = new File(assetDir, version);
		List<Path> tree = RamFolder.tree(versionDir);
		// Unlike a real RAM server, which keeps each activity as it happens, this history is
		// rebuilt from file times on every request. So at most one update shows, later updates
		// merge into it, and changing the oldest file or folder moves the creation time.
		long created = Long.MAX_VALUE, updated = 0;
		for (Path path : tree) {
			created = Math.min(created, Files.getLastModifiedTime(path).toMillis());
			updated = Math.max(updated, Files.getLastModifiedTime(path).toMillis());
		}
		List<String> all = new ArrayList<String>(), changed = new ArrayList<String>();
		for (Path path : tree) {
			if (Files.isRegularFile(path)) {
				all.add(RamFolder.relative(versionDir, path));
				if (Files.getLastModifiedTime(path).toMillis() > created) {
					changed.add(RamFolder.relative(versionDir, path));
				}
			}
		}
		Properties asset = RamFolder.props(new File(assetDir, "asset.properties"));
		// Unlike a real RAM server, which names the user of each activity, both activities here
		// carry the same user and the same comment.
		String user = asset.getProperty("owner", Files.getOwner(versionDir.toPath()).getName());
		String comment = asset.getProperty("comment." + version, "");
		String id = RamFolder.guid(assetDir) + "-" + version + "-";
		StringBuilder xml = new StringBuilder("<assetActivities>");
		if (updated > created && types.contains("675")) {
			activity(xml, id + "675-" + updated, "675", "Asset updated", user, updated, comment, changed);
		}
		if (types.contains("680")) {
			activity(xml, id + "680-" + created, "680", "Asset created", user, created, comment, all);
		}
		return xml.append("</assetActivities>").toString();
	}

	private static void activity(StringBuilder xml, String id, String type, String name, String user, long time,
			String comment, List<String> files) {
		StringBuilder data = new StringBuilder("<map><mapentry><string>KEY_UPDATE_COMMENT</string><messages>"
				+ "<message key=\"event.update.comment\"><variable>" + RamFolder.escape(comment) + "</variable>"
				+ "</message></messages></mapentry><mapentry><string>KEY_SOLUTION_CHANGE</string><objectarray><stringarray>");
		for (String file : files) {
			data.append("<string>").append(RamFolder.escape(file)).append("</string>");
		}
		data.append("</stringarray></objectarray></mapentry></map>");
		xml.append("<assetActivity><activityId>").append(RamFolder.escape(id)).append("</activityId><typeId>")
				.append(type).append("</typeId><name>").append(name).append("</name><user><name>")
				.append(RamFolder.escape(user)).append("</name></user><timestamp>").append(time)
				.append("</timestamp><longStringData>").append(RamFolder.escape(data.toString()))
				.append("</longStringData></assetActivity>");
	}
}
