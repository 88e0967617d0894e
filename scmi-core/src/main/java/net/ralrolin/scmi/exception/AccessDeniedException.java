/*
 * Unchecked denial whose message AbstractAuthenticationHandler appends to its access-denied reply.
 */
package net.ralrolin.scmi.exception;

public class AccessDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AccessDeniedException(final String message) {
        super(message);
    }
}
