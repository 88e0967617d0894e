/*
 * Turns cleartool lshistory output into one change set for each qualifying "create version" event,
 * reading the supplied reader line by line. Each event is expected as an "event <id>:" line, then
 * a header line of fields split by |#~|, then any number of comment lines, then a line holding
 * only |#~|. The iterator keeps one change set prefetched in _nextChangeSet: the constructor fills
 * it, each next() hands it out and parses the following one, and hasNextImpl() closes the reader
 * once it is null.
 */
package net.ralrolin.scmi.clearcase;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.historyrequest.ScmiArrayChangeSet;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

public class ClearcaseLshistoryLogIterator extends AbstractInterruptibleIterator<IScmiChangeSet> {

	private static final Logger LOGGER = Logger.getLogger(ClearcaseLshistoryLogIterator.class);
	private BufferedReader _logReader;

	/**
	 * Change set that the next call to next() returns; it is null once the input is exhausted or
	 * has ended partway through an entry.
	 */
	private IScmiChangeSet _nextChangeSet = null;

	// This is different from the format defined in ClearcaseUcmHistoryIterator because this one
	// is for lshistory, that one is for lsact.
	public static String FMT_STRING = "%Nd|#~|%e|#~|%Vn|#~|%En|#~|%u|#~|\n%Nc\n|#~|\n";
	/**
	 * A line equal to this marker, with nothing else on it, ends an event; it matches the |#~|
	 * line that the format string writes after the comment.
	 */
	private static String END_OF_EVENT = "|#~|";
	private static Pattern LSHIST_EVENT_LINE = Pattern.compile("^event (.+):$");
	private static int LSHIST_EVENT_GROUP = 1;
	/**
	 * Header line fields are date, action, version, element path and user, each followed by |#~|;
	 * the path must be non-empty, while the other fields may be empty.
	 */
	private static Pattern LSHIST_LINE = Pattern.compile(
			"(.+)\\|#~\\|(.*)\\|#~\\|(.*)\\|#~\\|(.+)\\|#~\\|(.*)\\|#~\\|",
			Pattern.DOTALL);
	private static int LSHIST_DATE_GROUP = 1;
	private static int LSHIST_ACTION_GROUP = 2;
	private static int LSHIST_VERSION_GROUP = 3;
	private static int LSHIST_PATH_GROUP = 4;
	private static int LSHIST_USER_GROUP = 5;
	/**
	 * Takes the trailing digits of a version string as the revision, so a version ending in
	 * "\main\7" gives "7"; a version with no trailing digits does not match.
	 */
	private static Pattern LSHIST_VERSION = Pattern.compile(".*?([0-9]+)$");
	private static int LSHIST_VERSION_REVISION_GROUP = 1;

	private Date _filesCheckpoint;

	public ClearcaseLshistoryLogIterator(BufferedReader logReader, Date filesCheckpoint)
			throws ScmiException {
		_logReader = logReader;
		_filesCheckpoint = filesCheckpoint;

		// This first call returns null, which is dropped, and it leaves the first change set
		// waiting in _nextChangeSet.
		this.next(); // Prefetch the first change set
	}

	@Override
	public boolean hasNextImpl() {
		// Because the reader is released here, a caller that reads to the end needs no separate
		// dispose() call.
		if (_nextChangeSet == null) {
			this.dispose();
			return false;
		}
		return true;
	}

	@Override
	public final IScmiChangeSet next() throws ScmiException {
		// The parse runs one step ahead, so a ScmiException raised while reading the following
		// entry surfaces from the call that would have returned the earlier set.
		IScmiChangeSet next = _nextChangeSet;
		_nextChangeSet = this.readNextChangeSet();
		return next;
	}

	@Override
	public void dispose() {
		ScmiUtil.safeClose(_logReader);
	}

	/**
	 * Scans forward until one complete qualifying event is parsed, and returns null at end of
	 * input. Lines that are not event lines are ignored. An event whose header does not match is
	 * logged, and scanning resumes at the next line. Events that are not "create version", are
	 * newer than the files checkpoint, or lack a numeric revision are skipped by breaking out of
	 * the comment loop.
	 */
	private IScmiChangeSet readNextChangeSet() throws ScmiException {
		try {
			while (true) {
				String line = _logReader.readLine();
				if (line == null) { // Detect EOF
					return null;
				}

				Matcher matcher = LSHIST_EVENT_LINE.matcher(line);
				if (matcher.matches()) {
					String eventId = matcher.group(LSHIST_EVENT_GROUP);

					line = _logReader.readLine();
					if (line == null) { // Detect EOF
						return null;
					}

					matcher = LSHIST_LINE.matcher(line);
					if (matcher.matches()) {
						String dateString = matcher.group(LSHIST_DATE_GROUP);
						String action = matcher.group(LSHIST_ACTION_GROUP);
						String versionString = matcher.group(LSHIST_VERSION_GROUP);
						String pathString = matcher.group(LSHIST_PATH_GROUP);
						String user = matcher.group(LSHIST_USER_GROUP);
						StringBuffer comment = new StringBuffer();

						// scan to end to read comment
						boolean firstLine = true;
						while (true) {
							line = _logReader.readLine();
							if (line == null) { // Detect EOF
								LOGGER.warn("Reached the end of the lshistory result before the end of the entry could be reached. "
										+ "The temp file holding the lshistory result may have been truncated due to disk size or "
										+ "curruption issues. Alterntatively, the parsing logic may be incomplete.");
								return null;
							}
							// Comment lines are gathered until the marker line, and only then is
							// the event judged, so a skipped event's comment lines are consumed
							// and never rescanned as headers.
							if (line.equals(END_OF_EVENT)) {
								// Only 'create version' events are processed
								if (!action.equals("create version")) {
									break;
								}

								Date date = null;
								try {
									date = Cleartool.getLsHisResponseDateFormat().parse(dateString);
								} catch (ParseException e) {
									throw new ScmiException(ErrorType.INTERNAL_ERROR,
											"Could not parse date string from lshistory result. String was: "
													+ dateString);
								}
								// Skip events newer than the last files checkpoint
								if (date.after(_filesCheckpoint)) {
									break;
								}

								matcher = LSHIST_VERSION.matcher(versionString);
								if (matcher.matches()) {
									String revision = matcher.group(LSHIST_VERSION_REVISION_GROUP);
									// TODO: handle delete versions
									ScmiFile scmiFile = null;
									// Revision "0" is reported as ADDED, and any other revision as
									// UPDATED.
									if (revision.equals("0")) {
										scmiFile = new ScmiFile(EventType.ADDED, pathString, revision);
									} else {
										scmiFile = new ScmiFile(EventType.UPDATED, pathString, revision);
									}

									// Each change set from lshistory carries exactly one file.
									ScmiArrayChangeSet cs = new ScmiArrayChangeSet(user, date,
											revision, comment.toString());
									cs.setFiles(new ScmiFile[] { scmiFile });
									return cs;
								} else {
									if (versionString.contains("CHECKEDOUT")) {
										LOGGER.debug("skipping eventid: " + eventId
												+ " because its version is 'CHECKEDOUT'.");
										break;
									} else {
										LOGGER.warn("eventid: " + eventId
												+ " does not have a numerical revision at the end of its version: '"
												+ versionString + "'.");
										break;
									}
								}
							} else {
								// Lines are joined with "\n" and get no trailing newline, so
								// comment lines "a" and "b" give "a\nb"; an event with no comment
								// lines yields "".
								if (firstLine) {
									comment.append(line);
									firstLine = false;
								} else {
									comment.append("\n" + line);
								}
							}
						}
					} else {
						LOGGER.warn("A line from lshistory log could not be parsed or was not in the "
								+ "expected order.");
						LOGGER.debug("Line was: " + line);
					}
				}

			}
		} catch (IOException e) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR,
					"Error while reading the lshistory log.", e);
		}
	}
}
