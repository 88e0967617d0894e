/*
 * Bean holding what a granted sign-in carries: username, token, email, access groups and roles as
 * KasUserRole values. Unlike the other protocol classes here it has no XStream alias. The setters
 * keep the collections they are given and the getters return those same objects, which are null
 * until set.
 */
package net.ralrolin.scmi.protocol.kas;

import java.util.List;
import java.util.Set;

public class AccessGrantedType {
    private String username;
    private String token;
    private String email;
    private Set<String> accessGroups;
    private List<KasUserRole> userRoles;

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public Set<String> getAccessGroups() {
        return accessGroups;
    }

    public void setAccessGroups(Set<String> value) {
        this.accessGroups = value;
    }

    public List<KasUserRole> getUserRoles() {
        return userRoles;
    }

    public void setUserRoles(List<KasUserRole> value) {
        this.userRoles = value;
    }

}
