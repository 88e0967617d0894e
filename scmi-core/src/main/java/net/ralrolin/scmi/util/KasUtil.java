/*
 * Writes KAS protocol responses as hand-built XML and parses incoming messages with XStream. Each
 * writer emits the XML header through ScmiUtil, then a root element carrying the response version,
 * then indented fields through ScmiUtil.writeField. createErrorResponse turns a KasException into
 * a KasErrorResponse that writeErrorResponseXml can render. Parsing uses XStream instances cached
 * per thread and per version.
 */
package net.ralrolin.scmi.util;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import net.ralrolin.scmi.exception.KasException;
import net.ralrolin.scmi.protocol.kas.AccessDeniedType;
import net.ralrolin.scmi.protocol.kas.AccessGrantedType;
import net.ralrolin.scmi.protocol.kas.AccessGroupsRequest;
import net.ralrolin.scmi.protocol.kas.AccessGroupsResponse;
import net.ralrolin.scmi.protocol.kas.AuthenticateUserRequest;
import net.ralrolin.scmi.protocol.kas.AuthenticateUserResponse;
import net.ralrolin.scmi.protocol.kas.KasErrorResponse;
import net.ralrolin.scmi.protocol.kas.KasUserRole;

/**
 * Utility methods for working with info structures.
 */
public class KasUtil {

	/**
	 * Each thread gets its own plain HashMap, so getXstream can fill it lazily without locking.
	 * Entries persist for the thread's lifetime.
	 */
	private static ThreadLocal<Map<Integer, XStream>> _versionToXStream = new ThreadLocal<Map<Integer, XStream>>() {
		@Override
		protected Map<Integer, XStream> initialValue() {
			return new HashMap<Integer, XStream>();
		}
	};


	public static void writeAuthenticationResponseXml(Writer writer, AuthenticateUserResponse response) throws IOException {
		ScmiUtil.writeXmlHeader(writer);

		writer.append("<authenticateUser-response version=\"" + response.getVersion() + "\">\n");

		AccessGrantedType accessGranted = response.getAccessGranted();

		// A granted result takes precedence over a denied one. When both are null, the root
		// element is written empty.
		if (accessGranted != null) {
			writer.append("    <accessGranted>\n");

			String prefix = "        ";
			ScmiUtil.writeField(writer, prefix, "username", accessGranted.getUsername());
			ScmiUtil.writeField(writer, prefix, "token", accessGranted.getToken());
			ScmiUtil.writeField(writer, prefix, "email", accessGranted.getEmail());

			writer.append("        <accessGroups>\n");
			for (String group : accessGranted.getAccessGroups()) {
				// Group and role entries are nested one level deeper by adding four spaces to the
				// field prefix.
				ScmiUtil.writeField(writer, prefix + "    ", "group", group);
			}
			writer.append("        </accessGroups>\n");

			writer.append("        <userRoles>\n");
			for (KasUserRole role : accessGranted.getUserRoles()) {
				// value() supplies the role's protocol string rather than the enum constant name.
				ScmiUtil.writeField(writer, prefix + "    ", "role", role.value());
			}
			writer.append("        </userRoles>\n");

			writer.append("    </accessGranted>\n");

		} else {
			AccessDeniedType accessDenied = response.getAccessDenied();

			if (accessDenied != null) {
				writer.append("    <accessDenied>\n");
				ScmiUtil.writeField(writer, "        ", "message", accessDenied.getMessage());
				writer.append("    </accessDenied>\n");
			}
		}

		writer.append("</authenticateUser-response>\n");
	}

	public static Object unmarshal(InputStream inputStream) {
		// Always parses with the version-1 configuration, whatever version the document declares.
		return getXstream(1).fromXML(inputStream);
	}

	private static XStream getXstream(int version) {
		// Built on first use per thread and version. processAnnotations registers the five message
		// classes so fromXML can map their element names to types.
		if (!_versionToXStream.get().containsKey(version)) {
			XStream xstream = ScmiUtil.createXStreamInstance(version);
			xstream.processAnnotations(AuthenticateUserRequest.class);
			xstream.processAnnotations(AuthenticateUserResponse.class);
			xstream.processAnnotations(AccessGroupsRequest.class);
			xstream.processAnnotations(AccessGroupsResponse.class);
			xstream.processAnnotations(KasErrorResponse.class);
			_versionToXStream.get().put(version, xstream);
		}

		return _versionToXStream.get().get(version);
	}

	public static void writeAccessGroupsResponseXml(Writer writer, AccessGroupsResponse response) throws IOException {
		ScmiUtil.writeXmlHeader(writer);

		writer.append("<accessGroups-response version=\"" + response.getVersion() + "\">\n");

		writer.append("    <accessGroups>\n");
		for (String group : response.getAccessGroups()) {
			ScmiUtil.writeField(writer, "        ", "group", group);
		}

		writer.append("    </accessGroups>\n");
		writer.append("</accessGroups-response>\n");
	}

	public static KasErrorResponse createErrorResponse(int version, KasException e) {
		KasErrorResponse errorResponse = new KasErrorResponse();

		if (e.getMessage() != null) {
			errorResponse.setDescription(e.getMessage());
		} else {
			// With no message, the exception's class name still gives the client some clue.
			errorResponse.setDescription("An internal error occurred. " + e.getClass().getName());
		}

		// The full stack trace is captured as text so it travels inside the response as errorLog.
		StringWriter log = new StringWriter();
		e.printStackTrace(new PrintWriter(log));
		errorResponse.setErrorLog(log.getBuffer().toString());
		errorResponse.setErrorType(e.getErrorType());
		errorResponse.setVersion(version);
		return errorResponse;
	}

	public static void writeErrorResponseXml(Writer writer, KasErrorResponse response) throws IOException {
		ScmiUtil.writeXmlHeader(writer);

		writer.append("<error-response version=\"" + response.getVersion() + "\">\n");
		// The error type is appended directly rather than through writeField, so getErrorType must
		// return a value here.
		writer.append("    <errorType>" + response.getErrorType().value() + "</errorType>\n");
		ScmiUtil.writeField(writer, "    ", "description", response.getDescription());
		ScmiUtil.writeField(writer, "    ", "errorLog", response.getErrorLog());
		writer.append("</error-response>\n");
	}
}
