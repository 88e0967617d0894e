/*
 * Unchecked exception carrying a KAS error type alongside its message and cause.
 */
package net.ralrolin.scmi.exception;

import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.kas.KasErrorType;

public class KasException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private KasErrorType _errorType;

    public KasException(final String message, final Throwable t) {
        super(message, t);
        _errorType = KasErrorType.INTERNAL_ERROR;
    }

    public KasException(final ScmiException e) {
        super(e.getMessage(), e);

        // Only PROTOCOL_VERSION_ERROR has a KAS counterpart; any other ScmiException error type
        // becomes INTERNAL_ERROR.
        if (e.getErrorType() == ErrorType.PROTOCOL_VERSION_ERROR) {
            _errorType = KasErrorType.PROTOCOL_VERSION_ERROR;
        } else {
            _errorType = KasErrorType.INTERNAL_ERROR;
        }
    }

    public KasException(final String message) {
        // Message-only form passes a null cause and so also gets INTERNAL_ERROR.
        this(message, null);
    }

    public KasErrorType getErrorType() {
        return _errorType;
    }
}
