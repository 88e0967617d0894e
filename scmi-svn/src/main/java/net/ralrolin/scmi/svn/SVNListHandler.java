/*
 * Collects every SVNDirEntry a list operation reports, in arrival order, into one list.
 */
package net.ralrolin.scmi.svn;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;

/**
 * Collects the directory entries reported by an SVN list call.
 */
public class SVNListHandler implements ISVNDirEntryHandler {

	private final List<SVNDirEntry> dirs;
	
	public SVNListHandler() {
		dirs = new ArrayList<SVNDirEntry>();
	}
	
	public void handleDirEntry(SVNDirEntry dirEntry)
			throws SVNException {
		dirs.add(dirEntry);
	}

	public List<SVNDirEntry> getDirs() {
		// Returns the internal list, not a copy, so the caller sees entries added later and any
		// change it makes alters this handler's list.
		return dirs;
	}
}
