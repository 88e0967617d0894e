package net.ralrolin.scmi.git.entity;

/**
 * User name and password for an http(s) git repository.
 */
public class GitCredentials {

    private String userName;

    private String password;

    /**
     * Values are stored as given; null or blank ones are not rejected here.
     */
    public GitCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
