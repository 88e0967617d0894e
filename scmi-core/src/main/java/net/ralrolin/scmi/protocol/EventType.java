package net.ralrolin.scmi.protocol;

/**
 * The action of a file in a files-response or a change set. The order of the constants is stored
 * (ScmiArrayChangeSet keeps the ordinal), so new constants go at the end.
 */
public enum EventType {

    ADDED("added"),
    UPDATED("updated"),
    REMOVED("removed");

    private final String value;

    EventType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the lower-case value, not the constant name; an unknown value or null throws
     * IllegalArgumentException.
     */
    public static EventType fromValue(String v) {
        for (EventType c: EventType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
