package net.ralrolin.scmi.svn;

/**
 * The user name and password the SVN client signs in with.
 */
public class SvnCredentials {

    private final String _username;
    private final String _password;

    /**
     * Either value may be "" when none was given.
     */
    public SvnCredentials(String username, String password) {
        _username = username;
        _password = password;
    }

    public String getUsername() {
        return _username;
    }

    public String getPassword() {
        return _password;
    }
}
