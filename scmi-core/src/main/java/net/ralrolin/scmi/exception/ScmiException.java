/*
 * Unchecked exception pairing a message and optional cause with a protocol ErrorType, which
 * KasException converts into a KAS error type.
 */
package net.ralrolin.scmi.exception;

import net.ralrolin.scmi.protocol.ErrorType;

public class ScmiException extends RuntimeException {

    private static final long serialVersionUID = 2659092790949401787L;
    private ErrorType _errorType;

    public ScmiException(final ErrorType errorType, final String message) {
        super(message);
        _errorType = errorType;
    }

    public ScmiException(final ErrorType errorType, final String message, final Throwable t) {
        super(message, t);
        _errorType = errorType;
    }

    public ErrorType getErrorType() {
        return _errorType;
    }
}
