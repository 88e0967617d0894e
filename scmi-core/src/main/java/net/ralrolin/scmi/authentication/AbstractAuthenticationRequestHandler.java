/*
 * Base for per-request authenticators: it keeps the owning authentication handler passed to init,
 * rejecting null, and has a no-op dispose, leaving both authenticateUser variants to subclasses.
 */
package net.ralrolin.scmi.authentication;

public abstract class AbstractAuthenticationRequestHandler implements IAuthenticationRequestHandler {

    private IAuthenticationHandler _authenticationHandler;

    @Override
    public void init(final IAuthenticationHandler authenticationHandler) {
        if (authenticationHandler == null) {
            throw new NullPointerException();
        }
        _authenticationHandler = authenticationHandler;
    }

    @Override
    public void dispose() {
        // by default, nothing to do here
    }

    public IAuthenticationHandler getAuthenticationHandler() {
        return _authenticationHandler;
    }

}
