package net.ralrolin.scmi.svn;

import java.io.File;

import net.ralrolin.scmi.IProjectHandler;

/**
 * An IProjectHandler with some extra goodies needed by SVN.
 * @see IProjectHandler
 *
 */
public interface ISvnProjectHandler extends IProjectHandler {
	SvnApplication getSvnApplication();

	File getWorkingCopyDirectory();

	void registerFileUriMapper(FileUriMapper mapper);

	/**
	 * FileSizeRecorder records the length of the returned file as the size for that path and
	 * revision.
	 */
	File createFile(String path, String revision);

	SvnConfiguration getSvnConfig();

}
