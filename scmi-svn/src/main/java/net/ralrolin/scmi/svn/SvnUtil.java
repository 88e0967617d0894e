/*
 * Static helpers that sit between SVNKit and the SCMI protocol types. They wrap SVNException into
 * ScmiException, ask the client for repository info and directory listings, and parse repository
 * locations into SVNURL. They also translate log entry paths and update events into EventType
 * values, and build the last-changed date and author custom fields that accompany each converted
 * file.
 */
package net.ralrolin.scmi.svn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ralrolin.resourcedefs.customfield.CustomDateField;
import net.ralrolin.resourcedefs.customfield.CustomTextField;
import net.ralrolin.resourcedefs.customfield.ICustomField;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SvnUtil {
	private static final Logger LOGGER = Logger.getLogger(SvnUtil.class);
	public static final String DOT = ".";
	public static final String SLASH = "/";

	/**
	 * Every failure becomes GENERAL_ERROR, with the caller's context placed in front of the SVNKit
	 * message and the original exception kept as the cause.
	 */
	public static ScmiException convertSVNException(String context, SVNException ex) {
		return new ScmiException(ErrorType.GENERAL_ERROR, String.format("%s - Error was: %s", context, ex
						.getMessage()), ex);
	}
	
	/**
	 * The result is the part of the decoded URL after the decoded repository root: a root followed
	 * by "/trunk/src" yields "/trunk/src", and the root itself yields an empty string.
	 */
	public static String findWorkingCopyOffset(SVNURL url, ISvnClient svnClient) {
		SVNInfo info;
		try {

			info = svnClient.doInfo(url);
		} catch (SVNException e) {
			throw SvnUtil.convertSVNException("Error while executing info command on svn repository.", e);
		}
		// info.getURL() is an absolute path that includes the path to the repository root.
		// Strip that path and return it to the caller.
		return info.getURL().toDecodedString().substring(info.getRepositoryRootURL().toDecodedString().length());
	}
	
	public static SVNInfo getSvnInfo(SVNURL url, ISvnClient svnClient) {

		try {
			return svnClient.doInfo(url);
		} catch (SVNException e) {
			throw SvnUtil.convertSVNException("Error while executing info command on svn repository.", e);
		}
	}
	
	/**
	 * The mapping is A to ADDED and D to REMOVED. R on a directory also gives REMOVED, while every
	 * other case, including M and R on a file, falls through to UPDATED.
	 */
	public static EventType getFileAction(SVNLogEntryPath logEntryPath) {

		char type = logEntryPath.getType();

		if (type == SVNLogEntryPath.TYPE_ADDED) {
			return EventType.ADDED;
		}

		if (type == SVNLogEntryPath.TYPE_DELETED) {
			return EventType.REMOVED;
		}

		if (type == SVNLogEntryPath.TYPE_REPLACED && logEntryPath.getKind() == SVNNodeKind.DIR) {
			return EventType.REMOVED;
		}

		return EventType.UPDATED;
	}

	public static List<ICustomField> getFileMetaData(Date date, String author) {
		List<ICustomField> fileMetaData = new ArrayList<ICustomField>();
		// A date whose epoch time is zero counts as absent, so with no usable date and a null or
		// empty author the list comes back empty.
		if (null != date && 0 != date.getTime()) {
			fileMetaData.add(new CustomDateField("lastChangedDate", date));
		}
		if (!StringUtils.isEmpty(author)) {
			fileMetaData.add(new CustomTextField("lastChangedAuthor", author));
		}
		return fileMetaData;

	}
	
	public static SVNListHandler getDirEntryHandler(SVNURL url, ISvnClient svnClient) {
		SVNListHandler dirEntryHandler;
		try {
			dirEntryHandler = svnClient.doSvnList(url);
		} catch (SVNException e) {
			// Only FS_NOT_FOUND is tolerated here; any other error code is rethrown as a
			// ScmiException.
			if (e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_NOT_FOUND) {
				throw SvnUtil.convertSVNException("Error while listing " + url, e);
			}
			LOGGER.info("URl of " + url
					+ " does not exist which means files located it should be deleted.");
			// An empty handler lets callers treat a vanished path as having no entries.
			dirEntryHandler = new SVNListHandler();
		}
		return dirEntryHandler;
	}
	/**
	 * Unlike the overload above, this one converts nothing and passes any SVNException straight to
	 * the caller.
	 */
	public static SVNListHandler getDirEntryHandler(SVNURL url, ISvnClient svnClient,SVNRevision pegRevision,SVNRevision revision)throws SVNException {
		return svnClient.doSvnList(url,pegRevision,revision);
	}
	public static SVNURL createSvnUrl(String location) {

		try {
			// The location must be in decoded form; a parse failure is reported as
			// INVALID_CONFIGURATION rather than GENERAL_ERROR.
			return SVNURL.parseURIDecoded(location);
		} catch (SVNException e) {
			throw new ScmiException(ErrorType.INVALID_CONFIGURATION, String.format(
					"Invalid SVN URL: %s - Error was: %s", location, e.getMessage()), e);
		}
	}

	/**
	 * Returns null for any event that maps to no EventType, such as UPDATE_COMPLETED, and for any
	 * event that carries no file.
	 */
	public static SvnFile convertSvnEventToScmiFile(SVNEvent event, long revision) {

		SVNNodeKind nodeKind = event.getNodeKind();
		SVNEventAction action = event.getAction();
		EventType eventType = null;

		if (nodeKind == SVNNodeKind.FILE) {
			// A restored file is reported as ADDED.
			if (action == SVNEventAction.UPDATE_ADD || action == SVNEventAction.RESTORE) {
				eventType = EventType.ADDED;
			} else if (action == SVNEventAction.UPDATE_DELETE) {
				eventType = EventType.REMOVED;
			} else if (action == SVNEventAction.UPDATE_UPDATE) {
				eventType = EventType.UPDATED;
			} else if (action == SVNEventAction.UPDATE_COMPLETED) {
				// TODO Determine how this event should be processed.
			}
		} else if (nodeKind == SVNNodeKind.DIR) {
			// For directories, only deletion produces an event.
			if (action == SVNEventAction.UPDATE_DELETE) {
				eventType = EventType.REMOVED;
			}
		}

		if (eventType!=null && null != event.getFile()) {

			// The two trailing numeric arguments are always zero here.
			SvnFile svnFile = new SvnFile(eventType, event.getFile().getPath(), revision, 0, 0);
			SVNProperties svnProperties = event.getRevisionProperties();
			if (null != svnProperties) {
				String commitedDateString = svnProperties.getStringValue("svn:entry:committed-date");
				String lastAuthor = svnProperties.getStringValue("svn:entry:last-author");
				// Custom fields are attached only when at least one of the two properties is
				// present, so files without them keep their default fields.
				if (null!=commitedDateString||null!=lastAuthor) {
					Date commitedDate = null;
					if (null!=commitedDateString) {
						commitedDate = SVNDate.parseDate(commitedDateString);
					}
					svnFile.setCustomFields(getFileMetaData(commitedDate, lastAuthor));
				}
			}
			return svnFile;
		}

		return null;

	}
}
