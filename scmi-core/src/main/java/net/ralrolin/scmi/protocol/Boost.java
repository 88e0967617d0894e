/*
 * Priority levels whose wire form is the constant's own name.
 */
package net.ralrolin.scmi.protocol;

public enum Boost {

    IGNORE,
    LOW,
    NORMAL,
    HIGH;

    public String value() {
        return name();
    }

    public static Boost fromValue(String v) {
        // An unknown name throws IllegalArgumentException.
        return valueOf(v);
    }

}
