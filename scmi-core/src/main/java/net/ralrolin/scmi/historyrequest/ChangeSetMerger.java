package net.ralrolin.scmi.historyrequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;

import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.IChainedIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.util.ScmiUtil;

/**
 * Join all ScmiChangeSet into only one, if the following conditions are
 * satisfied:
 * 
 * <li>same Comment</li>
 * <li>same Developer</li>
 * <li>in the window size frame</li>
 * 
 * When a ChangeSet has the same "meta data" but doesn't respect the third
 * condition, it will create a new ScmiArrayChangeSet
 * 
 */
public class ChangeSetMerger extends AbstractInterruptibleIterator<IScmiChangeSet> implements IChainedIterator<IScmiChangeSet> {

    /**
     * 300 * 1000 ms is a five-minute window.
     */
    public static final long DEFAULT_COMMIT_WINDOW_MS = 300 * 1000;

    private long _windowSize = DEFAULT_COMMIT_WINDOW_MS;
    /**
     * Keys are queued in the order their commits were opened, so the head is always the oldest
     * open commit.
     */
    private Queue<String> _openCommitsKeys = new LinkedList<String>();
    private Map<String, Commit> _openCommits = new HashMap<String, Commit>();
    private ScmiArrayChangeSet _nextChangeSet;
    private IDisposableIterator<? extends IScmiChangeSet> _iterator;
    /**
     * Starts below any non-negative timestamp so the first change set passes the ordering check.
     */
    private long _currentDate = Integer.MIN_VALUE;
    /**
     * Ids are given when a commit is opened, not when it is emitted.
     */
    private long commitNumber = 1;

    public ChangeSetMerger() {

    }

    @Override
    public boolean hasNextImpl() throws ScmiException {
        computeNextChangeSet();
        return _nextChangeSet != null;
    }

    public void setSourceIterator(IDisposableIterator<? extends IScmiChangeSet> iterator) {
        _iterator = iterator;
    }

    public IScmiChangeSet next() throws ScmiException {
        computeNextChangeSet();
        if (_nextChangeSet == null) {
            throw new NoSuchElementException();
        }

        // The caller gets the computed change set, and clearing it makes the next call read new
        // input.
        try {
            return _nextChangeSet;
        } finally {
            _nextChangeSet = null;
        }
    }

    /**
     * Compute the next changeSet and put it in _nextChangeSet - check if next
     * changeSet should be merged with any open commits or adds it to open
     * commits
     */
    private void computeNextChangeSet() throws ScmiException {

        // Lets hasNext() followed by next() return the same change set instead of computing two.
        if (_nextChangeSet != null) {
            return;
        }

        while (_iterator.hasNext()) {

            // Emit the oldest open commit once it has left the current window
            if (!_openCommitsKeys.isEmpty()) {
                String key = _openCommitsKeys.peek();
                Commit firstOpenCommit = _openCommits.get(key);
                // Expiry is checked against the date of the last change set read, so at most one
                // expired commit is emitted per call, before more input is consumed.
                if (!isInWindowFrame(firstOpenCommit.getChangeSet(), _currentDate)) {
                    _nextChangeSet = firstOpenCommit.getChangeSet();
                    _openCommitsKeys.poll();
                    _openCommits.remove(key);
                    return;
                }
            }

            // Check if nextChangeSet has matching open commit
            ScmiArrayChangeSet changeSet = new ScmiArrayChangeSet(_iterator.next());

            // Input must be in non-decreasing date order; equal dates are accepted.
            if (changeSet.getDate().getTime() < _currentDate) {
                throw new IllegalStateException("The input stream of the merger is not sorted by date.");
            }

            _currentDate = changeSet.getDate().getTime();
            String key = createKey(changeSet);
            if (_openCommits.containsKey(key)) {
                Commit commit = _openCommits.get(key);
                if (isInWindowFrame(commit.getChangeSet(), _currentDate)) {
                    // if it is, add changeSet files to commit
                    commit.addFiles(changeSet.getFiles());
                } else {
                    // if not, this one is expired and should be removed so we
                    // add a new one
                    _nextChangeSet = commit.getChangeSet();
                    _openCommits.remove(key);
                    _openCommitsKeys.remove(key);
                    _openCommits.put(key, new Commit(changeSet, commitNumber++));
                    _openCommitsKeys.add(key);
                    return;
                }
            } else {
                // Add to array hash
                _openCommits.put(key, new Commit(changeSet, commitNumber++));
                _openCommitsKeys.add(key);
            }
        }

        // No more input: return the remaining open commits one by one; when
        // none is left, _nextChangeSet stays null to signal the end
        if (!_openCommitsKeys.isEmpty()) {
            String key = _openCommitsKeys.poll();
            _nextChangeSet = _openCommits.remove(key).getChangeSet();
            return;
        }
    }

    /**
     * The window runs from the commit's first change set, not its latest. With a 300000 ms window
     * and a start at 0, a change set at 299999 merges and one at 300000 does not.
     */
    private boolean isInWindowFrame(ScmiArrayChangeSet changeSet, long currentTime) {
        return changeSet.getDate().getTime() + _windowSize > currentTime;
    }

    /**
     * Author and comment are concatenated, so two null comments or authors compare equal as
     * "null".
     */
    private String createKey(IScmiChangeSet changeSet) {
        return "author=" + changeSet.getAuthor() + ", comment=" + changeSet.getComment();
    }

    public void dispose() {
        ScmiUtil.safeDispose(_iterator);
        _iterator = null;
    }

    public void setWindowSize(long windowSize) {
        _windowSize = windowSize;
    }

    /**
     * Gets the window size in milliseconds.
     * 
     * @return the window size in milliseconds. Change set with the same comment
     *         and developer are merged if their dates belong to the same window
     *         size. Otherwise, 2 change sets are created.
     */
    public long getWindowSize() {
        return _windowSize;
    }

    /**
     * The number that will be given as id to the next commit.
     * 
     * @return the next commit number.
     */
    public long getCommitNumber() {
        return commitNumber;
    }

    /**
     * You can configure the Merger to start it's commit number from a specific
     * value. The default value is 1.
     */
    public void setCommitNumber(long commitNumber) {
        this.commitNumber = commitNumber;
    }
}
