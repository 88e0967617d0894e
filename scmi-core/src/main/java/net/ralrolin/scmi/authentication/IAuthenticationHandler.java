package net.ralrolin.scmi.authentication;

import java.io.Writer;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.ralrolin.scmi.IDisposable;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.protocol.kas.AccessGroupsRequest;
import net.ralrolin.scmi.protocol.kas.AuthenticateUserRequest;

/**
 * Handles KAS user authentication and access-group requests. init(IScmiCore) comes first, and
 * getCore returns the core given there. The request methods write their XML response to the
 * supplied Writer instead of returning it. The CSV download writes straight to the servlet
 * response. Every operation may throw any Exception, so callers have to handle failures
 * generically rather than by specific type.
 */
public interface IAuthenticationHandler extends IDisposable {

    /**
     * Initializes this instance.
     *
     * @throws Exception
     *             if init fails.
     */
    void init(IScmiCore core) throws Exception;

    /**
     * Handle authentication request, and writeOnOutputStream the xml output from the method
     * java object goes to the outputStream into Xml Authentication Response .
     *
     * @param writer
     *            outputStream for xml object
     * @param requestElement
     *            unmarshaled authentication Request.
     *
     * @throws Exception
     *             for generating IUser role object.
     */
    void handleAuthenticateUserRequest(Writer writer, AuthenticateUserRequest requestElement) throws Exception;

    /**
     * Handle Access Groups Resquest, and writeOnOutputStream the xml output from the method java
     * object goes to the outputStream into Xml Access Group Response .
     *
     * @param out
     *            outputStream for xml object
     * @param request
     *            unmarshaled accessGroupResponse.
     * @throws Exception
     *             should throw Exception.
     */
    void handleAccessGroupsRequest(Writer out, AccessGroupsRequest request) throws Exception;

    /**
     * For downloading csv file.
     *
     * @param req
     *            httpRequest
     * @param resp
     *            httpResponse
     * @throws Exception
     *             if writing the response fails
     */
    void doDownloadCSV(HttpServletRequest req, HttpServletResponse resp) throws Exception;

    /**
     * lits all AccessGroups for associated with authentication.
     *
     * @return Set<String> for accessGroups.
     * @throws Exception
     *             throwing Exception
     */
    Set<String> listAllAccessGroups() throws Exception;

    /**
     * Implementation returns instance of {@code IScmiCore} passed into
     * {@link #init(IScmiCore)} method during initialization.
     */
    IScmiCore getCore();
}
