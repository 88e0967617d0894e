/*
 * Static helpers for the SCMI protocol layer, mostly for producing XML. Protocol objects are
 * serialized by XStream and pretty-printed through dom4j. Projects, change sets, files and project
 * listings are written by hand, with text passed through writeEscapedXml, escapeXml or writeField.
 * The protocol version decides which elements appear: custom fields from version 3, project keys,
 * actions and checkpoints from version 4, and a namespace prefix only for version 2. The class
 * also has stream helpers (MD5, copy, null-tolerant close and dispose), UTC date formatting, path
 * and URL-parameter parsing, and a mapping from kernel IO errors to ScmiException. Mutable state
 * lives in two ThreadLocals: the XStream cache and the date formatter.
 */
package net.ralrolin.scmi.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import net.ralrolin.resourcedefs.customfield.CustomGroupField;
import net.ralrolin.resourcedefs.customfield.ICustomField;
import net.ralrolin.resourcedefs.customfield.ICustomFieldHolder;
import net.ralrolin.scmi.IDisposable;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.plugin.ICustomFieldHandler;
import net.ralrolin.scmi.protocol.AclGroup;
import net.ralrolin.scmi.protocol.Connection;
import net.ralrolin.scmi.protocol.DeleteNotification;
import net.ralrolin.scmi.protocol.DeleteResponse;
import net.ralrolin.scmi.protocol.ErrorResponse;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.protocol.FileRetrievalCompleteNotification;
import net.ralrolin.scmi.protocol.FileRetrievalCompleteResponse;
import net.ralrolin.scmi.protocol.FilesRequest;
import net.ralrolin.scmi.protocol.FilesResponse;
import net.ralrolin.scmi.protocol.HistoryRequest;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.protocol.ProjectDefinition;
import net.ralrolin.scmi.protocol.ProjectsRequest;
import net.ralrolin.scmi.protocol.ProjectsResponse;
import net.ralrolin.scmi.protocol.UpdateCycle;
import net.ralrolin.scmi.protocol.VersionRequest;
import net.ralrolin.scmi.protocol.VersionResponse;
import net.ralrolin.scmi.protocol.VersionedObject;
import net.ralrolin.utils.ProcessInputStream;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class ScmiUtil {

	private static final Logger LOGGER = Logger.getLogger(ScmiUtil.class);
	
	/**
	 * Stands in for control characters below 0x20 that have no entry in the entity map, when
	 * writeEscapedXml is asked to remap them.
	 */
	private static final char XML_CONTROL_REMAP_CHAR = '?';
    /**
     * Indexed by code point and only set for the eight characters below. Any code point under 64
     * left null falls through to the control-character, numeric-reference or literal rules in
     * writeEscapedXml. Tab, newline and carriage return map to themselves, so they survive even
     * when other control characters are remapped.
     */
    private static final String[] XML_ENTITY_MAP = new String[64];
    static
    {
        XML_ENTITY_MAP['\t'] = "\t";
        XML_ENTITY_MAP['\n'] = "\n";
        XML_ENTITY_MAP['\r'] = "\r";
        XML_ENTITY_MAP['\"'] = "&quot;";
        XML_ENTITY_MAP['&'] = "&amp;";
        XML_ENTITY_MAP['\''] = "&apos;";
        XML_ENTITY_MAP['<'] = "&lt;";
        XML_ENTITY_MAP['>'] = "&gt;";
    }
    
    /**
     * Prepended to each file path in a change set when the configuration is deep-crawled, so a
     * path of /src/A.java is written as /trunk/src/A.java.
     */
    private static final String TRUNK_DIR = "/trunk";
    
    /**
     * DataOutput.writeUTF rejects strings whose encoded form exceeds 65535 bytes. Each char takes
     * at most 3 bytes, so 20000 chars give at most 60000 bytes and always fit.
     */
    private static final int MAX_UTF_CHARS = 20000;
    
    /**
     * Reads the stream to its end in 8 KB chunks, feeding each chunk to the digest, and returns
     * the lowercase hex form of the 16-byte result, 32 characters. The finally block closes the
     * stream even when a read fails, so callers cannot reuse it afterwards.
     */
    public static String createMd5(InputStream inputStream) throws IOException {
		try {
		    MessageDigest md5 = MessageDigest.getInstance("MD5");
	        byte[] buf = new byte[8192];
	        int bytes = 0;

	        while((bytes = inputStream.read(buf)) != -1) {
	            md5.update(buf, 0, bytes);
	        }
	        return encodeDigest(md5.digest());
		} catch (NoSuchAlgorithmException e) {
			//should be impossible
			throw new RuntimeException(e);
		} finally {
			safeClose(inputStream);
		}
	}

	/**
	 * Each byte becomes exactly two lowercase hex digits. %x formats a negative byte as its
	 * unsigned value, so (byte) -1 gives ff and (byte) 10 gives 0a.
	 */
	public static String encodeDigest(byte[] digest) {
		StringBuilder result = new StringBuilder();
		for (byte b: digest) {
			result.append(String.format("%02x", b));
		}
		return result.toString();
	}

	public static ErrorResponse createErrorResponse(int version, ErrorType errorType, String description) {
		return createErrorResponse(version, errorType, description, null);
	}

	/**
	 * The description is the given text and, when a throwable is supplied, a blank line followed
	 * by its full stack trace. The PrintWriter only wraps the StringWriter, so closing it still
	 * leaves the buffer readable afterwards.
	 */
	public static ErrorResponse createErrorResponse(int version, ErrorType errorType, String description, Throwable t) {
		ErrorResponse errorResponse = new ErrorResponse();
		errorResponse.setVersion(version);
		errorResponse.setErrorType(errorType);
		StringWriter descriptionWriter = new StringWriter();
		descriptionWriter.write(description);
		if (t != null) {
			descriptionWriter.write("\n\n");
			PrintWriter writer = new PrintWriter(descriptionWriter);
			try {
				t.printStackTrace(writer);
			} finally {
				safeClose(writer);
			}
		}
		errorResponse.setDescription(descriptionWriter.getBuffer().toString());
		return errorResponse;
	}
    
	/**
	 * Picks the cached XStream for the response's own version, so namespace handling follows that
	 * version. The generated XML is then reparsed and pretty-printed into the writer, and a
	 * formatting failure surfaces as an ScmiException.
	 */
	public static void marshal(Writer writer, VersionedObject response) {
		XStream xstream = getXstream(response.getVersion());
		String xml = xstream.toXML(response);
		formatXml(writer, xml);
	}

	public static String marshal(VersionedObject response) {
		StringWriter stringWriter = new StringWriter();
		marshal(stringWriter, response);
		return stringWriter.getBuffer().toString();
	}

	/**
	 * serverUid and projectUid are checked before anything is written, so a missing one leaves the
	 * writer untouched. location and params are optional, and their elements are omitted when
	 * null.
	 */
	public static void writeProjectXml(Writer writer, Project project) throws IOException {
		if (project.getServerUid() == null) {
			throw new NullPointerException("project's serverUid is null.");
		}
		if (project.getProjectUid() == null) {
			throw new NullPointerException("project's projectUid is null.");
		}
		writer.append("<project>\n");
		writer.append("    <serverUid>" + escapeXml(project.getServerUid()) + "</serverUid>\n");
		writer.append("    <projectUid>" + escapeXml(project.getProjectUid()) + "</projectUid>\n");
		if (project.getLocation() != null) {	
			writer.append("    <location>" + escapeXml(project.getLocation()) + "</location>\n");
		}
		if (project.getParams() != null) {	
			writer.append("    <params>" + escapeXml(project.getParams()) + "</params>\n");
		}
		writer.append("</project>\n");
	}

	/**
	 * Longer strings are cut to their first 20000 chars instead of making writeUTF fail, so
	 * readers may receive a shortened value.
	 */
	public static void writeUtf(DataOutput dataOutput, String str) throws IOException {
		if (str.length() > MAX_UTF_CHARS) {
			dataOutput.writeUTF(str.substring(0, MAX_UTF_CHARS));
		} else {
			dataOutput.writeUTF(str);
		}		
	}
	
	/**
	 * All four header fields are checked up front, so no partial changeSet element is written when
	 * one is missing. Each file passes through every custom field handler in list order before it
	 * is written. The files element appears only when the iterator is non-null and has at least
	 * one entry. The change set's custom fields follow the files.
	 */
	public static void writeChangeSetXml(Writer writer, IProjectHandler projectHandler, 
	        List<? extends ICustomFieldHandler> customFieldHandlers, int protocolVersion, IScmiChangeSet changeSet) throws IOException, ScmiException {
		if (changeSet.getAuthor() == null) {
			throw new NullPointerException("author is null.");
		}
		if (changeSet.getComment() == null) {
			throw new NullPointerException("comment is null.");
		}
		if (changeSet.getDate() == null) {
			throw new NullPointerException("date is null.");
		}
		if (changeSet.getId() == null) {
			throw new NullPointerException("id is null.");
		}
		writer.write("<changeSet>\n");
		writer.write("    <id>");
		writeEscapedXml(writer, changeSet.getId(), true);
		writer.write("</id>\n");
		writer.write("    <date>");
		// Written in the UTC form of formatUtc, which parseUtc reads back with the same pattern.
		writeEscapedXml(writer, formatUtc(changeSet.getDate()), true);
		writer.write("</date>\n");
		writer.write("    <comment>");
		writeEscapedXml(writer, changeSet.getComment(), true);
		writer.write("</comment>\n");
		writer.write("    <author>");
		writeEscapedXml(writer, changeSet.getAuthor(), true);
		writer.write("</author>\n");
		// The iterator is disposed in the finally block even if writing a file throws.
		IDisposableIterator<? extends ScmiFile> fileIterator = changeSet.createFileIterator();
		try {
			if (fileIterator != null && fileIterator.hasNext()) {
				writer.write("    <files>\n");
				// In deep-crawled mode the ScmiFile itself is mutated with the /trunk prefix
				// before the handlers run. Both the handlers and the written name therefore see
				// the prefixed path.
				if (projectHandler.getCore().getConfiguration().isDeepCrawled()) {
					while (fileIterator.hasNext()) {
						ScmiFile scmiFile = fileIterator.next();
						scmiFile.setPath(TRUNK_DIR + scmiFile.getPath());
						for (ICustomFieldHandler customFieldHandler: customFieldHandlers) {
							customFieldHandler.modifyCustomFields(changeSet, scmiFile);
						}
						writeChangeSetFileXml(writer, projectHandler, protocolVersion, scmiFile, "        ");
					}
				} else {
					while (fileIterator.hasNext()) {
						ScmiFile scmiFile = fileIterator.next();
						for (ICustomFieldHandler customFieldHandler: customFieldHandlers) {
							customFieldHandler.modifyCustomFields(changeSet, scmiFile);
						}
						writeChangeSetFileXml(writer, projectHandler, protocolVersion, scmiFile, "        ");
					}
				}
				writer.write("    </files>\n");
			}
		} finally {
			safeDispose(fileIterator);
		}
		writeCustomFields(writer, protocolVersion, "    ", changeSet);
		writer.write("</changeSet>\n");
	}

	/**
	 * The formatter is per-thread because SimpleDateFormat keeps mutable parsing and formatting
	 * state. It is shared with parseUtc, so both use one pattern and the UTC zone.
	 */
	public static String formatUtc(Date date) {
		return _dateFormat.get().format(date);
	}
	public static Date parseUtc(String text) throws ParseException {
		return _dateFormat.get().parse(text);
	}
	
	/**
	 * action and path are required. Removed files get neither url nor md5. The MD5 is computed
	 * only when requested, and any exception from it is logged and the md5 element left out
	 * instead of failing the whole entry. The name goes through the project handler's Unix
	 * conversion before escaping.
	 */
	public static void writeFileXml(Writer writer, IProjectHandler projectHandler, int protocolVersion, String serverName, ScmiFile file, boolean computeMd5) throws IOException {
		if (file.getAction() == null) {
			throw new NullPointerException("action is null.");
		}
		if (file.getPath() == null) {
			throw new NullPointerException("name is null.");
		}
		writer.append("<file>\n");
		writer.append("    <action>" + escapeXml(file.getAction().value()) + "</action>\n");
		writer.append("    <name>" + escapeXml(projectHandler.convertNameToUnix(file.getPath())) + "</name>\n");
		if (file.getAction() != EventType.REMOVED) {
			writer.append("    <url>" + escapeXml(projectHandler.getDownloadHandler(file.getDownloadHandlerId()).createUrl(serverName, file)) + "</url>\n");
		}
		if (computeMd5 && file.getAction() != EventType.REMOVED) {
			try {
				String md5 = projectHandler.createMd5(file);
				if (md5 != null) {
					writer.append("    <md5>" + escapeXml(md5) + "</md5>\n");
				}
			} catch (Exception e) {
				LOGGER.warn("Error while calculating MD5 for file '" + file.getPath() + "', ommitting md5 element in response.", e);
			}
		}
		if (file.getRevision() != null) {
			writer.append("    <revision>" + escapeXml(file.getRevision()) + "</revision>\n");
		}
		writeCustomFields(writer, protocolVersion, "    ", file);
		writer.append("</file>\n");
	}

	/**
	 * Writes nothing, not even an empty wrapper, for protocol version 2 or lower or when the
	 * holder has no fields. Group fields recurse through writeCustomGroupField, and plain fields
	 * are written as single elements, each one level deeper than the wrapper.
	 */
	private static void writeCustomFields(Writer writer, int version, String indentation, ICustomFieldHolder holder) throws IOException {
		if (version > 2 && !holder.getCustomFields().isEmpty()) {
			writer.write(indentation + "<customFields>\n");
			for (ICustomField customField: holder.getCustomFields()) {
		        if (customField instanceof CustomGroupField) {
                    CustomGroupField customGroupField = (CustomGroupField)customField;
                    writeCustomGroupField(indentation + "    ", writer, customGroupField);
                } else {
                    writeCustomField(indentation + "    ", writer, customField);
                }
			}
			writer.write(indentation + "</customFields>\n");
		}
	}

    /**
     * Recurses into nested groups to any depth, adding four spaces of indentation per level. The
     * group name is inserted into the name attribute as given.
     */
    private static void writeCustomGroupField(String indentation, Writer writer, CustomGroupField customGroupField)
            throws IOException
    {
        writer.write(indentation + String.format("<%s name=\"%s\">\n", "customGroupField", customGroupField.getName()));
        for (ICustomField customField: customGroupField.getCustomFields()) {
            if (customField instanceof CustomGroupField) {
                CustomGroupField nestedCustomGroupField = (CustomGroupField)customField;
                writeCustomGroupField(indentation + "    ", writer, nestedCustomGroupField);
            } else {
                writeCustomField(indentation + "    ", writer, customField);
            }
        }
        writer.write(indentation + String.format("</%s>\n", "customGroupField"));
    }

    /**
     * The field builds its own dom4j element from the prefix. asXML renders it, and the result is
     * written after the prefix and followed by a newline.
     */
    private static void writeCustomField(String prefix, Writer writer, ICustomField customField)
            throws IOException
    {
        Element element = customField.createElement(prefix);
        writer.append(prefix).append(element.asXML()).append("\n");
    }

    /**
     * A leaner file entry used inside a change set: it has no url or md5, and revision is written
     * only from protocol version 3. Every line starts with the caller's indentation so the entry
     * nests inside the files element.
     */
    public static void writeChangeSetFileXml(Writer writer, IProjectHandler handler, int protocolVersion, ScmiFile file, String indentation) throws IOException {
		if (file.getAction() == null) {
			throw new NullPointerException("action is null.");
		}
		if (file.getPath() == null) {
			throw new NullPointerException("name is null.");
		}
		writer.append(indentation).append("<file>\n");
		writer.append(indentation).append("    <action>" + escapeXml(file.getAction().value()) + "</action>\n");
		writer.append(indentation).append("    <name>" + escapeXml(handler.convertNameToUnix(file.getPath())) + "</name>\n");
		if (protocolVersion > 2 && file.getRevision() != null) {
			writeField(writer, indentation + "    ", "revision", file.getRevision());
		}
		writeCustomFields(writer, protocolVersion, indentation + "    ", file);
		writer.append(indentation).append("</file>\n");
	}

	private static final Pattern BACKSLASH_PATTERN = Pattern.compile("\\\\");
	/**
	 * Checked after backslashes are converted, so C:\dir and C:/dir both match. The letters must
	 * be followed by a colon and a forward slash.
	 */
	private static final Pattern WINDOWS_DRIVE_PATTERN = Pattern.compile("^[a-zA-Z]+:/.*");  
	/**
	 * Example: \\host\share becomes \host\share and then /host/share, keeping a single leading
	 * slash. C:\dir\f becomes C:/dir/f and then /C:/dir/f. A bare C: with no slash after the colon
	 * gets no leading slash.
	 */
	public static String convertPathToUnix(String path) {
		// Dropping one of the two leading backslashes makes the replacement below yield one
		// leading slash instead of two.
		if (path.startsWith("\\\\")) {
			path = path.substring(1);
		}
		String unixPath = BACKSLASH_PATTERN.matcher(path).replaceAll("/");
		
		if (WINDOWS_DRIVE_PATTERN.matcher(unixPath).matches()) {
			unixPath = "/" + unixPath;
		}
		
		return unixPath;
	}
	
	/**
	 * Escapes with control-character remapping switched on. If the StringWriter ever throws, the
	 * error is logged and an empty string is returned instead of propagating.
	 */
	public static String escapeXml(String xml) {
		StringWriter sr = new StringWriter();
		try {
			writeEscapedXml(sr, xml, true);
		} catch (IOException e) {
			LOGGER.error("Unexpected IOException while generating escaped XML", e);
			return "";
		}
		return sr.toString();
	}

	/**
	 * Walks by code point. For a character above 0xFFFF, codePointAt has read a surrogate pair, so
	 * the extra ++i skips the low surrogate. Mapped ASCII gets its entity, and anything above 127
	 * gets a decimal numeric reference: é (233) becomes &#233; and U+1F600 becomes &#128512;.
	 * Other control characters become ? or a numeric reference, depending on remapControlChars.
	 * The input must be non-null.
	 */
	public static void writeEscapedXml(Writer writer, String xml, boolean remapControlChars) throws IOException {
		int len = xml.length();
		for (int i = 0; i < len; ++i) 
        {
            int c = xml.codePointAt(i);
            if (c > 0xFFFF) {
            	++i;
            }
            
            String entityName = (c < XML_ENTITY_MAP.length) ? XML_ENTITY_MAP[c] : null;
            if (entityName == null) 
            {
                if ((c < 0x20 && !remapControlChars) || c > 127) 
                {
                    //Do numeric entities
                	writer.write("&#");
                	writer.write(( Integer.toString(c, 10)));
                	writer.write(';');
                } 
                else if (c < 0x20) 
                {
                	writer.write(XML_CONTROL_REMAP_CHAR);
               	 
                } 
                else 
                {
                	// Reached only for code points from 0x20 to 127 with no entity, which
                	// write(int) emits as a single char.
                	writer.write(c);
                }
            } 
            else 
            {
            	writer.write(entityName);
            }
        }
	}

    /**
     * One XStream per protocol version per thread, built lazily by getXstream. Threads never share
     * an instance, so each thread pays the setup cost once per version.
     */
    private static ThreadLocal<Map<Integer, XStream>> _versionToXStream = new ThreadLocal<Map<Integer, XStream>>() {
	    
	    @Override
	    protected Map<Integer, XStream> initialValue() {
		    return new HashMap<Integer, XStream>();
	    }
    };
    
    private static ThreadLocal<DateFormat> _dateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue()
        {
            // The Z is a quoted literal, not a zone letter, so the zone must be forced to UTC for
            // that suffix to hold.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat;
        }
    }; 

	/**
	 * Ignores null and logs and swallows any Throwable from close, including errors. This lets it
	 * sit in finally blocks without hiding an exception already in flight.
	 */
	public static void safeClose(Closeable closeable) {
	    if (closeable != null) {
	        try {
	            closeable.close();
            } catch (Throwable t) {
                LOGGER.warn("Exception during close", t);
            }
	    }
    }
	
	/**
	 * Copies until read returns -1. Neither stream is flushed or closed here, so the caller keeps
	 * ownership of both.
	 */
	public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buf = new byte[4096];
		for (int bytesRead = inputStream.read(buf); bytesRead >= 0; bytesRead = inputStream.read(buf)) {
			outputStream.write(buf, 0, bytesRead);
		}
	}

	/**
	 * Same contract as safeClose: null is ignored and any Throwable from dispose is logged as a
	 * warning, not rethrown.
	 */
	public static void safeDispose(IDisposable disposable) {
		if (disposable != null) {
			try {
				disposable.dispose();
			} catch (Throwable t) {
				LOGGER.warn("Exception during dispose: " + t.getMessage(), t);
			}
		}
	}

	/**
	 * Always reads with the version 1 XStream, whatever version the document declares. The type
	 * permissions set in createXStreamInstance limit which classes it may create.
	 */
	public static Object unmarshal(InputStream inputStream) {
	    return getXstream(1).fromXML(inputStream);
    }

	/**
	 * On the first call for this thread and version, builds an instance and registers each
	 * protocol class's annotations, so their aliases are known for reading and writing. Later
	 * calls return the cached instance.
	 */
	private static XStream getXstream(int version) {
		if (!_versionToXStream.get().containsKey(version)) {
			XStream xstream = createXStreamInstance(version);
	        
			xstream.processAnnotations(VersionRequest.class);
			xstream.processAnnotations(VersionResponse.class);
			xstream.processAnnotations(DeleteResponse.class);
			xstream.processAnnotations(FileRetrievalCompleteResponse.class);
			xstream.processAnnotations(FilesRequest.class);
			xstream.processAnnotations(HistoryRequest.class);
			xstream.processAnnotations(FileRetrievalCompleteNotification.class);
			xstream.processAnnotations(ErrorResponse.class);
			xstream.processAnnotations(ProjectsRequest.class);
			xstream.processAnnotations(ProjectsResponse.class);
			xstream.processAnnotations(Connection.class);
			xstream.processAnnotations(DeleteNotification.class);
			xstream.processAnnotations(FilesResponse.class);
			
			_versionToXStream.get().put(version, xstream);
		}
		return _versionToXStream.get().get(version);
	}
	
	/**
	 * Used by the QNameMap in createXStreamInstance for element names ending in -response.
	 */
	public static String getNamespace(int version) {
		return "www.ralrolin.com/ns/scmi/v" + version;
	}

	/**
	 * Only version 2 output carries an xmlns declaration; any other version gets an empty suffix.
	 */
	public static String getNamespaceSuffix(int version) {
		if (version == 2) {
			return " xmlns:v" + version + "=\"www.ralrolin.com/ns/scmi/v" + version + "\"";
		}
		return "";
	}

	/**
	 * For version 2 with suffix ":" this yields v2:. Any other version yields an empty prefix, so
	 * tags come out unprefixed.
	 */
	public static String getNamespacePrefix(int version, String suffix) {
		if (version == 2) {
			return "v" + version + suffix;
		}
		return "";
	}

	
	/**
	 * Parses the whole XML string into a dom4j document before writing. It then prints with
	 * four-space indentation, no newline after the declaration, and text whitespace kept as is.
	 * Any parse or write failure becomes an ScmiException with INTERNAL_ERROR.
	 */
	public static void formatXml(Writer writer, String xml) {
		try {
			Document document = DocumentHelper.parseText(xml);
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setIndentSize(4);
			format.setNewLineAfterDeclaration(false);
			format.setTrimText(false);
			XMLWriter xmlWriter = new XMLWriter(writer, format);
			xmlWriter.write(document);
			xmlWriter.flush();
		} catch (Exception e) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to format xml.", e);
		}
	}

    /**
     * Closing a StringWriter leaves its buffer readable, so the result is read after the finally
     * block.
     */
    public static String formatXml(String xml) {
		StringWriter writer = new StringWriter();
		try {
			formatXml(writer, xml);
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
				throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to format xml.", e);
			}
		}
		return writer.getBuffer().toString();
	}

	/**
	 * For version 2 this writes the root start tag with the v2: prefix, the version attribute and
	 * the namespace declaration. For version 4 it writes <name version="4">. The end tag must be
	 * given the same version so its prefix matches.
	 */
	private static void writeNsStartTag(Writer writer, int version, String elementName) throws IOException {
		writer.write("<" + getNamespacePrefix(version, ":") + elementName + " version=\"" + version + "\"" + getNamespaceSuffix(version) + ">\n");
	}
	private static void writeNsEndTag(Writer writer, int version, String elementName) throws IOException {
		writer.write("</" + getNamespacePrefix(version, ":") + elementName + ">\n");
	}

	/**
	 * A null value writes nothing, which is how optional fields vanish from the output. The value
	 * is escaped, but the element name is written as given.
	 */
	static void writeField(Writer writer, String prefix, String name, String value) throws IOException {
		if (value == null) {
			return;
		}
		writer.write(prefix);
		writer.write("<");
		writer.write(name);
		writer.write(">");
		writer.write(escapeXml(value));
		writer.write("</");
		writer.write(name);
		writer.write(">\n");
	}

	/**
	 * Splits on & and then on =, and URL-decodes keys and values as UTF-8. A repeated key keeps
	 * its last value. Example: a=1&b=x%20y returns a→1 and b→x y. A piece with two or more =
	 * signs, such as a=b=c, throws INVALID_CONFIGURATION. Because split drops trailing empty
	 * strings, a= yields one piece and is handled as a bare key.
	 */
	public static Map<String, String> parseUrlParameters(String params) throws ScmiException {
		LOGGER.debug("Processing params: " + params);
		HashMap<String, String> keyValueParams = new HashMap<String, String>();
		HashSet<String> keyParams = new HashSet<String>();
		try {
			String[] userParams = params.split("&");	
			for (String param : userParams) {
				String[] pieces = param.split("=");
				if(pieces.length == 1) {
					//non key=value parameter, assume to be just a key.
					keyParams.add(URLDecoder.decode(pieces[0], "UTF-8"));
				} else if(pieces.length == 2) {
					//key = value
					String key = URLDecoder.decode(pieces[0], "UTF-8");
					String value = URLDecoder.decode(pieces[1], "UTF-8");
					keyValueParams.put(key, value);
				} else {
					throw new ScmiException(ErrorType.INVALID_CONFIGURATION, "Invalid parameter specified: " + param);
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Problem decoding parameter: " + e.getMessage(), e);
		}
		return keyValueParams;
	}
	
	public static void writeXmlHeader(Writer writer) throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

    /**
     * From version 4 the key element is projectKey instead of uri, and action and
     * projectsCheckpoint are added. Before version 4, ONCE is sent as MONTHLY. Null optional
     * fields are dropped by writeField. aclGroups and connections are written even when empty.
     */
    public static void writeProjectsResponse(Writer writer, ProjectsResponse response) throws IOException {
		final int version = response.getVersion();
		writeXmlHeader(writer);
		writeNsStartTag(writer, version, "projects-response");
		writer.write("    <projectDefinitions>\n");
		for (ProjectDefinition projectDefinition : response.getProjectDefinitions()) {
			writer.write("        <projectDefinition>\n");
			String prefix = "            ";
			if (version >= 4) {
				writeField(writer, prefix, "projectKey", projectDefinition.getUri());
			} else {
				writeField(writer, prefix, "uri", projectDefinition.getUri());
			}
			
			writeField(writer, prefix, "name", projectDefinition.getName());
			if (version >= 4) {
				EventType action = projectDefinition.getAction();
				if (action != null) {
					writeField(writer, prefix, "action", action.value());
				}
			}
			writeField(writer, prefix, "fullDescription", projectDefinition.getFullDescription());
			writeField(writer, prefix, "homePageUrl", projectDefinition.getHomePageUrl());
			writeField(writer, prefix, "documentationUrl", projectDefinition.getDocumentationUrl());
			writeField(writer, prefix, "knowledgebaseUrl", projectDefinition.getKnowledgebaseUrl());
			writeField(writer, prefix, "bugDatabaseUrl", projectDefinition.getBugDatabaseUrl());
			writeField(writer, prefix, "owner", projectDefinition.getOwner());
			writeField(writer, prefix, "license", projectDefinition.getLicense());
			if (projectDefinition.getBoost() != null) {
				writeField(writer, prefix, "boost", projectDefinition.getBoost().value());
			}
			
			if (projectDefinition.getUpdateCycle() != null) {
				UpdateCycle updateCycle = projectDefinition.getUpdateCycle();
				if (version < 4 && updateCycle == UpdateCycle.ONCE) {
					//ONCE does not exist prior to version 4 -- just set to MONTHLY
					updateCycle = UpdateCycle.MONTHLY;
				}
				writeField(writer, prefix, "updateCycle", updateCycle.value());
			}
			
			writer.write("            <aclGroups>\n");
			for (AclGroup aclGroup : projectDefinition.getAclGroups()) {
				writer.write("                <aclGroup>" + escapeXml(aclGroup.getName()) + "</aclGroup>\n");
			}
			writer.write("            </aclGroups>\n");
			writer.write("            <connections>\n");
			for (Connection connection : projectDefinition.getConnections()) {
				writeConnection(writer, version, "                ", connection);
			}
			writer.write("            </connections>\n");
			// Custom fields appear only from version 3, at the same indentation as the other
			// project fields.
			writeCustomFields(writer, response.getVersion(), prefix, projectDefinition);
			writer.write("        </projectDefinition>\n");
		}
		writer.write("    </projectDefinitions>\n");
		if (version >= 4) {
			writeField(writer, "    ", "projectsCheckpoint", response.getProjectsCheckpoint());
		}
		writeNsEndTag(writer, version, "projects-response");	
	}

    /**
     * location, params and alias are written unconditionally and must be non-null, since escapeXml
     * reads their length. hostName and locationName are added from version 4 and skipped when
     * null.
     */
    protected static void writeConnection(Writer writer, int version, String prefix, Connection connection) throws IOException {
	    writer.write(prefix + "<connection>\n");
		writer.write(prefix + "    <location>" + escapeXml(connection.getLocation()) + "</location>\n");
		writer.write(prefix + "    <params>" + escapeXml(connection.getParams()) + "</params>\n");
		writer.write(prefix + "    <alias>" + escapeXml(connection.getAlias()) + "</alias>\n");
		if (version >= 4) {
			writeField(writer, prefix + "    ", "hostName", connection.getHostName());
			writeField(writer, prefix + "    ", "locationName", connection.getLocationName());
		}
		writer.write(prefix + "</connection>\n");
    }

	/**
	 * Element names ending in -response go into the versioned namespace with the version's prefix,
	 * and other names use the default mapping. Repairing namespaces lets the StAX writer emit the
	 * needed declarations. Fields declared on Object are never serialized. Permissions start from
	 * none, then allow null, primitives, String, Date, any Collection or Map, and the scmi
	 * protocol and resourcedefs package trees.
	 */
	static XStream createXStreamInstance(final int version) {
        QNameMap nsm = new QNameMap() {
        	@Override
        	public QName getQName(String javaClassName) {
        		if (javaClassName.endsWith("-response")) {
        			return new QName(getNamespace(version), javaClassName, getNamespacePrefix(version, ""));
        		}
        		return super.getQName(javaClassName);
        	}
        };
        StaxDriver d = new StaxDriver(nsm);
        d.setRepairingNamespace(true);
		XStream xstream = new XStream(d) {
			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new MapperWrapper(next) {
					public boolean shouldSerializeMember(Class definedIn,
														 String fieldName) {
						if (definedIn == Object.class) {
							return false;
						}
						return super.shouldSerializeMember(definedIn, fieldName);
					}
				};
			}
		};
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class, Date.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypesByWildcard(new String[] {
				"net.ralrolin.scmi.protocol.**",
				"net.ralrolin.resourcedefs.**"
		});
		return xstream;
	}

	/**
	 * Returns the kernel's error as an SCMI exception.
	 */
	public static ScmiException mapKernelException(IOException e) {
		if (!ProcessInputStream.isExceptionFromKernel(e)) {
			//if not from the kernel, just return with general error.
			LOGGER.warn("mapKernelException called with non-kernel exception", e);
			return new ScmiException(ErrorType.GENERAL_ERROR, e.getMessage());
		}

		// Only the out-of-memory status gets its own error type. Every other kernel status becomes
		// GENERAL_ERROR carrying the kernel's message.
		int kernelError = ProcessInputStream.getKernelStatus(e);
		if (kernelError == ProcessInputStream.KERNEL_STATUS_OUTOFMEMORY) {
			return new ScmiException(ErrorType.OUT_OF_MEMORY_ERROR, "Unable to run tool");
		}
		return new ScmiException(ErrorType.GENERAL_ERROR, "Kernel error trying to run tool: "	+ ProcessInputStream.getKernelMsg(e));
	}
}
