package net.ralrolin.scmi.git.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralrolin.resourcedefs.customfield.CustomDateField;
import net.ralrolin.resourcedefs.customfield.CustomTextField;
import net.ralrolin.resourcedefs.customfield.ICustomField;
import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.git.entity.GitCommit;
import net.ralrolin.scmi.git.entity.GitFile;
import net.ralrolin.scmi.git.util.GitConfiguration;
import net.ralrolin.utils.ProcessInputStream;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.historyrequest.ScmiArrayChangeSet;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Git Client to operate local repository.
 *
 */
public class GitClient implements IGitClient {

	private static final Logger LOGGER = Logger.getLogger(GitClient.class);

	/**
	 * Maps "info" and "changeset" to the --pretty formats that doInfo and getGitHistoryChangeSet
	 * split on "#####".
	 */
	private static final HashMap<String, String> FORMAT_MAP;

	private GitConfiguration _gitConf;

	static {
		// The "info" format prints one line per commit: full hash, author name and author time in
		// Unix seconds, separated by "#####".
		FORMAT_MAP = new HashMap<String, String>();
		StringBuffer buffer = new StringBuffer();
		buffer.append("--pretty=format:");
		appendFormat(buffer);
		FORMAT_MAP.put("info", buffer.toString());

		// Keeps only the "--pretty=format:" prefix, so the second format can be built in the same
		// buffer.
		buffer.delete("--pretty=format:".length(), buffer.length());
		buffer.append("---------#--------");
		appendFormat(buffer);
		buffer.append("#####");
		buffer.append("%B");
		buffer.append("#---------#--------#");
		// The "changeset" format puts a leading boundary before the hash, author and time, then
		// the full message (%B), then a closing marker. Because the message can span lines, the
		// first line has four fields and the closing marker ends the commit's last message line.
		FORMAT_MAP.put("changeset", buffer.toString());
		buffer.delete(0, buffer.length());
		buffer = null;
	}

	/**
	 * New git client with a given git configuration.
	 *
	 * @param gitConf a given git configuration
	 */
	public GitClient(GitConfiguration gitConf) {
		_gitConf = gitConf;
	}

	/**
	 * Get working copy path
	 *
	 * @return working copy path
	 */
	public File getWorkingCopy() {
		return _gitConf.getLocalRepos();
	}

	/**
	 * Check the existence of branch name.
	 */
	public void checkBranchName() {
		if (StringUtils.isNotBlank(_gitConf.getBranchOrRevision())) {
			LOGGER.info("Check branch whether exist.");
			List<String> cmds = buildGitCommand("ls-remote", "-h", _gitConf.getRemoteReposPath(), "| grep", "refs/heads/" + _gitConf.getBranchOrRevision());
			BufferedReader reader = null;
			try {
				reader = createGitCommandStream(cmds, null);
				// No output line means no matching head was found, and the check throws. An
				// IOException from the command is only logged, and the check then passes.
				if (null == reader.readLine()) {
					throw new ScmiException(ErrorType.INTERNAL_ERROR, String.format("The given branch name \"%s\" doen't exist in %s", _gitConf.getBranchOrRevision(),
							_gitConf.getRemoteReposPath()));
				}
			} catch (IOException e) {
				LOGGER.warn("Git ls-remote command throws exception as follows:", e);
			} finally {
				try {
					if (null != reader) {
						reader.close();
					}
				} catch (IOException e) {
					throw new ScmiException(ErrorType.INTERNAL_ERROR, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Run git clone command.
	 *
	 * @return working copy path
	 */
	public File doClone() {
		File workingCopy = _gitConf.getLocalRepos();
		StringBuffer output = new StringBuffer();
		try {
			// Clean the local repository before get version from remote repoistory.
			if (workingCopy.exists() && workingCopy.list().length > 0) {
				// git clone will not clone into a non-empty directory, so any existing content is
				// deleted first. The lock serializes deletions among clients that share this
				// configuration object.
				synchronized (_gitConf) {
					LOGGER.debug(String.format("Deleting the working copy directory '%s'", workingCopy.getAbsoluteFile()));
					FileUtils.deleteDirectory(workingCopy);
				}
			}
			workingCopy.mkdirs();
		} catch (IOException e) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Can't clean the workingCopy before clone" + e);
		}

		List<String> cmds;
		// A blank branch setting clones the remote's default branch. Otherwise clone -b checks out
		// the configured one.
		if (StringUtils.isBlank(_gitConf.getBranchOrRevision())) {
			cmds = buildGitCommand("clone", _gitConf.getRemoteReposPath(), _gitConf.getLocalRepos().getAbsolutePath());
		} else {
			cmds = buildGitCommand("clone", "-b", _gitConf.getBranchOrRevision(), _gitConf.getRemoteReposPath(), _gitConf.getLocalRepos().getAbsolutePath());
		}
		BufferedReader reader = null;
		try {
			reader = createGitCommandStream(cmds, workingCopy);
			String nextLine = null;
			while (null != (nextLine = reader.readLine())) {
				// Every line goes through handleReadLine, where a known git error text aborts with
				// a ScmiException. Thread.interrupted also clears the interrupt flag.
				handleReadLine(nextLine, output);
				if(Thread.interrupted()) {
					ScmiUtil.safeClose(reader);
					throw new ScmiException(ErrorType.GENERAL_ERROR, "Git-scmi command thread was interrupted");
				}
			}
		} catch (IOException e) {
			String errorMessage = String.format("Exception raised when run the git clone command. the output is %s", StringUtils.isBlank(output.toString()) ? e.getMessage() : output
					.toString());
			throw new ScmiException(ErrorType.GENERAL_ERROR, errorMessage, e);
		} finally {
			try {
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				throw new ScmiException(ErrorType.INTERNAL_ERROR, e.getMessage(), e);
			}
			output.delete(0, output.length());
			output = null;
		}
		return workingCopy;
	}

	/**
	 * Run git pull command to update local repository.
	 *
	 * @return false if the repository was already up to date, otherwise true.
	 */
	public boolean doUpdate() {
		boolean result = true;
		LOGGER.info("Do update with git pull command.");
		List<String> cmds = buildGitCommand("pull");
		StringBuffer output = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = createGitCommandStream(cmds, _gitConf.getLocalRepos());
			String nextLine = null;
			while (null != (nextLine = reader.readLine())) {
				handleReadLine(nextLine, output);
				// Returns false only when this exact line is seen. It stops reading at that point.
				if (nextLine.equals("Already up-to-date.")) {
					result = false;
					break;
				}
				if(Thread.interrupted()) {
					ScmiUtil.safeClose(reader);
					throw new ScmiException(ErrorType.GENERAL_ERROR, "Git-scmi command thread was interrupted");
				}
			}
		} catch (IOException e) {
			String errorMessage = String.format("Exception raised when run the git pull command. the output is %s", StringUtils.isBlank(output.toString()) ? e.getMessage() : output
					.toString());
			throw new ScmiException(ErrorType.GENERAL_ERROR, errorMessage, e);
		} catch (Exception e) {
			throw new ScmiException(ErrorType.GENERAL_ERROR, e.getMessage());
		} finally {
			ScmiUtil.safeClose(reader);
			output.delete(0, output.length());
			output = null;
		}
		return result;
	}
	
	/**
	 * Reset current HEAD to the given specific commit.
	 * 
	 * @param commitHash git commit hash
	 */
	public void doResetHard(String commitHash) {
		LOGGER.info("Reset current HEAD to " + commitHash);
		List<String> cmds = buildGitCommand("reset", "--hard", commitHash);
		BufferedReader reader = null;
		try {
			reader = createGitCommandStream(cmds, _gitConf.getLocalRepos());
			String line = reader.readLine();
			// The output is only logged. The result is not checked for success.
			if (null != line && line.contains("HEAD is now at")) {
				LOGGER.info(String.format("Reset current HEAD to %s sucessfully.", commitHash));
			}
		} catch (IOException e) {
			throw new ScmiException(ErrorType.GENERAL_ERROR, "Reset current HEAD to " + commitHash + " failed as ",e);
		} finally {
			ScmiUtil.safeClose(reader);
		}
	}

	/**
	 * Fill the revision and meta data of the given file from its latest commit.
	 *
	 * @param file the file
	 * @param gitFile the git file
	 */
	public void doInfo(File file, ScmiFile gitFile) {
		// A missing file keeps its revision and custom fields unchanged.
		if (!file.exists()) {
			return;
		}
		// Tries the repository-relative path first and falls back to the absolute path when git
		// prints nothing.
		List<String> cmds = buildGitCommand("log", "-1", FORMAT_MAP.get("info"), "--", gitFile.getPath());
		BufferedReader reader = null;
		try {
			reader = createGitCommandStream(cmds, _gitConf.getLocalRepos());
			String line = reader.readLine();
			if (null == line) {
				ScmiUtil.safeClose(reader);
				cmds = buildGitCommand("log", "-1", FORMAT_MAP.get("info"), "--", file.getAbsolutePath());
				reader = createGitCommandStream(cmds, _gitConf.getLocalRepos());
				line = reader.readLine();
			}
			if (null != line) {
				String[] results = line.split("#####");
				// Exactly three fields are expected: for example "abc#####Ann#####1500000000"
				// gives revision abc and a date of 1500000000 × 1000 ms. Any other split leaves
				// the file unchanged.
				if (3 == results.length) {
					gitFile.setRevision(results[0]);
					gitFile.setCustomFields(getFileMetaData(new Date(Long.valueOf(results[2]) * 1000), results[1]));
				}
			}
		} catch (IOException e) {
			throw new ScmiException(ErrorType.GENERAL_ERROR, "Exception raised when run the git log -1 command", e);
		} catch (Exception e) {
			throw new ScmiException(ErrorType.GENERAL_ERROR, e.getMessage());
		} finally {
			ScmiUtil.safeClose(reader);
			// help GC
			file = null;
		}
	}

	/**
	 * Get files meta data
	 *
	 * @param date the commit date
	 * @param author the commit author
	 * @return a list of file meta data
	 */
	private List<ICustomField> getFileMetaData(Date date, String author) {
		List<ICustomField> fileMetaData = new ArrayList<ICustomField>();
		// A zero time or an empty author adds no field, so the list can be empty.
		if (null != date && date.getTime() != 0) {
			fileMetaData.add(new CustomDateField("lastChangedDate", date));
		}
		if (!StringUtils.isEmpty(author)) {
			fileMetaData.add(new CustomTextField("lastChangedAuthor", author));
		}
		return fileMetaData;
	}

	/**
	 * Get all files from local repository.
	 *
	 * @param workingCopyPathLength working copy path length
	 * @param directory the directory to scan
	 * @param iterator a queued iterator which is a container of queued iterator for ScmiFile objects
	 * @throws InterruptedException the interrupted exception
	 */
	public void getAllFiles(int workingCopyPathLength, File directory, QueuedIterator<ScmiFile> iterator) throws InterruptedException {
		File[] subFiles = directory.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Skips a .git entry at every directory level.
				if (".git".equals(name))
					return false;
				return true;
			}
		});
		if (null != subFiles) {
			for (File file : subFiles) {
				if (file.isDirectory()) {
					getAllFiles(workingCopyPathLength, file, iterator);
				} else {
					// workingCopyPathLength must be the length of the working copy's absolute
					// path. For example, with length 7 for "/w/repo", "/w/repo/a/b.txt" becomes
					// "a/b.txt".
					String relativePath = file.getAbsolutePath().substring(workingCopyPathLength + 1);
					// A full crawl: every file is reported as ADDED with a null revision.
					GitFile gitFile = new GitFile(EventType.ADDED, relativePath, null, 0, 0);
					if (_gitConf.isHasFileMeta()) {
						doInfo(file, gitFile);
					}
					gitFile.setDownloadHandlerId("git_download");
					iterator.add(gitFile);
				}
			}
		}
	}

	/**
	 * Get a iterator of all files.
	 *
	 * @return all files
	 */
	public Iterator<File> getAllFilesIterator() {
		// Every file is taken, while directories named .git are not entered.
		return FileUtils.iterateFiles(_gitConf.getLocalRepos(), FileFilterUtils.trueFileFilter(), FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter(".git")));
	}

	/**
	 * Get the latest revision of current HEAD.
	 *
	 * @return latest revision
	 */
	public String getHeadRevision() {
		List<String> cmds = buildGitCommand("log", "-1", "--pretty=format:%H");
		BufferedReader reader = null;
		try {
			reader = createGitCommandStream(cmds, _gitConf.getLocalRepos());
			// The full hash of HEAD, or null when git prints nothing.
			return reader.readLine();
		} catch (IOException e) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Exception raised when get latest revision",e);
		} finally {
			ScmiUtil.safeClose(reader);
		}

	}

	/**
	 * Get the changed file from the given start revision.
	 *
	 * @param startRev start revision
	 * @param iterator a queued iterator
	 */
	public void getFileOperationsIterator(String startRev, QueuedIterator<ScmiFile> iterator) throws Exception {
		getChangedFiles(startRev, iterator);
	}

	/**
	 * Get changed files from the given start revision.
	 *
	 * @param startRev the start revision
	 * @param iterator a queued iterator
	 */
	public void getChangedFiles(String startRev, QueuedIterator<ScmiFile> iterator) throws Exception {
		// core.quotePath=false prints non-ASCII paths as UTF-8 instead of quoted escapes.
		// --no-renames turns a rename into a D line plus an A line, and each output line is a
		// status letter, a tab and a path.
		List<String> cmds = buildGitCommand("-c", "core.quotePath=false", "diff", startRev, "HEAD", "--name-status", "--no-renames", "--diff-filter=AMDR");
		BufferedReader reader = null;
		try {
			reader = createGitCommandStream(cmds, _gitConf.getLocalRepos());
			String line = null;
			while ((line = reader.readLine()) != null) {
				String resultLine = line.trim();
				if (StringUtils.isNotEmpty(resultLine)) {
					GitFile gitFile = new GitFile();
					char statusChar = resultLine.charAt(0);
					switch (statusChar) {
					case 'A':
						gitFile.setAction(EventType.ADDED);
						gitFile.setPath(resultLine.substring(1).trim());
						break;
					case 'D':
						gitFile.setAction(EventType.REMOVED);
						gitFile.setPath(resultLine.substring(1).trim());
						break;
					case 'M':
						gitFile.setAction(EventType.UPDATED);
						gitFile.setPath(resultLine.substring(1).trim());
						break;
					// With --no-renames and this filter, only A, M and D lines are expected. Any
					// other line would still be added, without an action or path.
					default:
						break;
					}
					gitFile.setDownloadHandlerId("git_download");
					// not support RENAME file now.
					if (_gitConf.isHasFileMeta() && gitFile.getAction() != EventType.REMOVED) {
						// Metadata is looked up only for files that still exist in the working
						// copy, never for removed ones.
						doInfo(new File(_gitConf.getLocalRepos(), gitFile.getPath()), gitFile);
					}
					iterator.add(gitFile);
				}
				if(Thread.interrupted()) {
					ScmiUtil.safeClose(reader);
					throw new ScmiException(ErrorType.GENERAL_ERROR, "Git-scmi command thread was interrupted");
				}
			}
		} catch (IOException e) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Exception raised when get changed files.",e);
		} finally {
			ScmiUtil.safeClose(reader);
		}

	}

	/**
	 * Get the special operation files from the given start revision
	 *
	 * @param startRev the start revision
	 * @param  diffFilter the special operation which only can be (M, A, D, R)
	 * @param  fileSet a file set which is container of special operation files
	 */
	public void getSpecialOperationFiles(String startRev, char diffFilter, Set<GitFile> fileSet) {
		List<String> cmds = buildGitCommand("diff", startRev, "HEAD", "--name-only", "--diff-filter=" + diffFilter);
		BufferedReader reader = null;
		EventType eventType = EventType.ADDED;
		switch (diffFilter) {
		case 'A':
			eventType = EventType.ADDED;
			break;
		case 'D':
			eventType = EventType.REMOVED;
			break;
		case 'M':
			eventType = EventType.UPDATED;
			break;
		case 'R':
			eventType = EventType.REMOVED;
			break;
		default:
			// An invalid filter letter throws before git is run.
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Invalid operation which only can be M, A, D or R.");
		}
		try {
			reader = createGitCommandStream(cmds, _gitConf.getLocalRepos());
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (StringUtils.isNotEmpty(line.trim())) {
					GitFile gitFile = new GitFile();
					gitFile.setAction(eventType);
					gitFile.setPath(line.trim());
					fileSet.add(gitFile);
				}
				if(Thread.interrupted()) {
					ScmiUtil.safeClose(reader);
					throw new ScmiException(ErrorType.GENERAL_ERROR, "Git-scmi command thread was interrupted");
				}
			}
		} catch (IOException e) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Exception raised when get changed files.",e);
		} finally {
			ScmiUtil.safeClose(reader);
		}
	}

	/**
	 * Get Git history change set from the given start revision.
	 *
	 * @param startRev start revision
	 * @param changeSetIt a queued iterator
	 * @throws InterruptedException the interrupted exception
	 */
	public void getGitHistoryChangeSet(String startRev, QueuedIterator<IScmiChangeSet> changeSetIt) throws InterruptedException {
		List<String> cmds = null;

		if (StringUtils.isBlank(startRev)) {
			// A blank start revision lists the whole history of HEAD. Otherwise startRev..HEAD
			// lists the commits after startRev, leaving startRev itself out.
			cmds = buildGitCommand("-c", "core.quotePath=false", "log", "--name-status", "--no-renames", FORMAT_MAP.get("changeset"));
		} else {
			cmds = buildGitCommand("-c", "core.quotePath=false", "log", startRev + "..HEAD", "--name-status", "--no-renames", FORMAT_MAP.get("changeset"));
		}
		BufferedReader reader = null;
		try {
			reader = createGitCommandStream(cmds, _gitConf.getLocalRepos());
			String line = null;
			String revision = null, author = "", path = "";
			StringBuffer commentBuffer = new StringBuffer();
			long lastModify = 0L;
			ScmiArrayChangeSet changeSet = null;
			while ((line = reader.readLine()) != null) {
				String resultLine = line.trim();
				// A boundary line starts a new change set. The previous one is queued only when
				// the next one begins, and the last one after the loop.
				if (resultLine.startsWith("---------#--------")) {
					if (commentBuffer.length() > 0) {
						commentBuffer.delete(0, commentBuffer.length());
					}
					// the first line of each change set starts with the boundary
					// and holds revision, author, time and the first comment line
					String[] results = line.split("#####");
					// The line is split untrimmed. A message whose first line contains "#####"
					// gives more than four fields, and that commit is then not started.
					if (null != results && results.length == 4) {
						revision = results[0].substring("---------#--------".length());
						author = results[1];
						lastModify = Long.valueOf(results[2]) * 1000;
						commentBuffer.append(results[3]);
						if (null != changeSet) {
							changeSetIt.add(changeSet);
						}
						// The comment stays empty until the closing marker line is read.
						changeSet = new ScmiArrayChangeSet(author, new Date(lastModify), revision, "");
					}
				} else if (!line.endsWith("#---------#--------#")) {
					// if comments have many lines, the reminding lines start
					// without the boundary
					commentBuffer.append("\n");
					// The file lines that follow the closing marker are appended too. The comment
					// has already been taken by then, and the buffer is cleared at the next
					// boundary.
					commentBuffer.append(line);
				} else {
					// finish each change set, remove the closing boundary from comments
					// here
					commentBuffer.append("\n");
					// Strips the closing marker. Because %B ends in a newline, the marker usually
					// stands alone, and this adds only the newline.
					commentBuffer.append(line.substring(0, line.length() - "#---------#--------#".length()));
					changeSet.setComment(commentBuffer.toString());
				}
				if (resultLine.length() > 0) {
					char firstChar = resultLine.charAt(0);
					// Only a status letter followed by a tab adds a file. R lines never match,
					// since renames are turned off above.
					if ((firstChar == 'M' || firstChar == 'A' || firstChar == 'D' || firstChar == 'R')
							&& null != changeSet) {
						Matcher modifyMatcher = Pattern.compile("^M\\t([\\w\\s\\S]+)", Pattern.MULTILINE).matcher(resultLine);
						if (modifyMatcher.find()) {
							path = modifyMatcher.group(1).trim();
							// Every file in a change set carries that change set's revision.
							changeSet.addFile(new ScmiFile(EventType.UPDATED, path, revision));
						}
						Matcher addMatcher = Pattern.compile("^A\\t([\\w\\s\\S]+)", Pattern.MULTILINE).matcher(resultLine);
						if (addMatcher.find()) {
							path = addMatcher.group(1).trim();
							changeSet.addFile(new ScmiFile(EventType.ADDED, path, revision));
						}
						Matcher deleteMatcher = Pattern.compile("^D\\t([\\w\\s\\S]+)", Pattern.MULTILINE).matcher(resultLine);
						if (deleteMatcher.find()) {
							path = deleteMatcher.group(1).trim();
							changeSet.addFile(new ScmiFile(EventType.REMOVED, path, revision));
						}
					}
				}
				if(Thread.interrupted()) {
					ScmiUtil.safeClose(reader);
					throw new ScmiException(ErrorType.GENERAL_ERROR, "Git-scmi command thread was interrupted");
				}
			}
			if (null != changeSet) {
				changeSetIt.add(changeSet);
			}
		} catch (IOException e) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Exception raised when get history changesets.",e);
		} finally {
			ScmiUtil.safeClose(reader);
		}

	}
	
	/**
	 * Get Git commits from the given start revision.
	 *
	 * @param startRev start revision
	 * @param endRev end revision
	 * @return iterator for the git commits
	 */
	public Iterator<GitCommit> getGitCommitsIterator(String startRev, String endRev){
		File projectPath = _gitConf.getLocalRepos();
		String revString = "";
		// A blank start lists everything reachable from endRev. Otherwise startRev~..endRev also
		// includes startRev itself, because only its parent is excluded.
		if (null == startRev || startRev.trim().length() == 0) {
			revString = endRev;
		} else {
			revString = startRev + "~.." + endRev;
		}
		List<String> cmds = buildGitCommand("log", revString, "--name-status");
		BufferedReader reader = null;
		GitCommit commit;
		List<GitCommit> list = new ArrayList<GitCommit>();
		StringBuffer output = new StringBuffer();
		try {
			reader = createGitCommandStream(cmds, projectPath);
			String nextLine = null;
			commit = null;
			String revision = null;
			long lastModify = 0;
			List<ScmiFile> gitFiles=null;
			// Parses git's default date line: weekday, month, day, time, year and zone offset, in
			// English names.
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy Z", Locale.ENGLISH);
			String author = "";
			while (null != (nextLine = reader.readLine())) {
				handleReadLine(nextLine, output);
				// Each "commit <hash>" line starts a new GitCommit. The lines after it fill that
				// commit.
				Matcher commitMatcher = Pattern.compile("^commit\\s?([\\w]+)", Pattern.MULTILINE).matcher(nextLine);
				if (commitMatcher.find()) {
					commit = new GitCommit();
					gitFiles = new ArrayList<ScmiFile>();
					list.add(commit);
					revision = commitMatcher.group(1).trim();
					commit.setRevision(revision);
					commit.setGitFiles(gitFiles);
					commit.setComment("");
				}

				Matcher authorMatcher = Pattern.compile("^Author:\\s?([\\w\\s\\S]+)", Pattern.MULTILINE).matcher(nextLine);
				if (authorMatcher.find()) {
					String rawAuthor = authorMatcher.group(1).trim();
					author = trimEmailFromAuthor(rawAuthor);
					commit.setAuthor(author);
				}

				Matcher dateMatcher = Pattern.compile("^Date:\\s*([\\w\\s\\S]+)", Pattern.MULTILINE).matcher(nextLine);
				if (dateMatcher.find()) {
					lastModify = format.parse(dateMatcher.group(1).trim()).getTime();
					commit.setDate(new Date(lastModify));
				}
				// Indented lines are message lines. Each is appended trimmed and followed by a
				// space, so the comment ends in a space.
				Matcher commentMatcher = Pattern.compile("^\\s+([\\w\\s\\S]+)", Pattern.MULTILINE).matcher(nextLine);
				if (commentMatcher.find()) {
					commit.setComment((commit.getComment() == null ? "" : commit.getComment()) + commentMatcher.group(1).trim() + " ");
				}

				// Name-status lines start unindented with the letter, so indented message lines
				// never match here.
				Matcher modifyMatcher = Pattern.compile("^M\\s+([\\w\\s\\S]+)", Pattern.MULTILINE).matcher(nextLine);
				if (modifyMatcher.find()) {
					String path = modifyMatcher.group(1).trim();
					GitFile gitFile = createGitFile(EventType.UPDATED, path, revision, lastModify, false, author);
					gitFiles.add(gitFile);
				}

				Matcher addMatcher = Pattern.compile("^A\\s+([\\w\\s\\S]+)", Pattern.MULTILINE).matcher(nextLine);
				if (addMatcher.find()) {
					String path = addMatcher.group(1).trim();
					GitFile gitFile = createGitFile(EventType.ADDED, path, revision, lastModify, false, author);
					gitFiles.add(gitFile);
				}

				Matcher deleteMatcher = Pattern.compile("^D\\s+([\\w\\s\\S]+)", Pattern.MULTILINE).matcher(nextLine);
				if (deleteMatcher.find()) {
					String path = deleteMatcher.group(1).trim();
					GitFile gitFile = createGitFile(EventType.REMOVED, path, revision, lastModify, true, author);
					gitFiles.add(gitFile);
				}
				
				if(Thread.interrupted()) {
					ScmiUtil.safeClose(reader);
					throw new ScmiException(ErrorType.GENERAL_ERROR, "Git-scmi command thread was interrupted");
				}
			}
		} catch (IOException e) {
			String errorMessage = String.format("Exception raised when run the git-scmi command. the output is %s", output.toString());
			throw new ScmiException(ErrorType.GENERAL_ERROR, errorMessage, e);
		} catch (Exception e) {
			throw new ScmiException(ErrorType.GENERAL_ERROR, e.getMessage());
		} finally {
			ScmiUtil.safeClose(reader);
		}
		return list.iterator();
	
	}


	/**
	 * Check whether the local repository exists.
	 *
	 * @return true means exist, false means it does not exist.
	 */
	public boolean checkLocalWorkingCopyExists() {
		// Only checks that a .git entry exists; the repository itself is not inspected.
		File projectPath = new File(_gitConf.getLocalRepos(), ".git");
		return projectPath.exists();
	}

	/**
	 * Check whether the local repository is on the configured branch.
	 *
	 * @return the local working copy ready result
	 */
	public boolean checkLocalWorkingCopyReady() {
		File projectPath = _gitConf.getLocalRepos();
		List<String> cmds = buildGitCommand("branch");
		BufferedReader reader = null;
		boolean onTargetBranch = false;
		StringBuffer output = new StringBuffer();
		try {
			reader = createGitCommandStream(cmds, projectPath);
			String nextLine = null;
			while (null != (nextLine = reader.readLine())) {
				// found the git error message, throw exception
				handleReadLine(nextLine, output);
				// git marks the current branch with "*", and "* main" gives "main" after
				// substring(1).trim(). A blank branch setting accepts whatever branch is current.
				Matcher matcher = Pattern.compile("^\\*[\\w\\s]+", Pattern.MULTILINE).matcher(nextLine);
				if (matcher.find() && (StringUtils.isBlank(_gitConf.getBranchOrRevision()) || nextLine.substring(1).trim().equals(_gitConf.getBranchOrRevision()))) {
					onTargetBranch = true;
				}
				if(Thread.interrupted()) {
					ScmiUtil.safeClose(reader);
					throw new ScmiException(ErrorType.GENERAL_ERROR, "Git-scmi command thread was interrupted");
				}
			}
		} catch (IOException e) {
			String errorMessage = String.format("Exception raised when run the git-scmi command. the output is %s", output.toString());
			throw new ScmiException(ErrorType.GENERAL_ERROR, errorMessage, e);
		} catch (Exception e) {
			throw new ScmiException(ErrorType.GENERAL_ERROR, e.getMessage(), e);
		} finally {
			ScmiUtil.safeClose(reader);
		}
		return onTargetBranch;
	}

	/**
	 * Check whether the local working copy is clean.
	 *
	 * @return the local working copy status
	 */
	public boolean checkLocalWorkingCopyStatus() {
		File projectPath = _gitConf.getLocalRepos();
		boolean result = false;
		List<String> cmds = buildGitCommand("status");
		StringBuffer output = new StringBuffer();
		BufferedReader reader =null;
		try {
			reader = createGitCommandStream(cmds, projectPath);
			String nextLine = null;
			while (null != (nextLine = reader.readLine())) {
				// found the git error message, throw exception
				handleReadLine(nextLine, output);
				String str = "nothing to commit (working directory clean)";				
				// True only when a line not starting with "#" contains exactly this text.
				Matcher matcher = Pattern.compile("^[^#]", Pattern.MULTILINE).matcher(nextLine);
				if (matcher.find() && nextLine.contains(str)) {
					result = true;
				}
				if(Thread.interrupted()) {
					ScmiUtil.safeClose(reader);
					throw new ScmiException(ErrorType.GENERAL_ERROR, "Git-scmi command thread was interrupted");
				}
			}
		} catch (IOException e) {
			String errorMessage = String.format("Exception raised when run the git-scmi command. the output is %s", output.toString());
			throw new ScmiException(ErrorType.GENERAL_ERROR, errorMessage, e);
		} catch (Exception e) {
			throw new ScmiException(ErrorType.GENERAL_ERROR, e.getMessage(), e);
		} finally {
			ScmiUtil.safeClose(reader);
		}
		return result;	
	}

	/**
	 * Run git command.
	 *
	 * @param cmds git commands to run
	 * @param workingPath the working path to run the command
	 * @return buffered reader for the InputStream of git command
	 * @throws IOException
	 */
	public BufferedReader createGitCommandStream(List<String> cmds, File workingPath) throws IOException {
		LOGGER.info(String.format("Executing command: %s, working dir: %s", cmds, workingPath));
		// The process output is decoded as UTF-8, which matches the unquoted paths requested with
		// core.quotePath=false.
		ProcessInputStream responseStream = ProcessInputStream.createStream(cmds.toArray(new String[cmds.size()]), workingPath);
		InputStreamReader isr = new InputStreamReader(responseStream, "UTF-8");
		return new BufferedReader(isr);
	}

	/**
	 * Build git command.
	 *
	 * @param gitCommand arguments of git command
	 * @return built git command list
	 */
	protected List<String> buildGitCommand(String... gitCommand) {
		ArrayList<String> cmds = new ArrayList<String>();
		// The first element is the configured git executable; every argument stays a separate
		// element.
		cmds.add(_gitConf.getGitPath());
		for (String s : gitCommand) {
			cmds.add(s);
		}
		return cmds;
	}
	
	/**
	 * Trim email from author obtained from git
	 * 
	 * @param rawAuthorString the raw author string
	 * @return the user name part of author without email part
	 */
	private String trimEmailFromAuthor(String rawAuthorString) {
		String author = "";	
		// Exactly one "<" gives two tokens, and the text before it is kept. Any other count keeps
		// the whole string, trimmed.
		StringTokenizer sTokenizer = new StringTokenizer(rawAuthorString, "<");
		if (sTokenizer.countTokens() == 2) {
			author = sTokenizer.nextToken();
		} else {
			author = rawAuthorString;
		}
		return author.trim();
	}

	/**
	 * Handle read line from InputStream.
	 * 
	 * @param nextLine the new line
	 * @param output the output string buffer
	 */
	private void handleReadLine(String nextLine, StringBuffer output){
		LOGGER.debug(String.format("Command output the nextLine is: %s", nextLine));
		// The output is collected so that an IOException can report it.
		output.append(nextLine).append("\n");
		onReadLine(nextLine);
	}
	
	private void onReadLine(String nextLine) throws ScmiException{
		// Known git failure texts become a ScmiException, which ends the caller's read loop.
		LOGGER.debug("Clone command nextLine: " + nextLine);
		// found the git error, throw exception
		if (nextLine.contains("Permission denied (publickey,password)")) {
			throw new ScmiException(ErrorType.GENERAL_ERROR, nextLine);
		} else if (nextLine.contains("repository access denied")) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Please apply the keyfile. " + nextLine);
		} else if (nextLine.contains("fatal: Authentication failed")) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, "Authentication failed, please verify the authentication.");
		} else if (nextLine.contains("error: Failed to connect to")) {
			throw new ScmiException(ErrorType.INTERNAL_ERROR, nextLine);
		}
	}
	
	/**
	 * Show all the files in the local repository.
	 * @param dir the working copy path
	 * @param list all the files
	 */
	private void showAllFiles(File dir, List<String> list) {
		File[] fs = dir.listFiles();
		for (int i = 0; i < fs.length; i++) {
			File file = fs[i];
			if (file.exists() && !".git".equals(file.getName())) {
				String absPath = file.getAbsolutePath();
				String relPath = absPath.substring(_gitConf.getLocalRepos().getAbsolutePath().length() + 1);
				if (!file.isDirectory()) {
					list.add(relPath);
				} else {
					showAllFiles(file, list);
				}
			}
		}
	}

	/**
	 * Create a new GitFile object.
	 * @param eventType the file operation
	 * @param path the file path
	 * @param revision the file revision
	 * @param lastModify last modify time
	 * @param remove a boolean flag in order to identify the file will be deleted or not.
	 * @param author user name
	 * @return a new GitFile object
	 */
	private GitFile createGitFile(EventType eventType, String path, String revision, long lastModify, Boolean remove, String author) {
		GitFile gitFile = new GitFile(eventType, path, revision, lastModify, 0);
		// The custom fields and the download handler id are set only when the time is positive and
		// the author is not null.
		if (lastModify > 0 && null != author) {
			CustomDateField commitDateField = new CustomDateField();
			commitDateField.setName("lastChangedDate");
			commitDateField.setDate(new Date(lastModify));
			CustomTextField commitAuthorField = new CustomTextField();
			commitAuthorField.setName("lastChangedAuthor");
			commitAuthorField.setText(author);
			gitFile.setDownloadHandlerId("git_download");
			ArrayList<ICustomField> customFieldList = new ArrayList<ICustomField>();
			customFieldList.add(commitDateField);
			customFieldList.add(commitAuthorField);
			gitFile.setCustomFields(customFieldList);
		}
		return gitFile;
	}
	
	/**
	 * Not supported; does nothing.
	 */
	public void doCheckout() {

	}

	/**
	 * Append a format string to buffer
	 * @param buffer the string buffer
	 */
	private static void appendFormat(StringBuffer buffer) {
		// %H is the full hash, %an the author name and %at the author time in Unix seconds.
		// Callers multiply that value by 1000 to get milliseconds.
		buffer.append("%H");
		buffer.append("#####");

		buffer.append("%an");
		buffer.append("#####");

		buffer.append("%at");
	}
}
