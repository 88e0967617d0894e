/*
 * Serves SVN file downloads by opening a FileInputStream on the local file that the SVN project
 * handler creates for a filename and revision; the handler getter narrows the type with a cast.
 */
package net.ralrolin.scmi.svn;

import java.io.FileInputStream;
import java.io.InputStream;

import net.ralrolin.scmi.downloadrequest.AbstractFilenameRevisionDownloadHandler;

public class SvnDownloadHandler extends AbstractFilenameRevisionDownloadHandler {

    @Override
    protected InputStream createFileInputStream(String filename, String revision) throws Exception {
        return new FileInputStream(getProjectHandler().createFile(filename, revision));
    }

    @Override
    public SvnProjectHandler getProjectHandler() {
        return (SvnProjectHandler) super.getProjectHandler();
    }

}
