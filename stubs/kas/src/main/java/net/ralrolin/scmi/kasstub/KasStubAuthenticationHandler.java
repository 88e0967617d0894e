/*
 * Sign-in stand-in: the authentication handler of the KAS sign-in stand-in. It reads the users file named
 * by the plug-in's setting usersFile (a path, else a class path resource) and lists its access groups.
 */
package net.ralrolin.scmi.kasstub;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.authentication.AbstractAuthenticationHandler;
import net.ralrolin.scmi.authentication.IAuthenticationRequestHandler;

public class KasStubAuthenticationHandler extends AbstractAuthenticationHandler {

    private final Properties _users = new Properties();

    @Override
    public void init(final IScmiCore core) throws Exception {
        super.init(core);
        setDefaultEmailDomain(getConfiguration().getProperty(KasStubPlugin.ID + ".defaultEmailDomain", null));
        final String usersFile = getConfiguration().getProperty(KasStubPlugin.ID + ".usersFile");
        final File file = new File(usersFile);
        final URL url = file.isFile() ? file.toURI().toURL() : getClass().getClassLoader().getResource(usersFile);
        if (url == null) {
            throw new IllegalStateException("Users file '" + usersFile + "' was not found.");
        }
        _users.clear();
        try (InputStream in = url.openStream()) {
            _users.load(in);
        }
    }

    Properties getUsers() {
        return _users;
    }

    @Override
    protected IAuthenticationRequestHandler createAuthenticationRequestHandler() {
        return new KasStubRequestHandler();
    }

    @Override
    public Set<String> listAllAccessGroups() {
        final Set<String> groups = new TreeSet<String>();
        for (final String key : _users.stringPropertyNames()) {
            if (key.endsWith(".groups")) {
                groups.addAll(KasStubRequestHandler.split(_users.getProperty(key)));
            }
        }
        return groups;
    }
}
