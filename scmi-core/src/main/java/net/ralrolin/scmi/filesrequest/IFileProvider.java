/*
 * Source of files for a files request: lists subdirectory names and ScmiFile records under a
 * relative parent path, opens a file's content for a given revision, and is disposable.
 */
package net.ralrolin.scmi.filesrequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.ralrolin.scmi.IDisposable;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;

public interface IFileProvider
    extends IDisposable
{
    List<String> listDirectories(File parent) throws ScmiException;

    List<ScmiFile> listFiles(File parent) throws ScmiException;

    InputStream getInputStream(String file, String revision) throws IOException;
}
