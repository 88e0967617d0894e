package net.ralrolin.scmi.svn;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import net.ralrolin.scmi.DefaultScmiApplication;
import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.dav.http.DefaultHTTPConnectionFactory;
import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnectionFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.ISVNOptions;

/**
 * The core application for SVN repositories.
 */
public class SvnApplication extends DefaultScmiApplication {

    /** The SVNKit options for this core. */
    private ISVNOptions _options;

    /** The map key for the SVN credential username. */
    private static String USERNAME_KEY = "username";
    /** The map key for the SVN credential password. */
    private static String PASSWORD_KEY = "password";
    /** The map key for a configuration property key where the password can be found. */
    private static String PASSWORD_PROPERTY_KEY = "password-prop";
    /** The SVN credential filename for the default-authentication.properties file, as a resource stream. */
    private static String DEFAULT_AUTHENTICATION_FILENAME = "default-authentication.properties";
    /** The key name used to find the user-defined authFile. */
    public static String AUTH_FILE_PARAM = "auth-file";

    @Override
    public void init(IScmiCore core) throws Exception {
        // The parent is initialised before the SVN options are built, so a failure in super.init
        // leaves _options unset.
        super.init(core);
        // Until init runs, _options is null, and so are the options handed to every project
        // handler and client built from it.
        _options = createSvnOptions();
    }

    /**
     * Setups the protocol and creates SVN Options.
     *
     * @return The ISVNOptions object.
     */
    public static ISVNOptions createSvnOptions() {
        // First off, set up default connection factory.
        IHTTPConnectionFactory factory = new DefaultHTTPConnectionFactory(null, true, null);
        DAVRepositoryFactory.setup(factory);
        FSRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        return new DefaultSVNOptions();
    }

    /**
     * Factory method for a ISvnProjectHandler.
     *
     * @see ISvnProjectHandler
     */
    public IProjectHandler createProjectHandler() {
        return new SvnProjectHandler(_options);
    }

    /**
     * Create an SVN client that authenticates with the given credentials.
     *
     * @param configuration The IConfiguration for this run.
     * @param credentials The SVN credentials to use.
     * @return The new SVN client.
     */
    public ISvnClient createSvnClient(IConfiguration configuration, SvnCredentials credentials) {
        // All clients from this application share the same options. The username and password are
        // passed on as given, so an empty password stays "".
        return new SvnClient(_options, credentials.getUsername(), credentials.getPassword());
    }

    /**
     * Obtain SVN credentials.
     *
     * @param configuration The IConfiguration for this run.
     * @param params URL-style parameters that may hold the username, password or auth-file name.
     * @return The SVN credentials, taken from the parameters or from the authentication file.
     */
    public SvnCredentials createCredentials(IConfiguration configuration, String params) {
        String username;
        String password;

        // Check to see if the user passed in params, or if they're relying on the authfile.properties
        Map<String, String> paramsMap = ScmiUtil.parseUrlParameters(params);
        // A username in the parameters takes precedence, and the auth file is then never read. A
        // password parameter beats password-prop, and with neither the password is "".
        if (paramsMap.containsKey(USERNAME_KEY)) {
            username = paramsMap.get(USERNAME_KEY);
            if (paramsMap.containsKey(PASSWORD_KEY)) {
                // Just grab it and go.
                password = paramsMap.get(PASSWORD_KEY);
            } else if (paramsMap.containsKey(PASSWORD_PROPERTY_KEY)) {
                // Lookup a config file property.
                password = configuration.getProperty(paramsMap.get(PASSWORD_PROPERTY_KEY));
            } else {
                // Nothing given, this is OK.
                password = "";
            }
        } else {
            // Start off with our default authentication filename.
            String authFileName = DEFAULT_AUTHENTICATION_FILENAME;

            // If we have a key with the user-defined auth filename,
            // then we'll use that instead.
            if (paramsMap.containsKey(AUTH_FILE_PARAM)) {
                authFileName = paramsMap.get(AUTH_FILE_PARAM);
            }

            Properties authProps = new Properties();
            // The auth file is a classpath resource rooted at "/", not a file system path. For
            // example, auth-file=svn.properties loads "/svn.properties".
            InputStream fis = SvnProjectHandler.class.getResourceAsStream("/" + authFileName);
            try {
                if (fis != null) {
                    authProps.load(fis);
                } else {
                    // A missing resource is raised as an IOException so that it reaches the catch
                    // below and gets the full help message.
                    throw new IOException("Could not locate '" + authFileName
                            + "' file as a resource.");
                }
                // This ScmiException is not an IOException, so it passes through the catch below
                // without the help text.
                if (!authProps.containsKey(USERNAME_KEY)) {
                    throw new ScmiException(
                        ErrorType.INVALID_CONFIGURATION, String
                                .format("The authfile '%s' does not have the key '%s' defined.",
                                        authFileName, USERNAME_KEY)
                    );
                }
                username = authProps.getProperty(USERNAME_KEY);
                // The password key is optional in the file; when it is absent the password is "".
                if (authProps.containsKey(PASSWORD_KEY)) {
                    password = authProps.getProperty(PASSWORD_KEY);
                } else {
                    password = "";
                }
            } catch (IOException e) {
                StringBuffer msg = new StringBuffer();
                msg.append("No username or password was provided in the parameters string,\n");
                msg.append("and the auth-file could not be loaded: ");
                msg.append(e.getMessage()).append("\n");
                msg.append("Please provide the ").append(USERNAME_KEY).append(" and ")
                        .append(PASSWORD_KEY).append(" parameters (ex: username=alice&password=foo)\n");
                msg.append("Or, instead, you can use an authentication file. See svn scmi README for details.");
                throw new ScmiException(ErrorType.INVALID_CONFIGURATION, msg.toString(), e);
            } finally {
                // This runs on every path, including when the resource was not found and fis is
                // null.
                ScmiUtil.safeClose(fis);
            }
        }

        return new SvnCredentials(username, password);
    }

    /**
     * Create a parsed, valid SVN URL.
     *
     * @param location The SVN URL in string form
     * @return The SVNURL
     */
    public SVNURL createSvnUrl(String location) {
        try {
            // The location is expected in decoded form. A parse failure becomes
            // INVALID_CONFIGURATION, with the original text in the message.
            return SVNURL.parseURIDecoded(location);
        } catch (SVNException e) {
            throw new ScmiException(ErrorType.INVALID_CONFIGURATION, String.format(
                "Invalid SVN URL: %s - Error was: %s", location, e.getMessage()), e);
        }
    }

    /**
     * We simply need to override our download handler here.
     */
    public Class<? extends IDownloadHandler> getDefaultDownloadHandler() {
        // Returns a class, not an instance.
        return SvnDownloadHandler.class;
    }

}
