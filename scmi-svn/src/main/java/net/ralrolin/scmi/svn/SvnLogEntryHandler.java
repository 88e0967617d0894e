/*
 * Collects the changed paths of Subversion log entries into a sorted map, then rewrites that map.
 * Directories that were copied, replaced or changed more than once are reported as a removal of
 * the topmost affected directory, with the files currently listed under it added afresh. Finally
 * it downloads the HEAD content of each kept file into the working copy. handleLogEntry runs once
 * per log entry and fills _map and the directory counts. firstFilterCountMap must run next,
 * because it snapshots _map into _mapBackup, which the filters, svnListDir and doCatFiles all
 * read. getScmiFilesIterator comes last; _map and _mapBackup share the same SvnFile objects, so an
 * action set through one is seen through the other.
 */
package net.ralrolin.scmi.svn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.EventType;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SvnLogEntryHandler implements ISVNLogEntryHandler
{
	/**
	 * Changed entries keyed by relative path, a comma, then the node kind's string form. Being a
	 * TreeMap, it iterates in sorted key order, and a later change to the same path and kind
	 * replaces the earlier one.
	 */
	private Map<String, SvnFile> _map;
	private ISvnClient _svnClient;
	private SvnConfiguration _svnConfig;
	private SVNRepository _repository;
	private SVNInfo _svnInfo;
	/**
	 * Per directory path, the weights added by saveMap, summed across every log entry handled.
	 */
	private Map<String, Integer> _dirCountMap;
	private Map<String, SvnFile> _dirGreaterEqual2Map;
	private Map<String, SvnFile> _dirLessThan2Map;
	/**
	 * Topmost directories found by secondFilterCountMap; slots past the last one found stay null.
	 */
	private String[] _dirGreaterEqual2;
	/**
	 * Topmost removed directories found by filterMap, null-padded the same way.
	 */
	private String[] _dirLessThan2;
	/**
	 * Snapshot of _map taken by firstFilterCountMap before any entry is removed from _map.
	 */
	private Map<String, SvnFile> _mapBackup;

	/**
	 * Leaves every field null; of the public methods only setMap checks for that.
	 */
	public SvnLogEntryHandler()
	{

	}

	public SvnLogEntryHandler(ISvnClient svnClient, SvnConfiguration svnConfig,
			SVNInfo svnInfo) throws SVNException
	{
		_map = new TreeMap<String, SvnFile>();
		_dirCountMap = new TreeMap<String, Integer>();
		_dirGreaterEqual2Map = new TreeMap<String, SvnFile>();
		_dirLessThan2Map = new TreeMap<String, SvnFile>();
		_mapBackup = new TreeMap<String, SvnFile>();
		_svnClient = svnClient;
		_svnConfig = svnConfig;
		_svnInfo = svnInfo;
		// Opened once on the configured URL and used by handleLogEntry to look up node kinds for
		// paths relative to that URL.
		_repository = _svnClient.createSvnRepository(_svnConfig.getSvnUrl());
	}

	@Override
	public void handleLogEntry(SVNLogEntry logEntry) throws SVNException
	{
		// Get the working folder for the SVN connection
		String workingCopyOffSet = _svnInfo.getURL().toDecodedString()
				.substring(_svnInfo.getRepositoryRootURL().toDecodedString().length());

		if (workingCopyOffSet.length() > 0 && _svnInfo.getKind() == SVNNodeKind.DIR
				&& !workingCopyOffSet.endsWith("/"))
			workingCopyOffSet += "/";

		// With offset "/trunk/", length is 6, so "/trunk/a/b.txt" becomes "/a/b.txt". For a file
		// working copy, length stays 0 and matching paths are kept whole.
		int length = 0;

		// keep the leading slash of the relative path
		if (workingCopyOffSet.length() > 0 && _svnInfo.getKind() == SVNNodeKind.DIR)
			length = workingCopyOffSet.length() - 1;

		Map logEntryMap = logEntry.getChangedPaths();
		for (Object keyObj : logEntryMap.keySet())
		{
			// The changed-paths map is raw, so keys that are not strings are skipped.
			if (keyObj instanceof String)
			{
				String key = (String) keyObj;
				SVNLogEntryPath logEntryPath = (SVNLogEntryPath) logEntryMap.get(key);

				// eliminate entries in other WC paths
				String relativePath = null;
				if (workingCopyOffSet.length() > 0)
				{
					if (logEntryPath.getPath().startsWith(workingCopyOffSet))
					{
						relativePath = logEntryPath.getPath().substring(length);
						if (relativePath.length() < 1)
							continue;
					}
					else
					{
						continue;
					}
				}
				else
				{
					relativePath = logEntryPath.getPath();
				}

				SvnFile svnFile = new SvnFile();
				svnFile.setAction(SvnUtil.getFileAction(logEntryPath));
				svnFile.setPath(relativePath);
				if (_svnConfig.hasFileMetaData())
				{
					svnFile.setCustomFields(SvnUtil.getFileMetaData(logEntry.getDate(), logEntry
							.getAuthor()));
				}
				long revision = logEntry.getRevision();
				svnFile.setRevision(Long.toString(revision));
				SVNNodeKind nodeKind = logEntryPath.getKind();
				// checkPath needs the path without its leading slash. A removed path no longer
				// exists at its removal revision, so it is looked up one revision earlier, where
				// it still did.
				if (logEntryPath.getKind() == SVNNodeKind.UNKNOWN)
				{
					nodeKind = _repository.checkPath(relativePath.substring(1), revision);

					if (nodeKind == SVNNodeKind.NONE && svnFile.getAction() == EventType.REMOVED)
						nodeKind = _repository.checkPath(relativePath.substring(1), revision - 1);
				}

				svnFile.setNodeKind(nodeKind);
				// The same path seen as two different kinds yields two separate entries.
				_map.put(relativePath + "," + nodeKind, svnFile);
				
				
				// A copy or replace weighs 2 and reaches the threshold tested by
				// firstFilterCountMap on its own. Two plain changes to the same directory across
				// entries reach it too: 1 + 1 = 2.
				if (nodeKind == SVNNodeKind.DIR) {
					if(logEntryPath.getType() == SVNLogEntryPath.TYPE_REPLACED || logEntryPath.getCopyPath() != null){
						saveMap(relativePath, 2);
					}else{
						saveMap(relativePath, 1);
					}
				}
			}
		}
	}

	
	/**
	 * Adds num to the directory's running count, or starts it at num. For example, saveMap("/a",
	 * 1) twice leaves 2.
	 */
	public void saveMap(String relativePath, int num){
		Object count = _dirCountMap.get(relativePath);
		if(null != count){
			_dirCountMap.put(relativePath, Integer.parseInt(count.toString()) + num);
		}else{
			_dirCountMap.put(relativePath, num);
		}
	}
	
	public void firstFilterCountMap(){
		// The snapshot is needed because entries are removed from _map below, while later steps
		// still look them up by key.
		Iterator<String> copyIterator = _map.keySet().iterator();
		while(copyIterator.hasNext()){
			String key = copyIterator.next();
			_mapBackup.put(key, _map.get(key));
		}
		if(0 < _dirCountMap.size()){
			Map<String, Integer> countEqual1 = new TreeMap<String, Integer>();//backup
			Iterator<String> firstFilter = _dirCountMap.keySet().iterator();
			while(firstFilter.hasNext()){
				String relativePath = firstFilter.next();
				int count = _dirCountMap.get(relativePath);
				// Directories under the threshold move to countEqual1, leaving only those counted
				// 2 or more.
				if(count < 2){
					countEqual1.put(relativePath, count);
					//remove count < 2
					firstFilter.remove();
				}
			}
			
			// exists greater 1
			if(0 < _dirCountMap.size()){
				// Each directory under the threshold loses its entry in _map. Those whose action
				// is ADDED are also dropped from countEqual1, so only removed or modified ones are
				// considered further.
				Iterator<String> iterator = countEqual1.keySet().iterator();
				while(iterator.hasNext()){
					String relativePath = iterator.next();
					SvnFile svnFile = _map.get(relativePath + "," + SVNNodeKind.DIR);
					if(svnFile.getAction() == EventType.ADDED){
						iterator.remove();
					}
					
					_map.remove(relativePath + "," + SVNNodeKind.DIR);
				}
				//remove greater 
				Iterator<String> iteratorDirCountMap = _dirCountMap.keySet().iterator();
				while(iteratorDirCountMap.hasNext()){
					String relativePath = iteratorDirCountMap.next();
					_map.remove(relativePath + "," + SVNNodeKind.DIR);
				}
				
				// The non-added low-count directories join the high-count ones, so the topmost
				// reduction covers both.
				_dirCountMap.putAll(countEqual1);
				
				// Order matters: secondFilterCountMap puts the topmost directories back as
				// REMOVED, then svnListDir lists each directory entry in _map and re-adds its
				// files.
				secondFilterCountMap();
				
				
				svnListDir();
			}else{
				// Same pruning as above. With no directory reaching 2, only removed directories
				// are reduced, and nothing is listed from the repository.
				Iterator<String> iterator = countEqual1.keySet().iterator();
				while(iterator.hasNext()){
					String relativePath = iterator.next();
					SvnFile svnFile = _map.get(relativePath + "," + SVNNodeKind.DIR);
					if(svnFile.getAction() == EventType.ADDED){
						iterator.remove();
					}
					
					_map.remove(relativePath + "," + SVNNodeKind.DIR);
				}
				
				if(0 < countEqual1.size()){
					filterMap(countEqual1);
				}
			}
		}
	}

	
	/**
	 * Reduces the removed directories to the topmost ones. Each is put back into _map as REMOVED,
	 * and the file entries beneath it are dropped, since removing the directory covers them.
	 */
	public void filterMap(Map<String, Integer> countEqual1){
		_dirLessThan2 = new String[countEqual1.size()];
		Iterator<String> iterator = countEqual1.keySet().iterator();
		// keep only the topmost removed directories
		while(iterator.hasNext()){
			String relativePath = iterator.next();
			// The action is read from the snapshot because the directory's entry was already taken
			// out of _map.
			if(EventType.REMOVED ==_mapBackup.get(relativePath + "," + SVNNodeKind.DIR).getAction()){
				boolean flag = true;
				// Walking the filled slots: a path under a kept directory is skipped, and a kept
				// path under the new one is replaced by it. Otherwise the path takes the first
				// empty slot. With "/a" then "/a/b", only "/a" remains.
				for (int i = 0; i < _dirLessThan2.length; i++) {
					if(null != _dirLessThan2[i]){
						String dirLessThan2Path = _dirLessThan2[i];
						if((relativePath + "/").startsWith(dirLessThan2Path + "/")){
							flag = false;
							break;
						}else{
							if((dirLessThan2Path + "/").startsWith(relativePath + "/")){
								_dirLessThan2[i] = relativePath;
								flag = false;
							}
						}
					}else{
						if(flag)
							_dirLessThan2[i] = relativePath;
						break;
					}
				}
			}else{
				iterator.remove();
			}
		}
		
		
		for (int i = 0; i < _dirLessThan2.length; i++) {
			if(null != _dirLessThan2[i]){
				SvnFile svnFile = _mapBackup.get(_dirLessThan2[i] + "," + SVNNodeKind.DIR);
				svnFile.setAction(EventType.REMOVED);
				_dirLessThan2Map.put(_dirLessThan2[i] + "," + SVNNodeKind.DIR, svnFile);
				
				String deletePath = _dirLessThan2[i];
				Iterator<String> deleteIterator = _map.keySet().iterator();
				while(deleteIterator.hasNext()){
					String oldKey = deleteIterator.next();
					if (-1 != oldKey.indexOf(",")) {
						// Splits at the last comma only, so a path that itself contains commas
						// stays whole in paths[0].
						String[] paths = oldKey.split(",(?=[^,]*$)");
						if (SVNNodeKind.FILE == SVNNodeKind.parseKind(paths[1])) {
							// The trailing "/" keeps "/a" from matching "/ab.txt".
							if (paths[0].startsWith(deletePath + "/")) {

								deleteIterator.remove();
							}
						}
					}
				}
			}
		}
		
		_map.putAll(_dirLessThan2Map);
		
	}
	
	
	/**
	 * Same topmost reduction as filterMap, but applied to every directory in _dirCountMap,
	 * whatever its action.
	 */
	public void secondFilterCountMap(){
		_dirGreaterEqual2 = new String[_dirCountMap.size()]; 
		Iterator<String> secondFilter = _dirCountMap.keySet().iterator();
		// keep only the topmost directories
		while(secondFilter.hasNext()){
			String relativePath = secondFilter.next();
			boolean flag = true;
			for (int i = 0; i < _dirGreaterEqual2.length; i++) {
				
				if(null != _dirGreaterEqual2[i]){
					String dirGreaterEqual2Path = _dirGreaterEqual2[i];
					if((relativePath + "/").startsWith(dirGreaterEqual2Path + "/")){
						flag = false;
						break;
					}else{
						if((dirGreaterEqual2Path + "/").startsWith(relativePath + "/")){
							_dirGreaterEqual2[i] = relativePath;
							flag = false;
						}
					}
				}else{
					if(flag)
						_dirGreaterEqual2[i] = relativePath;
					break;
				}
			}
		}
		
		for (int i = 0; i < _dirGreaterEqual2.length; i++) {
			if(null != _dirGreaterEqual2[i]){
				SvnFile svnFile = _mapBackup.get(_dirGreaterEqual2[i] + "," + SVNNodeKind.DIR);
				// Every topmost directory is reported as REMOVED; the object is shared with
				// _mapBackup, so the snapshot sees the change too.
				svnFile.setAction(EventType.REMOVED);
				_dirGreaterEqual2Map.put(_dirGreaterEqual2[i] + "," + SVNNodeKind.DIR, svnFile);
			}
		}
		
		
		for (int i = 0; i < _dirGreaterEqual2.length; i++) {
			if(null != _dirGreaterEqual2[i]){
				String deletePath = _dirGreaterEqual2[i];
				Iterator<String> iterator = _map.keySet().iterator();
				while(iterator.hasNext()){
					String oldKey = iterator.next();
					if (-1 != oldKey.indexOf(",")) {
						String[] paths = oldKey.split(",(?=[^,]*$)");
						if (SVNNodeKind.FILE == SVNNodeKind.parseKind(paths[1])) {
							if (paths[0].startsWith(deletePath + "/")) {

								iterator.remove();
							}
						}
					}
				}
			}
		}
		
		_map.putAll(_dirGreaterEqual2Map);
		
	}
	
	/**
	 * Builds a new map from the DIR and FILE entries of _map. For each directory it lists the
	 * repository and adds every FILE found as ADDED, so a consumer can remove the directory and
	 * recreate its current files. Entries of any other kind are dropped.
	 */
	public void svnListDir() {
		
		
		String location = _svnConfig.getSvnUrl().toDecodedString();

		// Paths start with "/", so a trailing slash on the URL would double it.
		if (location.endsWith("/")) {
			location = location.substring(0, location.length() - 1);
		}
		
		Map<String, SvnFile> newMap = new TreeMap<String, SvnFile>();
		Iterator<String> dirIterator = _map.keySet().iterator();
		while(dirIterator.hasNext()){
			String key = dirIterator.next();
			
			SvnFile svnFile = _map.get(key);
			if (svnFile.getNodeKind() == SVNNodeKind.DIR){
				newMap.put(key, svnFile);
				
				// The path is everything before the last comma of the key.
				String path = key.substring(0, key.lastIndexOf(","));
				if(path.equals(".")){
					path="";
				}
				
				String dirUrl = location + path;
				
				SVNURL svnUrl = SvnUtil.createSvnUrl(dirUrl);

				SVNListHandler dirEntryHandler = SvnUtil.getDirEntryHandler(svnUrl,
						_svnClient);
				List<SVNDirEntry> dirs = dirEntryHandler.getDirs();

				if(0<dirs.size()){
					for (SVNDirEntry svnDirEntry : dirs) {
						if (svnDirEntry.getKind() == SVNNodeKind.FILE) {
							
							String newKey = path + "/" + svnDirEntry.getRelativePath();
							// Reusing the snapshot object keeps its log revision and metadata, and
							// doCatFiles then skips the info lookup for it. A fresh SvnFile
							// carries only path, kind and action.
							Object backupFile = _mapBackup.get(newKey + "," + SVNNodeKind.FILE);
							if(null != backupFile){
								SvnFile svnFileExisted = (SvnFile)backupFile;
								svnFileExisted.setAction(EventType.ADDED);
								newMap.put(newKey + "," + SVNNodeKind.FILE, svnFileExisted);
							}else{
								SvnFile newSvnFile = new SvnFile();
								newSvnFile.setPath(newKey);
								newSvnFile.setNodeKind(SVNNodeKind.FILE);
								newSvnFile.setAction(EventType.ADDED);
								newMap.put(newKey + "," + SVNNodeKind.FILE, newSvnFile);
							}
						}
					}
							
				}
				
				
			} else if (svnFile.getNodeKind() == SVNNodeKind.FILE){
				newMap.put(key, svnFile);
			}
		}
		_map.clear();
		
		_map = newMap;
	}
	
	

	/**
	 * Clears the previous map before replacing it, so other holders of that map see it empty.
	 */
	public void setMap(Map<String, SvnFile> map)
	{
		if (null != _map)
			_map.clear();
		_map = map;
	}

	/**
	 * Iterates the given map's entries in key order and returns every value. hasNext must be
	 * called exactly once before each next, because a second hasNext skips an entry.
	 */
	class FilterIgnoreFile implements Iterator<SvnFile>
	{
		private String _lastFolders;
		private Iterator<Map.Entry<String, SvnFile>> _innerIte;
		private Map.Entry<String, SvnFile> _cur;

		public FilterIgnoreFile(Map<String, SvnFile> map)
		{
			_innerIte = map.entrySet().iterator();
		}

		// advances to the next entry, which next() then returns
		@Override
		public boolean hasNext()
		{
			if (_innerIte.hasNext())
			{
				_cur = _innerIte.next();
				return true;
			}
			return false;
		}

		private boolean wasIgnored(SvnFile svnFile)
		{
			String path = svnFile.getPath() + File.separator;

			boolean dirRemoved = svnFile.getAction() == EventType.REMOVED
					&& svnFile.getNodeKind() == SVNNodeKind.DIR;
			if (dirRemoved || (dirRemoved && _lastFolders != null)
					&& !path.startsWith(_lastFolders))
				_lastFolders = path;

			if ((svnFile.getNodeKind() == SVNNodeKind.FILE && _lastFolders != null && path
					.startsWith(_lastFolders))
					|| (svnFile.getNodeKind() == SVNNodeKind.DIR && svnFile.getAction() == EventType.ADDED))
			{
				return true;
			}

			return false;
		}

		@Override
		public SvnFile next()
		{
			// Before the first hasNext, _cur is null and this throws NullPointerException.
			return _cur.getValue();
		}

		@Override
		public void remove()
		{

		}
	}

	/**
	 * Writes the HEAD content of each entry that is neither REMOVED nor a directory into the
	 * working copy. Any failure is wrapped in ScmiException with INTERNAL_ERROR and stops the
	 * loop, leaving files already written in place.
	 */
	private void doCatFiles() throws ScmiException
	{
		Iterator<SvnFile> changedFiles = new FilterIgnoreFile(_map);

		while (changedFiles.hasNext())
		{
			SvnFile svnFile = changedFiles.next();
			String path = svnFile.getPath();
			
			if (svnFile.getAction() != EventType.REMOVED
					&& svnFile.getNodeKind() != SVNNodeKind.DIR)
			{
				File workingCopy = _svnConfig.getWorkingCopy();
				// The path keeps its leading slash, and File resolves it beneath the working copy
				// directory.
				File updateFile = new File(workingCopy, path);
				
				try
				{
					if(!updateFile.getParentFile().exists()){
						updateFile.getParentFile().mkdirs();
					}
					
					// An existing file is left as is and then overwritten by doCat.
					updateFile.createNewFile();
				}
				catch (IOException ioException)
				{
					throw new ScmiException(ErrorType.INTERNAL_ERROR,
							"Couldn't create new file to prepare for getting the content from remote svn repository: "
									+ path, ioException);
				}

				String location = _svnConfig.getSvnUrl().toDecodedString();
				if (location.endsWith("/"))
				{
					location = location.substring(0, location.length() - 1);
				}
				String fileUrl = location + path;
				try
				{
					// HEAD serves as both peg and operative revision, so the content is the
					// latest, not that of the logged revision.
					_svnClient.doCat(SVNURL.parseURIDecoded(fileUrl), SVNRevision.HEAD,
							SVNRevision.HEAD, updateFile);
					// A file missing from the snapshot was added by svnListDir and has no revision
					// or metadata yet, so both come from svn info on its URL.
					Object existingFile = _mapBackup.get(path + "," + SVNNodeKind.FILE);
					if(null ==existingFile){
						SVNInfo svnInfo = SvnUtil.getSvnInfo(SvnUtil.createSvnUrl(fileUrl),
								_svnClient);
						SvnFile svnFile2 = _map.get(path + "," + SVNNodeKind.FILE);
						svnFile2.setCustomFields(SvnUtil.getFileMetaData(
										svnInfo.getCommittedDate(), svnInfo.getAuthor()));
						svnFile2.setRevision(svnInfo.getRevision().getNumber() + "");
					}
				}
				catch (FileNotFoundException fileNotFoundException)
				{
					throw new ScmiException(ErrorType.INTERNAL_ERROR, "The physical file: "
							+ updateFile.getPath() + " doesn't exist for preparing to do cat.",
							fileNotFoundException);
				}
				catch (SVNException svnException)
				{
					throw new ScmiException(ErrorType.INTERNAL_ERROR,
							"Couldn't get the updated file content from remote svn repository for url: "
									+ fileUrl, svnException);
				}
			}
		}
	}

	/**
	 * Downloads happen before the iterator is built, so the files are already on disk when the
	 * caller walks the entries.
	 */
	public IDisposableIterator<ScmiFile> getScmiFilesIterator() throws SVNException
	{
		doCatFiles();
		return new LogEntryIterator(new FilterIgnoreFile(_map));
	}

	/**
	 * Hands out each SvnFile as a ScmiFile and passes through the hasNext rule of
	 * FilterIgnoreFile.
	 */
	private class LogEntryIterator implements IDisposableIterator<ScmiFile>
	{
		private Iterator<SvnFile> _scmiFilesIterator;

		public LogEntryIterator(Iterator<SvnFile> changedFilesIterator)
		{
			_scmiFilesIterator = changedFilesIterator;
		}

		@Override
		public void dispose()
		{
			// After dispose, hasNext and next throw NullPointerException.
			_scmiFilesIterator = null;
		}

		@Override
		public boolean hasNext() throws ScmiException
		{
			return _scmiFilesIterator.hasNext();
		}

		@Override
		public ScmiFile next() throws ScmiException
		{
			return _scmiFilesIterator.next();
		}
	}
}
