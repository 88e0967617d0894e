/*
 * Turns a KAS authenticate-user request into an XML response. For each request a subclass-supplied
 * request handler is created, initialised with this handler, asked to authenticate by SSO token if
 * one is present or else by username and password, and then disposed. A null user yields an
 * access-denied reply; otherwise the reply grants access and carries a normalised email, role
 * names, the username and access groups. init must run before getCore or getConfiguration are
 * useful. Access-groups requests are answered from the subclass's listAllAccessGroups, and the CSV
 * download writes a fixed JSON error.
 */
package net.ralrolin.scmi.authentication;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.ralrolin.authentication.IUser;
import net.ralrolin.authentication.UserRole;
import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.exception.AccessDeniedException;
import net.ralrolin.scmi.protocol.kas.AccessDeniedType;
import net.ralrolin.scmi.protocol.kas.AccessGrantedType;
import net.ralrolin.scmi.protocol.kas.AccessGroupsRequest;
import net.ralrolin.scmi.protocol.kas.AccessGroupsResponse;
import net.ralrolin.scmi.protocol.kas.AuthenticateUserRequest;
import net.ralrolin.scmi.protocol.kas.AuthenticateUserResponse;
import net.ralrolin.scmi.protocol.kas.KasUserRole;
import net.ralrolin.scmi.util.KasUtil;
import net.ralrolin.scmi.util.ScmiUtil;

public abstract class AbstractAuthenticationHandler implements IAuthenticationHandler {

    /**
     * Trimmed domain appended to emails that lack '@'; null when never set or set to a blank
     * value.
     */
    private String _defaultEmailDomain;
    /**
     * Set only by init; getConfiguration dereferences it, so calling that before init throws
     * NullPointerException.
     */
    private IScmiCore _core;

    @Override
    public void init(final IScmiCore core) throws Exception {
        if (core == null) {
            throw new NullPointerException();
        }
        _core = core;
    }

    @Override
    public void dispose() {
        // by default nothing to do here
    }

    public void setDefaultEmailDomain(final String defaultDomain) {
        // Example: "  example.org " is stored as "example.org", while "   " becomes null, which
        // later falls back to "invalid.com".
        String domain = defaultDomain;
        if (domain != null) {
            domain = domain.trim();
            if (domain.length() == 0) {
                domain = null;
            }
        }
        _defaultEmailDomain = domain;
    }

    public String getDefaultEmailDomain() {
        return _defaultEmailDomain;
    }

    public IScmiCore getCore() {
        return _core;
    }

    @Override
    public void handleAuthenticateUserRequest(final Writer writer,
            final AuthenticateUserRequest requestElement) throws Exception {
        final String username = requestElement.getCredentials().getUsername();
        final String password = requestElement.getCredentials().getPassword();
        final String ssoToken = requestElement.getCredentials().getToken();
        // A new request handler is created per call, so any state it keeps is not shared between
        // requests.
        final IAuthenticationRequestHandler handler = createAuthenticationRequestHandler();
        IUser user = null;
        // Stays empty unless an AccessDeniedException supplies a message; any other exception
        // propagates to the caller after the handler is disposed.
        String reason = "";
        try {
            handler.init(this);
            // A non-null token takes precedence, and the username and password are then not used
            // for authentication.
            if (ssoToken != null) {
                user = handler.authenticateUser(ssoToken);
            } else {
                user = handler.authenticateUser(username, password);
            }
        } catch (AccessDeniedException e) {
            reason = e.getMessage();
        } finally {
            // Runs on success, on denial and on any other exception.
            ScmiUtil.safeDispose(handler);
        }
        final AuthenticateUserResponse response = new AuthenticateUserResponse();
        response.setVersion(requestElement.getVersion());
        // Reached with null both when the handler returned null and when it threw
        // AccessDeniedException; both produce the access-denied reply.
        if (user == null) {
            final AccessDeniedType accessDeniedType = new AccessDeniedType();
            accessDeniedType.setMessage("User could not be authenticated."
                    + reason);
            response.setAccessDenied(accessDeniedType);
            KasUtil.writeAuthenticationResponseXml(writer, response);
            return;
        }
        String email = user.getEmail();
        if ((email == null) || (email.trim().length() == 0)) {
            email = "unknown@invalid.com";
        } else if (!email.contains("@")) {
            String domain = "invalid.com";
            if (getDefaultEmailDomain() != null) {
                domain = getDefaultEmailDomain();
            }
            email += "@" + domain;
        }
        final AccessGrantedType accessGrantedType = new AccessGrantedType();
        accessGrantedType.setEmail(email);
        final List<KasUserRole> userRoles = new ArrayList<KasUserRole>();
        // Each numeric role id goes through UserRole to its name and then to KasUserRole by that
        // name, so the two sets of names must match.
        for (final Integer role : user.getRoles()) {
            final UserRole userRole = UserRole.lookupById(role);
            userRoles.add(KasUserRole.fromValue(userRole.getName()));
        }
        accessGrantedType.setUserRoles(userRoles);
        response.setAccessGranted(accessGrantedType);
        // The username comes from the request credentials, not from the authenticated user, even
        // when the token path was taken.
        accessGrantedType.setUsername(username);
        accessGrantedType.setAccessGroups(user.getAccessGroups());
        KasUtil.writeAuthenticationResponseXml(writer, response);
    }

    /**
     * Called once per authenticate-user request; the returned handler is initialised and disposed
     * by the caller above.
     */
    protected abstract IAuthenticationRequestHandler createAuthenticationRequestHandler();

    @Override
    public void handleAccessGroupsRequest(final Writer writer, final AccessGroupsRequest request) throws Exception {
        final AccessGroupsResponse response = new AccessGroupsResponse();
        response.setVersion(request.getVersion());
        response.setAccessGroups(listAllAccessGroups());
        KasUtil.writeAccessGroupsResponseXml(writer, response);
    }

    @Override
    public void doDownloadCSV(final HttpServletRequest req, final HttpServletResponse resp)
            throws Exception {
        // Default when there is no mass-import file: a JSON error body, after which the writer is
        // closed.
        resp.setHeader("Content-Type", "application/json");
        final PrintWriter writer = resp.getWriter();
        writer.write("{ \"error\": \"No mass import file to download.\" }");
        writer.close();
    }

    public IConfiguration getConfiguration() {
        return getCore().getConfiguration();
    }
}
