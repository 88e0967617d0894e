/*
 * Sign-in stand-in: the plug-in of the KAS sign-in stand-in. It registers an authentication handler that
 * checks users against a users file, where a deployment would ask a sign-in service.
 */
package net.ralrolin.scmi.kasstub;

import net.ralrolin.scmi.IScmiExtensionRegistry;
import net.ralrolin.scmi.plugin.AbstractScmiPlugin;

public class KasStubPlugin extends AbstractScmiPlugin {

    /** The plug-in id of scmi-plugin.properties; its settings are read as {@code <ID>.<key>}. */
    public static final String ID = "net.ralrolin.scmi.kasstub";

    @Override
    protected void registerExtension(final IScmiExtensionRegistry registry) {
        registry.registerAuthenticationHandler(KasStubAuthenticationHandler.class);
    }
}
