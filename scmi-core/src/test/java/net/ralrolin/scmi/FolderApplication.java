/*
 * The project handler serves a folder's files and a per-file history, and the download handler
 * opens files from that same folder by name. The project location is turned into a folder each
 * time it is needed. The files handler creates its FilesystemState in createFileIterator and keeps
 * it in a field used by saveCheckpoint and dispose, so createFileIterator must run before either.
 */
package net.ralrolin.scmi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ralrolin.resourcedefs.customfield.CustomTextField;
import net.ralrolin.scmi.downloadrequest.AbstractFilenameRevisionDownloadHandler;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.filesrequest.AbstractFilesRequestHandler;
import net.ralrolin.scmi.filesrequest.ComputeChangesIterator;
import net.ralrolin.scmi.filesrequest.EnvironmentFileFilter;
import net.ralrolin.scmi.filesrequest.FileIterator;
import net.ralrolin.scmi.filesrequest.FilesystemFileProvider;
import net.ralrolin.scmi.filesrequest.FilesystemState;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.historyrequest.AbstractHistoryRequestHandler;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.historyrequest.ScmiArrayChangeSet;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

/**
 * Test double of a connector, built only from the core's own pieces: the files of a folder
 * (FileIterator, FilesystemFileProvider, EnvironmentFileFilter), each with its text as the custom field
 * "text", through ComputeChangesIterator and FilesystemState; the history is one change set per file,
 * with the file's text as its comment.
 */
public class FolderApplication extends DefaultScmiApplication {

	public IProjectHandler createProjectHandler() {
		return new FolderProjectHandler();
	}

	public Class<? extends IDownloadHandler> getDefaultDownloadHandler() {
		return FolderDownloadHandler.class;
	}

	/**
	 * Reads the whole file as UTF-8; an IOException is rethrown unchecked so the helper works
	 * inside iterator methods that declare no checked exceptions.
	 */
	static String text(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class FolderProjectHandler extends AbstractProjectHandler {

		File folder() {
			return new File(getProject().getLocation());
		}

		protected IFilesRequestHandler createFilesRequestHandler() {
			return new AbstractFilesRequestHandler() {
				private FilesystemState _state;

				public IDisposableIterator<? extends ScmiFile> createFileIterator() {
					final FileIterator files = new FileIterator(new EnvironmentFileFilter(getProjectConfiguration()),
							new FilesystemFileProvider(getProjectConfiguration(), folder()));
					// Each call builds a fresh FilesystemState from the project state directory
					// and stores it in the field, replacing any earlier one.
					ComputeChangesIterator changes = new ComputeChangesIterator(FolderProjectHandler.this,
							_state = new FilesystemState(getProjectStateDirectory()));
					// Attaches each file's text before the change computation sees it, so every
					// file passed on already carries its content.
					changes.setSourceIterator(new AbstractInterruptibleIterator<ScmiFile>() {
						protected boolean hasNextImpl() {
							return files.hasNext();
						}

						public ScmiFile next() {
							ScmiFile file = files.next();
							file.addCustomField(new CustomTextField("text", text(new File(folder(), file.getPath()))));
							return file;
						}
					});
					return changes;
				}

				public String getCheckpoint() {
					// The checkpoint follows the folder's modification time; for a missing folder
					// lastModified returns 0, giving cp-0.
					return "cp-" + folder().lastModified();
				}

				public void saveCheckpoint() {
					_state.saveCheckpoint();
				}

				public void dispose() {
					ScmiUtil.safeClose(_state);
				}
			};
		}

		protected IHistoryRequestHandler createHistoryRequestHandler() {
			return new AbstractHistoryRequestHandler() {
				public boolean isComplete() {
					return true;
				}

				public IDisposableIterator<IScmiChangeSet> createChangeSetIterator() {
					List<IScmiChangeSet> changeSets = new ArrayList<IScmiChangeSet>();
					// Only regular files directly in the folder count; each becomes its own change
					// set dated by its modification time, with its name as the third argument and
					// its text as the comment.
					for (File file : folder().listFiles(File::isFile)) {
						ScmiArrayChangeSet changeSet = new ScmiArrayChangeSet("J\u00fcrgen", new Date(file.lastModified()), file.getName(), text(file));
						ScmiFile scmiFile = new ScmiFile(EventType.UPDATED, file.getName(), "1");
						scmiFile.addCustomField(new CustomTextField("text", text(file)));
						changeSet.addFile(scmiFile);
						changeSets.add(changeSet);
					}
					return new DisposableArrayIterator<IScmiChangeSet>(changeSets);
				}

				public String getCheckpoint() {
					// A constant checkpoint, independent of the folder's contents.
					return "h<1>";
				}
			};
		}
	}

	public static class FolderDownloadHandler extends AbstractFilenameRevisionDownloadHandler {

		protected InputStream createFileInputStream(String filename, String revision) throws IOException {
			// The cast holds because createProjectHandler always returns a FolderProjectHandler;
			// the file is looked up in the folder by name, and the revision is not used.
			return new FileInputStream(new File(((FolderProjectHandler) getProjectHandler()).folder(), filename));
		}
	}
}
