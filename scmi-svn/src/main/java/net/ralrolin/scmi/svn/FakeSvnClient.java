/*
 * Implements ISvnClient by replaying data that the caller queues beforehand, without contacting
 * any repository. Checkout, update, local info, remote info and URL-based log each have their own
 * FIFO queue, and each call to the matching operation removes exactly one entry. If that queue is
 * empty, the call throws a RuntimeException, so the queue calls must come first and in the order
 * the operations will run. Checkout and update turn each queued SvnFile into an UPDATE_ADD event
 * and then send one UPDATE_COMPLETED event. URL-based log turns each queued change set into an
 * SVNLogEntry for the handler.
 */
package net.ralrolin.scmi.svn;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.DefaultFileFilter;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.historyrequest.ScmiArrayChangeSet;
import net.ralrolin.scmi.protocol.EventType;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNRevision;

class FakeSvnClient implements ISvnClient {

	// Checkout data ---------------------------------------------------------

	private Queue<List<SvnFile>> _checkoutQueue = new LinkedList<List<SvnFile>>();

	/**
	 * Each list queued here feeds exactly one later doCheckout call, oldest first.
	 */
	public void queueCheckoutData(List<SvnFile> files) {
		_checkoutQueue.add(files);
	}

	/* (non-Javadoc)
	 * @see net.ralrolin.scmi.svn.ISvnClient#doCheckout(org.tmatesoft.svn.core.SVNURL, java.io.File, org.tmatesoft.svn.core.wc.SVNRevision, org.tmatesoft.svn.core.wc.ISVNEventHandler)
	 */
	public void doCheckout(SVNURL url, File workingCopy, SVNRevision target, ISVNEventHandler handler) throws SVNException {
		// The emptiness check comes before poll because poll would return null on an empty queue
		// and the loop would then fail with a NullPointerException instead of this message.
		if (_checkoutQueue.isEmpty()) {
			throw new RuntimeException("No fake checkout events queued.");
		}

		// poll removes the head, so two checkouts need two queued lists.
		final List<SvnFile> svnFiles = _checkoutQueue.poll();

		for (final SvnFile svnFile : svnFiles) {
			// The url, workingCopy and target arguments are not used; the event file is built from
			// the SvnFile path alone.
			File file = new File(svnFile.getPath());
			SVNProperties revisonProperties = new SVNProperties();
			revisonProperties.put("svn:entry:name", svnFile.getPath()); //TODO is this right?
			// The revision is stored as the raw string, while the event below receives it parsed
			// to a long.
			revisonProperties.put("svn:entry:committed-rev", svnFile.getRevision());

			// Long.parseLong needs a decimal revision string: "42" gives revision 42, while a
			// non-numeric value throws NumberFormatException out of doCheckout.
			handler.handleEvent(new SVNEvent(file, SVNNodeKind.FILE, null, Long.parseLong(svnFile.getRevision()), null, null, null, null, SVNEventAction.UPDATE_ADD, null, null, null, null, revisonProperties, null), 0.0);
		}

		// At the end, let the handler know that we finished the updates.
		handler.handleEvent(new SVNEvent(null, SVNNodeKind.NONE, null, 1L, null, null, null, null, SVNEventAction.UPDATE_COMPLETED, null, null, null, null, null, null), 0);
	}

	/* (non-Javadoc)
	 * @see net.ralrolin.scmi.svn.ISvnClient#doCleanup(java.io.File)
	 */
	public void doCleanup(File workingCopy) throws SVNException {
		// Nada.
	}

	// Local info Data -------------------------------------------------------

	private Queue<SVNInfo> _localInfoQueue = new LinkedList<SVNInfo>();

	/**
	 * Queued entries are returned by doInfo(File) one per call, in FIFO order.
	 */
	public void queueLocalInfo(SVNInfo info) {
		_localInfoQueue.add(info);
	}

	/**
	 * The path argument is ignored; the next queued SVNInfo object itself is returned.
	 */
	public SVNInfo doInfo(File path) throws SVNException {
		if (_localInfoQueue.isEmpty()) {
			throw new RuntimeException("No fake local info events queued.");
		}

		return _localInfoQueue.poll();
	}

	// Remote info Data ------------------------------------------------------

	private Queue<SVNInfo> _remoteInfoQueue = new LinkedList<SVNInfo>();

	/**
	 * Kept apart from the local queue so that URL lookups and working-copy lookups never consume
	 * each other's entries.
	 */
	public void queueRemoteInfo(SVNInfo info) {
		_remoteInfoQueue.add(info);
	}

	/**
	 * The URL is ignored; the next queued SVNInfo is returned whatever repository path is asked
	 * for.
	 */
	public SVNInfo doInfo(SVNURL path) throws SVNException {
		if (_remoteInfoQueue.isEmpty()) {
			throw new RuntimeException("No fake remote info events queued.");
		}

		return _remoteInfoQueue.poll();
	}

	// Remote history data
	
	private Queue<List<ScmiArrayChangeSet>> _remoteHistoryQueue = new LinkedList<List<ScmiArrayChangeSet>>();

	/**
	 * Each queued list is consumed whole by one doLog(SVNURL, ...) call.
	 */
	public void queueHistoryData(List<ScmiArrayChangeSet> changeSets) {
		_remoteHistoryQueue.add(changeSets);
	}
	
	/**
	 * The path and the from and to revisions are ignored; the handler gets one entry per change
	 * set, in list order.
	 */
	public void doLog(SVNURL path, SVNRevision from, SVNRevision to, ISVNLogEntryHandler handler) throws SVNException {
		if (_remoteHistoryQueue.isEmpty()) {
			throw new RuntimeException("No fake history info events queued.");
		}
		
		List<ScmiArrayChangeSet> changeSets = _remoteHistoryQueue.poll();
		
		for (IScmiChangeSet cs : changeSets) {
			// A new map is built for each change set, so paths never carry over into the next log
			// entry.
			Map<String, SVNLogEntryPath> changedPaths = new HashMap<String, SVNLogEntryPath>();
			IDisposableIterator<? extends ScmiFile> it = cs.createFileIterator();
			try {
				while (it.hasNext()) {
					ScmiFile file = it.next();
					// Any action other than ADDED or REMOVED is reported as 'U'; ADDED becomes 'A'
					// and REMOVED becomes 'D'.
					char action = 'U';
					if (file.getAction() == EventType.ADDED) {
						action = 'A';
					} else if (file.getAction() == EventType.REMOVED) {
						action = 'D';
					}
					// The map is keyed by path, so if one change set lists the same path twice,
					// only the last action is kept.
					changedPaths.put(file.getPath(), new SVNLogEntryPath(file.getPath(), action, null, 1));
				}
			} catch (ScmiException e) {
				// The ScmiException is wrapped in an unchecked exception because this method may
				// only declare SVNException.
				throw new RuntimeException(e);
			}
			// The change set id becomes the log revision and must be decimal: an id of "17" yields
			// revision 17.
			handler.handleLogEntry(new SVNLogEntry(changedPaths, Long.parseLong(cs.getId()), cs.getAuthor(), cs.getDate(), cs.getComment()));
		}
	}
	
	/**
	 * Working-copy log requests report nothing, so the handler is never called.
	 */
	public void doLog(File fileOnDisk, SVNRevision from, SVNRevision to, ISVNLogEntryHandler handler) throws SVNException {
		// Nada.	
	}	
	
	// Update data ---------------------------------------------------------

	private Queue<List<SvnFile>> _updateQueue = new LinkedList<List<SvnFile>>();

	/**
	 * Each list queued here feeds exactly one later doUpdate call, oldest first.
	 */
	public void queueUpdateData(List<SvnFile> files) {
		_updateQueue.add(files);
	}

	/* (non-Javadoc)
	 * @see net.ralrolin.scmi.svn.ISvnClient#doUpdate(java.io.File, org.tmatesoft.svn.core.wc.SVNRevision, org.tmatesoft.svn.core.wc.ISVNEventHandler)
	 */
	public long doUpdate(File workingCopy, SVNRevision target, ISVNEventHandler handler) throws SVNException {
		// The same empty-queue rule as checkout applies.
		if (_updateQueue.isEmpty()) {
			throw new RuntimeException("No fake update events queued.");
		}

		final List<SvnFile> svnFiles = _updateQueue.poll();
		for (final SvnFile svnFile : svnFiles) {
			File file = new File(svnFile.getPath());
			SVNProperties revisonProperties = new SVNProperties();
			revisonProperties.put("svn:entry:name", svnFile.getPath());
			revisonProperties.put("svn:entry:committed-rev", svnFile.getRevision());

			// Same event shape as checkout: one UPDATE_ADD event per file, with the revision
			// parsed from its string form.
			handler.handleEvent(new SVNEvent(file, SVNNodeKind.FILE, null, Long.parseLong(svnFile.getRevision()), null, null, null, null, SVNEventAction.UPDATE_ADD, null, null, null, null, revisonProperties, null), 0.0);
		}

		// At the end, let the handler know that we finished the updates.
		handler.handleEvent(new SVNEvent(null, SVNNodeKind.NONE, null, 1L, null, null, null, null, SVNEventAction.UPDATE_COMPLETED, null, null, null, null, null, null), 0);

		// Returns 0 no matter which revisions were reported.
		return 0;
	}

	/* (non-Javadoc)
	 * @see net.ralrolin.scmi.svn.ISvnClient#doListDirectories(org.tmatesoft.svn.core.SVNURL, java.lang.String)
	 */
	public List<String> doListDirectories(SVNURL url, String path) {
        throw new UnsupportedOperationException();
	}

	public void doCat(SVNURL sourceUrl, SVNRevision pegRevision, SVNRevision revision, File target) throws SVNException, FileNotFoundException {
		//do nothing for now
	}
	
	public SVNPropertyData doGetProperty(SVNURL url, String propName, SVNRevision pegRevision, SVNRevision revision) throws SVNException {
		return null;
	}
	
	public void doExport(SVNURL url, File target, SVNRevision pegRevision, String eolStyle) throws SVNException {
		//do nothing for now
	}
	
	public SVNRepository createSvnRepository(SVNURL url) throws SVNException {
		//do nothing for now
		return null;
	}
	
	public SVNListHandler doSvnList(SVNURL url) throws SVNException {
		//do nothing for now
		return null;
	}
	
	public SVNListHandler doSvnList(SVNURL url, SVNRevision pegRevision, SVNRevision revision) throws SVNException {
		//do nothing for now
		return null;
	}
	
	public void setFileFilter(DefaultFileFilter fileFilter) {
		//do nothing for now
	}
	
}
