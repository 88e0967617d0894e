/*
 * Declares the SVN operations this module performs through one client object: checkout, update,
 * info, log, cleanup, listing, cat, property lookup and export. Results are either returned
 * directly or streamed to SVNKit handler callbacks passed in by the caller.
 */
package net.ralrolin.scmi.svn;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import net.ralrolin.scmi.filesrequest.DefaultFileFilter;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNRevision;

public interface ISvnClient {

	/**
	 *
	 * @param url
	 *            The url to check out
	 * @param workingCopy
	 *            The file location to check out
	 * @param target
	 *            The revision
	 * @param handler
	 *            Used for checkout notifications
	 */
	void doCheckout(SVNURL url, File workingCopy, SVNRevision target, ISVNEventHandler handler) throws SVNException;

	long doUpdate(File workingCopy, SVNRevision target, ISVNEventHandler handler) throws SVNException;

	/**
	 * The File overload asks about a local working copy; the SVNURL overload below asks the
	 * repository directly.
	 */
	SVNInfo doInfo(File path) throws SVNException;

	SVNInfo doInfo(SVNURL path) throws SVNException;
	
	/**
	 * The File overload reads history through a working copy on disk; the SVNURL overload reads it
	 * from the repository path.
	 */
	void doLog(File fileOnDisk, SVNRevision from, SVNRevision to, ISVNLogEntryHandler handler) throws SVNException;
	
	/**
	 * Entries in the from..to range are reported by calling handleLogEntry on the handler rather
	 * than being returned.
	 */
	void doLog(SVNURL path, SVNRevision from, SVNRevision to, ISVNLogEntryHandler handler) throws SVNException;

	void doCleanup(File workingCopy) throws SVNException;

	/**
	 * List all directories (only) under the supplied URL.
	 */
	List<String> doListDirectories(SVNURL url, String path);
	
	public void doCat(SVNURL sourceUrl, SVNRevision pegRevision, SVNRevision revision, File target)throws SVNException,FileNotFoundException;
	
	SVNPropertyData doGetProperty(SVNURL url, String propName, SVNRevision pegRevision, SVNRevision revision) throws SVNException;
	
	void doExport(SVNURL sourceUrl, File target, SVNRevision pegRevision, String eolStyle) throws SVNException;
	
	SVNRepository createSvnRepository(SVNURL url) throws SVNException;
	
	/**
	 * The returned handler holds the directory entries collected during the listing, readable
	 * through getDirs.
	 */
	SVNListHandler doSvnList(SVNURL url) throws SVNException;
	
	SVNListHandler doSvnList(SVNURL url, SVNRevision pegRevision, SVNRevision revision) throws SVNException;
	
	/**
	 * Sets the filter used for later file operations.
	 */
	void setFileFilter(DefaultFileFilter fileFilter);
}
