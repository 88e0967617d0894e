/*
 * Holds the settings for one SVN connection: the repository URL, username and password, the SVNKit
 * options, the working copy folder, a temp folder and two flags. The URL, credentials and working
 * copy can be replaced after construction, while the options, temp folder and flags keep their
 * constructor values.
 */
package net.ralrolin.scmi.svn;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.ISVNOptions;

/**
 * SVN configuration object.
 * 
 */
public class SvnConfiguration {

    private SVNURL _svnUrl;
    private String _username;
    private String _password;
    private ISVNOptions _options;
    private File _workingCopy;
    private File _tempDir;
    private boolean _deleteWorkingCopy;
    private boolean _hasFileMetaData;

    /**
     * The working copy is stored through setWorkingCopy; no argument is checked, so nulls are
     * stored as given.
     */
    public SvnConfiguration(SVNURL svnUrl, String username, String password, ISVNOptions options, File workingCopy, File tempDir, boolean deleteWorkingCopy, boolean hasFileMetaData) {
        _svnUrl = svnUrl;
        _username = username;
        _password = password;
        _options = options;
        _tempDir = tempDir;
        setWorkingCopy(workingCopy);
        _deleteWorkingCopy = deleteWorkingCopy;
        _hasFileMetaData = hasFileMetaData;
    }

    public String getPassword() {
        return _password;
    }

    /**
     * Set the password
     */
    public void setPassword(String password) {
        _password = password;
    }

    public SVNURL getSvnUrl() {
        return _svnUrl;
    }

    public void setSvnUrl(SVNURL url) {
        _svnUrl = url;
    }

    public String getUsername() {
        return _username;
    }

    /**
     * Set the username
     */
    public void setUsername(String username) {
        _username = username;
    }

    public ISVNOptions getOptions() {
        return _options;
    }

    public void setWorkingCopy(File workingCopy) {
        _workingCopy = workingCopy;
    }

    public File getWorkingCopy() {
        return _workingCopy;
    }

    public File getTempDir() {
        return _tempDir;
    }

    public boolean isDeleteWorkingCopy() {
        return _deleteWorkingCopy;
    }

    public boolean hasFileMetaData() {
        return _hasFileMetaData;
    }

}
