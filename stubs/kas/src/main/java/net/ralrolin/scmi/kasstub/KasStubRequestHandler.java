/*
 * Sign-in stand-in: the request handler of the KAS sign-in stand-in. It checks a user name and password,
 * or a token, against the users file and answers with the user's e-mail, roles and access groups.
 */
package net.ralrolin.scmi.kasstub;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import net.ralrolin.authentication.IUser;
import net.ralrolin.scmi.authentication.AbstractAuthenticationRequestHandler;
import net.ralrolin.scmi.exception.AccessDeniedException;

public class KasStubRequestHandler extends AbstractAuthenticationRequestHandler {

    private static final String TOKEN = ".token";

    @Override
    public IUser authenticateUser(final String userName, final String password) {
        if (userName == null || userName.trim().length() == 0) {
            throw new AccessDeniedException(" No user name given.");
        }
        final String known = users().getProperty(userName + ".password");
        if (known == null || !known.equals(password)) {
            throw new AccessDeniedException(" Wrong user name or password.");
        }
        return user(userName);
    }

    @Override
    public IUser authenticateUser(final String ssoToken) {
        for (final String key : users().stringPropertyNames()) {
            if (key.endsWith(TOKEN) && users().getProperty(key).equals(ssoToken)) {
                return user(key.substring(0, key.length() - TOKEN.length()));
            }
        }
        throw new AccessDeniedException(" Unknown token.");
    }

    private Properties users() {
        return ((KasStubAuthenticationHandler) getAuthenticationHandler()).getUsers();
    }

    private IUser user(final String userName) {
        final String email = users().getProperty(userName + ".email");
        final Set<Integer> roles = new HashSet<Integer>();
        for (final String role : split(users().getProperty(userName + ".roles"))) {
            roles.add(Integer.valueOf(role));
        }
        final Set<String> groups = split(users().getProperty(userName + ".groups"));
        return new IUser() {
            public String getEmail() {
                return email;
            }

            public Set<Integer> getRoles() {
                return roles;
            }

            public Set<String> getAccessGroups() {
                return groups;
            }
        };
    }

    /** The comma-separated values of a users file entry (none when it is missing). */
    static Set<String> split(final String value) {
        final Set<String> values = new LinkedHashSet<String>();
        for (final String part : (value == null ? "" : value).split(",")) {
            if (part.trim().length() > 0) {
                values.add(part.trim());
            }
        }
        return values;
    }
}
