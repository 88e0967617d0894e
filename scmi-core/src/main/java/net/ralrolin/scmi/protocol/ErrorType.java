/*
 * Error categories, each bound to a camel-case wire string. ErrorTypeConverter reads and writes
 * that string instead of the constant name, so XML shows "notReady" rather than NOT_READY.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamConverter;

@XStreamConverter(value=ErrorTypeConverter.class)
public enum ErrorType {

    GENERAL_ERROR("generalError"),
    INTERNAL_ERROR("internalError"),
    INVALID_CONFIGURATION("invalidConfiguration"),
    INVALID_FILES_CHECKPOINT("invalidFilesCheckpoint"),
    INVALID_HISTORY_CHECKPOINT("invalidHistoryCheckpoint"),
    NOT_READY("notReady"),
    OUT_OF_MEMORY_ERROR("outOfMemoryError"),
    PROJECTS_NOT_SUPPORTED("projectsNotSupported"),
    PROTOCOL_ERROR("protocolError"),
    PROTOCOL_VERSION_ERROR("protocolVersionError"),
    REBUILD_PROJECT("rebuildProject"),
    SCM_AUTHENTICATION_ERROR("scmAuthenticationError"),
    SCM_CONNECTION_ERROR("scmConnectionError"),    
    VOLUME_FULL_ERROR("volumeFullError");

    /**
     * The wire string, which fromValue matches against and value returns.
     */
    private final String value;

    ErrorType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Searches every constant for an exact wire-string match, so "notReady" gives NOT_READY. The
     * constant name "NOT_READY", a different case, or null finds no match and throws
     * IllegalArgumentException.
     */
    public static ErrorType fromValue(String v) {
        for (ErrorType c: ErrorType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
