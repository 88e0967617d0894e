package net.ralrolin.scmi.authentication;

import net.ralrolin.authentication.IUser;
import net.ralrolin.scmi.IDisposable;
import net.ralrolin.scmi.exception.AccessDeniedException;

/**
 * Checks credentials on behalf of an IAuthenticationHandler, which init supplies. One overload
 * takes a user name and password, the other a single SSO token. A rejection surfaces as
 * AccessDeniedException, which is unchecked. Other failures surface as Exception.
 */
public interface IAuthenticationRequestHandler extends IDisposable {

    /**
     * Initializes this instance.
     *
     * @param authenticationHandler
     *            Authentication handler.
     */
    void init(IAuthenticationHandler authenticationHandler);

    /**
     * Checks whether user credentials are valid and retrieves information about the user.
     *
     * @param userName
     *            username.
     * @param password
     *            password.
     * @return IUser IUser interfact
     * @throws AccessDeniedException
     *             access denied exception
     * @throws Exception
     *             for generating IUser role object.
     */
    IUser authenticateUser(final String userName, final String password) throws AccessDeniedException, Exception;

    /**
     * Checks whether user token is valid and retrieves information about the user.
     *
     * @param ssoToken
     *            token
     * @return IUser IUser interfact
     * @throws AccessDeniedException
     *             access denied exception
     * @throws Exception
     *             for generating IUser role object.
     */
    IUser authenticateUser(final String ssoToken) throws AccessDeniedException, Exception;

}
