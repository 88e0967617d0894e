/*
 * Sets up a Git project. init validates the repository location and gathers the branch, the git
 * executable path, the metadata flag and, for http(s) locations, credentials into a
 * GitConfiguration, then builds one GitClient from it. The files and history request handlers
 * created later both receive that same client, so init must run before either is created.
 * Credentials come from the project's URL-style parameter string or from a properties file.
 */
package net.ralrolin.scmi.git.handler.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import net.ralrolin.scmi.AbstractProjectHandler;
import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IProjectConfiguration;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.git.GitApplication;
import net.ralrolin.scmi.git.client.GitClient;
import net.ralrolin.scmi.git.client.IGitClient;
import net.ralrolin.scmi.git.entity.GitCredentials;
import net.ralrolin.scmi.git.handler.IGitProjectHandler;
import net.ralrolin.scmi.git.util.GitConfiguration;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

/**
 * Git concrete implementation of {@link net.ralrolin.scmi.IProjectHandler}.
 *
 */
public class GitProjectHandler extends AbstractProjectHandler implements IGitProjectHandler {

    private static final Logger logger = Logger.getLogger(GitProjectHandler.class);
    private GitConfiguration gitConfig;    
    private IGitClient gitCLIClient;
    
    @Override
    public void init(IScmiCore core, IProjectConfiguration configuration, Project project, String projectUid)
            throws Exception {
        super.init(core, configuration, project, projectUid);
        logger.debug("init()");
        String remoteLocation = project.getLocation();
        // A null or empty location fails fast as an invalid configuration before anything else is
        // built.
        if (remoteLocation == null || remoteLocation.length() == 0) {
            throw new ScmiException(ErrorType.INVALID_CONFIGURATION, "No git repository location given.");
        }
        // The branch comes from the 'branch' parameter; when it is absent an empty string is
        // passed on.
        String branchOrRevision = extractBranchInfo(configuration, project.getParams());
        
        String gitPath = core.getConfiguration().getProperty("scmi.gitpath");
        
        // The project state directory serves as the local working copy location, and the metadata
        // flag is false unless the property reads 'true' ignoring case.
        gitConfig = new GitConfiguration(remoteLocation, getProjectStateDirectory(), branchOrRevision, gitPath, 
            Boolean.parseBoolean(configuration.getProperty("scmi.file.metadata")));
        // an http(s) location needs credentials
        if (remoteLocation.trim().startsWith("http")) {
            // get the username and password
            GitCredentials credentials = createCredentials(configuration, project.getParams());
            // Only set when the trimmed location begins with 'http', which also covers 'https';
            // other locations keep a configuration without credentials.
            gitConfig.setGitCredentials(credentials);    
        }             
    
        // create the git CMD line client
        gitCLIClient = new GitClient(gitConfig);                  
    }

    @Override
    protected IFilesRequestHandler createFilesRequestHandler() throws ScmiException {
        logger.debug("createFilesRequestHandler()");
        return new GitFilesRequestHandler(gitCLIClient);
    }

    @Override
    protected IHistoryRequestHandler createHistoryRequestHandler() throws ScmiException {
        logger.debug("createHistoryRequestHandler()");
        return new GitHistoryRequestHandler(gitCLIClient);
    }

    public File createFile(String fileUri) {
        logger.debug("createFile()");
        return new File(fileUri);
    }

    public GitApplication getGitApplication() {
        // The cast works only when the core's application is a GitApplication.
        return (GitApplication) getCore().getApplication();
    }

    public GitConfiguration getGitConfig() {
        return this.gitConfig;
    }
    
    public IGitClient getGitClient() {
        return this.gitCLIClient;
    }
   
    /**
     * Parses the parameter string as URL parameters; for example 'branch=dev&username=alice' gives
     * 'dev', and a string without 'branch' gives ''.
     */
    private String extractBranchInfo(IProjectConfiguration configuration, String params){
        logger.debug("extractBranchInfo()");
        Map<String, String> paramsMap = ScmiUtil.parseUrlParameters(params);
        String branchOrRevision = "";
        if (paramsMap.containsKey("branch")) { //$NON-NLS-1$
            branchOrRevision = paramsMap.get("branch"); //$NON-NLS-1$
        }
        return branchOrRevision;
    }
    
    /**
     * Parameters are tried first: with 'username' present, the password is 'password', else the
     * configuration property named by 'password-prop', else empty. Example:
     * 'username=alice&password-prop=git.pw' reads the password from property 'git.pw'. Without a
     * username the auth file is used, named by 'auth-file' or defaulting to
     * default-authentication.properties.
     */
    public GitCredentials createCredentials(IConfiguration configuration, String params) {
        String username;
        String password;
        
        Map<String, String> paramsMap = ScmiUtil.parseUrlParameters(params);

        if (paramsMap.containsKey("username")) {
            username = paramsMap.get("username");
            if (paramsMap.containsKey("password")) {
                password = paramsMap.get("password");
            } else if (paramsMap.containsKey("password-prop")) {
                password = configuration.getProperty(paramsMap.get("password-prop"));
            } else {
                password = "";
            }
        } else {
            String authFileName = "default-authentication.properties";
            if (paramsMap.containsKey("auth-file")) {
                authFileName = paramsMap.get("auth-file");
            }
            Properties authProps = new Properties();
            // The auth file is looked up as a classpath resource first, then as a filesystem path
            // relative to the process working directory; if neither exists an IOException is
            // raised and turned into the explanatory message below.
            InputStream fis = GitProjectHandler.class.getResourceAsStream("/" + authFileName);
            try {
                if (fis == null) {
                    File authFile = new File(authFileName);
                    if (!authFile.exists()) {
                        throw new IOException("Could not locate '" + authFileName + "' file as a resource.");
                    }
                    fis = new FileInputStream(authFile);
                }
                authProps.load(fis);
                // A loaded file must define 'username'; a missing 'password' key means an empty
                // password.
                if (!authProps.containsKey("username")) {
                    throw new ScmiException(ErrorType.INVALID_CONFIGURATION, String.format(
                            "The authfile '%s' does not have the key '%s' defined.", authFileName, "username"));
                }
                username = authProps.getProperty("username");
                if (authProps.containsKey("password")) {
                    password = authProps.getProperty("password");
                } else {
                    password = "";
                }
            } catch (IOException e) {
                StringBuffer msg = new StringBuffer();
                msg.append("No username or password was provided in the parameters string,\n");
                msg.append("and the auth-file could not be loaded: ").append(e.getMessage()).append("\n");
                msg.append("Please provide the ").
                        append("username").
                        append(" and ").
                        append("password").
                        append(" parameters (ex: username=alice&password=foo)\n");
                msg.append("Or, instead, you can use an authentication file. See git scmi README for details.");
                // Any IOException, from a missing file or a failed load, becomes an
                // INVALID_CONFIGURATION ScmiException with the cause attached.
                throw new ScmiException(ErrorType.INVALID_CONFIGURATION, msg.toString(), e);
            } finally {
                ScmiUtil.safeClose(fis);
            }
        }
        return new GitCredentials(username, password);
    }        
}
