/*
 * Serves a status page as HTML or XML. doGet reads build details from versionInfo.properties on
 * the classpath, adds the supported protocol versions, and picks an output writer from the format
 * parameter. Both writers print the same three sections: the application details, every
 * configuration property sorted by key, and one block per plug-in. Each plug-in block holds its
 * property file name and the configuration properties that begin with the plug-in id and a dot,
 * shown without that prefix. HTML rows alternate background colours through a per-thread index.
 */
package net.ralrolin.scmi.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.plugin.IScmiPlugin;
import net.ralrolin.scmi.plugin.PluginMetaData;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Http servlet providing infomation about the current SCMI configuration and installed plug-ins.
 */
@SuppressWarnings( { "UnusedDeclaration" })
public class StatusServlet extends AbstractScmiServlet {

	private static final long serialVersionUID = 5315840847047845040L;

	// Row background colours, chosen by _oddEvenIndex, which only ever holds 0 or 1.
	private static final String[] COLORS = { "#eeffee", "#ddeedd" };

	@SuppressWarnings({"StaticVariableMayNotBeInitialized"})
	private static final ThreadLocal<Integer> _oddEvenIndex = ThreadLocal.withInitial(() -> 0);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Properties properties = new Properties();

		// The leading slash resolves the name from the classpath root, not from this class's
		// package.
		InputStream inputStream = getClass().getResourceAsStream("/versionInfo.properties");

		// A missing resource ends the request with 404 before any body is written.
		if (inputStream == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "versionInfo.properties not found.");
			return;
		}

		// loadFromXML expects the XML properties format, and a parse failure propagates as an
		// IOException; the finally block closes the stream either way.
		try {
			properties.loadFromXML(inputStream);
		} finally {
			inputStream.close();
		}


		// LinkedHashMap keeps insertion order, so rows appear in exactly this order. A key absent
		// from the file yields a null value.
		Map<String, String> applicationProperties = new LinkedHashMap<String, String>();
		applicationProperties.put("Name", properties.getProperty("artifactId"));
		applicationProperties.put("Version", properties.getProperty("version"));
		applicationProperties.put("Revision", properties.getProperty("svnRevision"));
		applicationProperties.put("Build at", properties.getProperty("buildTimestamp"));
		// The list's toString fills this value, e.g. "[1, 2, 3]" when the maximum supported
		// version is 3.
		applicationProperties.put("Supported SCMI protocol versions:", "" + getProtocolVersions());


		// With no format parameter the page defaults to HTML; any value other than "xml" or "html"
		// gets a 400.
		String format = req.getParameter("format");
		if (format == null) {
			format = "html";
		}

		if (format.equals("xml")) {
			writeXml(resp, applicationProperties);
		} else if (format.equals("html")) {
			writeHtml(resp, applicationProperties);
		} else {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported format: " + format);
		}
	}

	private void writeHtml(HttpServletResponse resp, Map<String, String> applicationProperties) throws IOException {
		resp.setCharacterEncoding("utf-8");
		resp.setContentType("text/html");
		PrintWriter writer = resp.getWriter();
		writer.println("<html>");
		writer.println("<body>");

		writer.println("<h1>SCMI Status Page</h1>");
		writer.println("<h3>Application Overview</h3>");
		writer.println("<p>");
		writer.println("<table>");
		for (Map.Entry<String, String> entry : applicationProperties.entrySet()) {
			writeProperty(writer, entry.getKey(), entry.getValue());
		}
		writer.println("</table>");
		writer.println("</p>");


		writer.println("<h3>Configuration</h3>");

		writer.println("<p>");
		IConfiguration configuration = getConfiguration();

		writer.println("<table>");
		// Copying into a TreeMap sorts the properties by key for display.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(configuration.getProperties()).entrySet()) {
			writeProperty(writer, entry.getKey(), entry.getValue());
		}
		writer.println("</table>");

		writer.println("</p>");


		writer.println("<h3>Plug-ins</h3>");
		writer.println("<ul>");
		for (String pluginId : getCore().getPluginIds()) {
			writer.println("<li><h4>Plug-in: " + StringEscapeUtils.escapeHtml(pluginId) + "</h4>");
			writer.println("<p>");

			writer.println("<table>");

			IScmiPlugin plugin = getCore().getPlugin(pluginId);

			PluginMetaData metaData = plugin.getPluginMetaData();

			if (metaData.getPropertyFileName() != null) {
				writeProperty(writer, "propertyFileName", metaData.getPropertyFileName());
			}

			for (Map.Entry<String, String> entry : new TreeMap<String, String>(configuration.getProperties()).entrySet()) {
				// The trailing dot keeps plug-in "foo" from claiming "foobar.x". For "foo.url" the
				// substring drops "foo." and the row shows "url".
				if (entry.getKey().startsWith(pluginId + ".")) {
					writeProperty(writer, entry.getKey().substring(pluginId.length() + 1), entry.getValue());
				}
			}
			writer.println("</table>");
			writer.println("</p>");
			writer.println("</li>");
		}

		writer.println("</ul>");

		writer.println("</body>");
		writer.println("</html>");
		writer.flush();
	}

	private void writeXml(HttpServletResponse resp, Map<String, String> applicationProperties) throws IOException {
		resp.setCharacterEncoding("utf-8");
		resp.setContentType("text/xml");
		PrintWriter writer = resp.getWriter();
		writer.println("<scmiStatus>");

		writer.println("    <application>");

		for (Map.Entry<String, String> entry : applicationProperties.entrySet()) {
			writePropertyXml(writer, entry.getKey(), entry.getValue());
		}

		writer.println("    </application>");


		writer.println("    <configuration>");

		IConfiguration configuration = getConfiguration();

		for (Map.Entry<String, String> entry : new TreeMap<String, String>(configuration.getProperties()).entrySet()) {
			writePropertyXml(writer, entry.getKey(), entry.getValue());
		}
		writer.println("    </configuration>");


		writer.println("    <plugins>");
		for (String pluginId : getCore().getPluginIds()) {
			// The id is escaped for XML because it is placed inside an attribute value.
			writer.println("        <plugin id=\"" + StringEscapeUtils.escapeXml(pluginId) + "\">");
			IScmiPlugin plugin = getCore().getPlugin(pluginId);

			PluginMetaData metaData = plugin.getPluginMetaData();

			if (metaData.getPropertyFileName() != null) {
				writePropertyXml(writer, "propertyFileName", metaData.getPropertyFileName());
			}

			for (Map.Entry<String, String> entry : new TreeMap<String, String>(configuration.getProperties()).entrySet()) {
				if (entry.getKey().startsWith(pluginId + ".")) {
					writePropertyXml(writer, entry.getKey().substring(pluginId.length() + 1), entry.getValue());
				}
			}

			writer.println("        </plugin>");
		}

		writer.println("    </plugins>");

		writer.println("</scmiStatus>");
		writer.flush();
	}

	private void writeProperty(PrintWriter writer, String key, String value) {
		// Flips the index before use: from 0 it becomes 1 and picks "#ddeedd", and the next row
		// goes back to 0 and "#eeffee".
		_oddEvenIndex.set((_oddEvenIndex.get() + 1) % 2);
		writer.println("<tr bgcolor='" + COLORS[_oddEvenIndex.get()] + "'>");
		// Keys and values are HTML-escaped, since configuration values can contain markup
		// characters.
		writer.println("<td><b>" + StringEscapeUtils.escapeHtml(key) + "</b></td><td>" + StringEscapeUtils.escapeHtml(value) + "</td>");
		writer.println("</tr>");
	}

	private void writePropertyXml(PrintWriter writer, String key, String value) {
		writer.println("        <property key=\"" + StringEscapeUtils.escapeXml(key) + "\">" + StringEscapeUtils.escapeXml(value) + "</property>");
	}

	// Returns every version from 1 up to the application's maximum. A maximum of 0 or less gives
	// an empty list, printed as "[]".
	private List<Integer> getProtocolVersions() {
		int maxSupportedVersion = getApplication().getMaxSupportedVersion();

		List<Integer> list = new ArrayList<Integer>();
		for (int i = 1; i <= maxSupportedVersion; i++) {
			list.add(i);
		}

		return list;
	}
}
