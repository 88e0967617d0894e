/*
 * Turns SVNKit log callbacks into an iterator: each entry passed to handleLogEntry is added to a
 * QueuedIterator whose size is capped by maxSize.
 */
package net.ralrolin.scmi.svn;

import net.ralrolin.scmi.QueuedIterator;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;

public class LogEntryQueue extends QueuedIterator<SVNLogEntry> implements ISVNLogEntryHandler{

	
	public LogEntryQueue(int maxSize) {
		super(maxSize);
	}

	public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
		try {
			add(logEntry);
		} catch (InterruptedException e) {
			// Interruption is rethrown unchecked because handleLogEntry may only declare
			// SVNException.
			throw new RuntimeException(e);
		}

	}

}
