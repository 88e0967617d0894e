/*
 * XStream mapping of a credentials element carrying a username, a password and a token. Each value
 * is null when its element is absent.
 */
package net.ralrolin.scmi.protocol.kas;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("credentials")
public class Credentials {

    private String username;
    private String password;
    private String token;

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

}
