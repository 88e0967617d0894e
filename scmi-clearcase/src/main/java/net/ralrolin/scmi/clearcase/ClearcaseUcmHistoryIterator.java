/*
 * Produces UCM activities as change sets, beginning with the one nearest the files checkpoint and
 * moving through the lsact listing in reverse line order. The constructor runs one lsact listing
 * with a date and a name on each line, buffers it into a temp file, and opens a reverse reader on
 * that file. Each next() returns the prefetched change set, then reads lines backward until an
 * activity qualifies and runs a second lsact for that activity's details. parseActivityDetails
 * turns those details into author, date, combined headline and comment, and file versions.
 * dispose() closes the reverse reader and deletes the temp file.
 */
package net.ralrolin.scmi.clearcase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
import net.ralrolin.scmi.util.ReverseFileReader;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ClearcaseUcmHistoryIterator extends AbstractInterruptibleIterator<IScmiChangeSet> {

	private static final Logger LOGGER = Logger.getLogger(ClearcaseUcmHistoryIterator.class);
	/**
	 * When true, file entries missing from disk are still added to change sets instead of being
	 * dropped with a warning.
	 */
	public static boolean IS_UNIT_TEST = false;

	/**
	 * Prefetched change set returned by the next call to next(); it is null once iteration has
	 * ended.
	 */
	private IScmiChangeSet _nextActivity = null;
	private ReverseFileReader _lsactReverseReader = null;
	private File _lsactTmpFile = null;
	private ClearcaseConfig _clearcaseConfig;
	private AbstractCleartool _cleartool;

	// An activity in UCM is translated to a ChangeSet in SCMI.
	// The activity list is buffered into a temp file and read in reverse, so that
	// changesets can be read and processed lazily, starting from activities at or
	// before _lastFilesCheckpoint.
	private Date _lastFilesCheckpoint;
	private Date _lastHistoryCheckpoint;
	private boolean _convertWindowsPaths;

	// Buffer for a single lsact details response
	private char[] _tempBuffer = new char[2097152];

	public static String LSACT_FMT = "%Nd %n\\n";
	/**
	 * Both groups are greedy, so the split falls at the last space: "a b c" gives the date "a b"
	 * and the name "c".
	 */
	private static Pattern LSACT_LINE = Pattern.compile("(.+) (.+)");
	private static int DATE_GROUP = 1;
	private static int NAME_GROUP = 2;

	public static String LSACT_DETAILS_FMT = "%Nd|#~|%u|#~|%Nc|#~|%[headline]p|#~|%[versions]Cp|#~|";
	/**
	 * Reluctant groups with DOTALL let the comment span lines. The trailing marker is optional, so
	 * output cut off in the files list still matches, with group 6 left null.
	 */
	private static Pattern LSACT_DETAILS_PATTERN = Pattern
			.compile("(.+?)\\|#~\\|(.+?)\\|#~\\|(.*?)\\|#~\\|(.*?)\\|#~\\|(.*?)(\\|#~\\|)?", Pattern.DOTALL);
	private static int LSACT_DETAILS_DATE = 1;
	private static int LSACT_DETAILS_USER = 2;
	private static int LSACT_DETAILS_COMMENT = 3;
	private static int LSACT_DETAILS_HEADLINE = 4;
	private static int LSACT_DETAILS_FILES = 5;
	private static int LSACT_DETAILS_END_MARKER = 6;

	/**
	 * Splits a version-extended path at "@@": group 1 is the element path and group 3 the digits
	 * after the last slash or backslash, so "d\a.c@@\main\4" gives "d\a.c" and "4".
	 */
	private static Pattern LSACT_FILE = Pattern.compile("(.*)(@@.+[/\\\\])(\\d+)$");
	private static int LSACT_FILE_PATH_GROUP = 1;
	private static int LSACT_FILE_REVISION_GROUP = 3;

	public ClearcaseUcmHistoryIterator(ClearcaseConfig clearcaseConfig, Date lastFilesCheckpoint,
			Date lastHistoryCheckpoint, AbstractCleartool cleartool, boolean convertWindowsPaths)
					throws ScmiException {
		_clearcaseConfig = clearcaseConfig;
		_cleartool = cleartool;
		_lastHistoryCheckpoint = lastHistoryCheckpoint;
		_lastFilesCheckpoint = lastFilesCheckpoint;
		_convertWindowsPaths = convertWindowsPaths;

		BufferedReader lsactReader = null;
		try {
			lsactReader = _cleartool.createCleartoolStream(clearcaseConfig,
					_cleartool.createLsactCmd(_clearcaseConfig, LSACT_FMT, null));
			try {
				File tempDir = new File(clearcaseConfig.getScmiConfiguration().getTempDirectory());
				// The whole listing is copied to a file so it can be read from its end, which the
				// process stream cannot do.
				_lsactTmpFile = File.createTempFile("lsact", ".tmp", tempDir);
				LOGGER.debug("Directory for temp lsact output file: " + _lsactTmpFile);
				try (OutputStream fileStream = new FileOutputStream(_lsactTmpFile)) {
					IOUtils.copy(lsactReader, fileStream);
				}

				_lsactReverseReader = new ReverseFileReader(_lsactTmpFile);
			} catch (IOException e) {
				// Closes any reader and deletes the partly written temp file before failing.
				dispose();
				throw new ScmiException(ErrorType.INTERNAL_ERROR,
						"Error while buffering lsact response to temp file.", e);
			}
			// The explicit close lets a close failure map through the cleartool error path; the
			// finally block covers the other exits.
			lsactReader.close();
		} catch (IOException e) {
			dispose();
			throw ClearcaseUtils.mapCleartoolException(e);
		} finally {
			ScmiUtil.safeClose(lsactReader);
		}
		// Prefetch the first activity
		this.next();
	}

	@Override
	public boolean hasNextImpl() {
		if (_nextActivity == null) {
			return false;
		}
		return true;
	}

	@Override
	public final IScmiChangeSet next() throws ScmiException {
		IScmiChangeSet result = _nextActivity; // returned after reading the next activity, if any
		String line = null;
		if (_lsactReverseReader != null) {
			try {
				// Reads the listing starting from its last line.
				line = _lsactReverseReader.getNextLine();
				if (line == null) {
					_nextActivity = null;
				}

				Date date = null;
				while (line != null) {
					Matcher matcher = LSACT_LINE.matcher(line);
					if (matcher.matches()) {
						try {
							date = Cleartool.getLsActResponseDateFormat().parse(matcher.group(DATE_GROUP));
						} catch (ParseException e) {
							throw new ScmiException(ErrorType.INTERNAL_ERROR, "The date returned by lsact: '"
									+ matcher.group(DATE_GROUP)
									+ "' could not be parsed by the lsact date format.", e);
						}
						// With files checkpoint T10 and history checkpoint T5, a line dated T12 is
						// passed over, a line dated T8 triggers a details lookup, and a line dated
						// T5 or earlier ends iteration without a lookup.
						if (date.compareTo(_lastFilesCheckpoint) <= 0) {
							// stop once the activity is at or before the last history checkpoint
							if (_lastHistoryCheckpoint != null
									&& date.compareTo(_lastHistoryCheckpoint) <= 0) {
								_nextActivity = null;
								return result;
							}
							// read the details about this activity and make a change set with its data
							String activityName = matcher.group(NAME_GROUP);

							// Each qualifying activity costs one more cleartool invocation, made
							// while prefetching.
							_nextActivity = getActivityDetails(activityName);
							return result;
						}
					}
					line = _lsactReverseReader.getNextLine();
				}
				// Every remaining line was newer than the files checkpoint or did not parse, so
				// iteration ends.
				_nextActivity = null;
			} catch (IOException e) {
				throw ClearcaseUtils.mapCleartoolException(e);
			}
		}
		return result;
	}

	// no-op
	public void setReverseReader() {
	}

	public IScmiChangeSet getActivityDetails(String activityName) throws ScmiException {
		BufferedReader reader = null;
		try {
			reader = _cleartool.createCleartoolStream(_clearcaseConfig,
					_cleartool.createLsactCmd(_clearcaseConfig, LSACT_DETAILS_FMT, activityName));

			// One read fills the shared buffer, which is reused on every call. Output longer than
			// the buffer is cut off, which drops the final end marker and so the last file entry;
			// empty output gives "", which fails the details pattern.
			int len = IOUtils.read(reader, _tempBuffer);
			reader.close();

			return parseActivityDetails(new String(_tempBuffer, 0, len), activityName, _clearcaseConfig,
					this._convertWindowsPaths);
		} catch (IOException e) {
			throw ClearcaseUtils.mapCleartoolException(e);
		} finally {
			ScmiUtil.safeClose(reader);
		}
	}

	/**
	 * Builds one change set from a single lsact details response, using the activity name as its
	 * identifier, and throws GENERAL_ERROR when the response does not fit the five-field layout.
	 */
	public static IScmiChangeSet parseActivityDetails(String lsactOutput, String activityName,
			ClearcaseConfig clearcaseConfig, boolean convertWindowsPaths) throws ScmiException {
		Matcher matcher = LSACT_DETAILS_PATTERN.matcher(lsactOutput);
		if (matcher.matches()) {
			String author = matcher.group(LSACT_DETAILS_USER);
			Date date;
			try {
				date = Cleartool.getLsActResponseDateFormat().parse(matcher.group(LSACT_DETAILS_DATE));
			} catch (ParseException e) {
				throw new ScmiException(ErrorType.INTERNAL_ERROR, "The date returned by lsact: '"
						+ matcher.group(LSACT_DETAILS_DATE)
						+ "' could not be parsed by the lsact date format.", e);
			}
			String headline = matcher.group(LSACT_DETAILS_HEADLINE);
			String comment = matcher.group(LSACT_DETAILS_COMMENT);
			comment = combineHeadlineAndComment(headline, comment);
			ScmiArrayChangeSet changeSet = new ScmiArrayChangeSet(author, date, activityName, comment);

			String filesString = matcher.group(LSACT_DETAILS_FILES);
			// An empty files field leaves the change set with no files.
			if (filesString.length() > 0) {
				String viewRoot = clearcaseConfig.getViewRoot().getPath();
				String[] files = filesString.split(", ");
				int numFiles = files.length;
				// A missing end marker means the files list was truncated
				if (numFiles > 0 && matcher.group(LSACT_DETAILS_END_MARKER) == null) {
					LOGGER.debug("Detected a truncated files list, throwing out last string "
							+ "because it is incomplete.");
					numFiles--;
				}

				for (int i = 0; i < numFiles; i++) {
					String fileString = files[i];
					matcher = LSACT_FILE.matcher(fileString);
					if (matcher.matches()) {
						String filePath = matcher.group(LSACT_FILE_PATH_GROUP);
						// In Windows mode, directory entries ending in "\" or "\." are skipped,
						// and paths not under the view root get the view root and view tag
						// prepended; with view root "C:\views" and tag "t", "\vob\a.c" becomes
						// "C:\views\t\vob\a.c".
						if (convertWindowsPaths) {
							if (filePath.endsWith("\\.") || filePath.endsWith("\\")) {
								continue; // skip directory entries
							}
							// Only prepend with viewroot if not done yet
							if (!filePath.startsWith(viewRoot)) {
								String prefix;
								if (viewRoot.endsWith("\\")) {
									prefix = viewRoot + clearcaseConfig.getViewtag();
								} else {
									prefix = String.format("%s\\%s", viewRoot, clearcaseConfig.getViewtag());
								}
								if (filePath.startsWith("\\")) {
									// no need to double up on the separator
									filePath = prefix + filePath;
								} else {
									filePath = String.format("%s\\%s", prefix, filePath);
								}
								if (LOGGER.isDebugEnabled())
									LOGGER.debug(String.format(
											"file didn't start from viewRoot, pre-prending with %s to create %s",
											prefix, filePath));
							}
						}
						// The check runs against the local file system, so which files are kept
						// depends on the view being present on this machine.
						File file = new File(filePath);
						if (file.isDirectory()) {
							continue; // skip directories
						}
						if (!file.isFile()) { // Don't include files we can't find on disk
							if (!IS_UNIT_TEST) {
								LOGGER.warn("Could not find file on disk: " + file.getPath());
							} else {
								// Unit tests accept any given file.
								String rev = matcher.group(LSACT_FILE_REVISION_GROUP);
								if (rev.equals("0")) {
									changeSet.addFile(new ScmiFile(EventType.ADDED, filePath, rev));
								} else {
									changeSet.addFile(new ScmiFile(EventType.UPDATED, filePath, rev));
								}
							}
						} else {
							// Revision "0" is reported as ADDED, and any other revision as
							// UPDATED.
							String rev = matcher.group(LSACT_FILE_REVISION_GROUP);
							if (rev.equals("0")) { // new file added
								changeSet.addFile(new ScmiFile(EventType.ADDED, filePath, rev));
							} else {// existing file changed
								changeSet.addFile(new ScmiFile(EventType.UPDATED, filePath, rev));
							}
						}
					} else
						if (!fileString.contains("CHECKEDOUT")) {
							LOGGER.info("Could not parse file entry: '" + fileString + "'. Skipping.");
						}
				}
			}
			return changeSet;
		}
		throw new ScmiException(ErrorType.GENERAL_ERROR,
				"Could not parse lsact output. Output was: '" + lsactOutput + "'.");
	}

	/**
	 * Joins the two parts with a "----" line when both are non-empty, so "Fix" and "details" give
	 * "Fix\n----\ndetails". When only one part is given, that part is returned alone; when neither
	 * is, the result is "".
	 */
	public static String combineHeadlineAndComment(String headline, String comment) {
		StringBuffer sb = new StringBuffer("");
		if (headline != null && headline.length() > 0) {
			sb.append(headline);
			if (comment != null && comment.length() > 0) {
				sb.append("\n----\n").append(comment);
			}
		} else {
			if (comment != null && comment.length() >= 0) {
				sb.append(comment);
			}
		}
		return sb.toString();
	}

	@Override
	public void dispose() {
		if (_lsactReverseReader != null) {
			try {
				_lsactReverseReader.close();
			} catch (IOException e) {
				LOGGER.warn("Error closing stream to cleartool: " + e.getMessage());
			}
		}

		// Removing the temp file keeps repeated iterations from leaving listings behind in the
		// temp directory.
		if (_lsactTmpFile != null) {
			if (_lsactTmpFile.isFile()) {
				_lsactTmpFile.delete();
			}
		}
	}
}
