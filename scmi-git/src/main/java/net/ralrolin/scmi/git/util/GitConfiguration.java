package net.ralrolin.scmi.git.util;

import java.io.File;

import net.ralrolin.scmi.git.entity.GitCredentials;

import org.apache.commons.lang.StringUtils;

/**
 * Simple class for storing git repository configuration data.
 */
public class GitConfiguration {

    /** Absolute URL to remote repository */
    private String remoteReposPath;

    /** A local file system object representing the local repository. */
    private File localRepos;

    /** the branch on the remote repository or specific revision indicator to retrieve */
    private String branchOrRevision;

    /** the absolute path to the git executable */
    private String gitPath;

    /** Git authentication credentials */
    private GitCredentials gitCredentials;
    
    /** whether file metadata is included */
    private boolean hasFileMeta;

    /**
     * Constructor.
     */
    public GitConfiguration(String remoteReposPath, File localRepos, String branchOrRevision, String gitPath, boolean hasFileMeta) {
        // Credentials are not set here. They stay null until setGitCredentials is called, so the
        // remote path is returned as given until then.
        this.remoteReposPath = remoteReposPath;
        this.localRepos = localRepos;
        this.branchOrRevision = branchOrRevision;
        this.gitPath = gitPath;
        this.hasFileMeta = hasFileMeta;
    }

    /**
     * Get the remoteReposPath, with the credentials embedded for http(s) URLs.
     * 
     * @return returns the remoteReposPath
     */
    public String getRemoteReposPath() {
        // Only URLs starting with "http" (which also matches "https") after trimming get
        // credentials, and only when a user name or password is non-blank.
        if ((null != gitCredentials) && (remoteReposPath.trim().startsWith("http"))
            && (StringUtils.isNotBlank(gitCredentials.getUserName()) || StringUtils.isNotBlank(gitCredentials.getPassword()))) {
            String[] parts = remoteReposPath.split("://");
            // The URL needs exactly one "://" with text after it. Any other shape falls through
            // and is returned unchanged.
            if (parts.length == 2) {
                // Escape '@' and ':' so they don't break the user info part of the URL
                String userName = gitCredentials.getUserName().replaceAll("@", "%40");
                userName = userName.replaceAll(":", "%3A");
                String password = gitCredentials.getPassword().replaceAll("@", "%40");
                password = password.replaceAll(":", "%3A");
                StringBuffer buffer = new StringBuffer("://");
                buffer.append(userName);
                buffer.append(":");
                buffer.append(password);
                buffer.append("@");
                buffer.append(parts[1]);

                return parts[0] + buffer.toString();
            }
        }

        return this.remoteReposPath;
    }

    /**
     * Set the remoteReposPath.
     * 
     * @param remoteReposPath
     *            the remoteReposPath to set
     */
    public void setRemoteReposPath(String remoteReposPath) {
        // Stores the path as given. Credentials are only embedded when it is read, never stored
        // here.
        this.remoteReposPath = remoteReposPath;
    }

    /**
     * Get the localRepos.
     * 
     * @return returns the localRepos
     */
    public File getLocalRepos() {
        return localRepos;
    }

    /**
     * Set the localRepos.
     * 
     * @param localRepos
     *            the localRepos to set
     */
    public void setLocalRepos(File localRepos) {
        this.localRepos = localRepos;
    }

    public String getBranchOrRevision() {
        return branchOrRevision;
    }

    public void setBranchOrRevision(String branch) {
        this.branchOrRevision = branch;
    }

    public String getGitPath() {
        return gitPath;
    }

    public void setGitPath(String gitPath) {
        this.gitPath = gitPath;
    }

    /**
     * @return the gitCredentials
     */
    public GitCredentials getGitCredentials() {
        return gitCredentials;
    }

    /**
     * @param gitCredentials the gitCredentials to set
     */
    public void setGitCredentials(GitCredentials gitCredentials) {
        // From now on, getRemoteReposPath returns a URL with these credentials embedded.
        this.gitCredentials = gitCredentials;
    }

    /**
     * @return the hasFileMeta
     */
    public boolean isHasFileMeta() {
        // There is no setter, so this stays as the constructor set it.
        return hasFileMeta;
    }
    
}
