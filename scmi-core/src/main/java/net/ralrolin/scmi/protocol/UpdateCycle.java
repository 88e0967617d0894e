/*
 * Update schedule values whose wire form is the constant name. fromValue throws
 * IllegalArgumentException for any name it does not know.
 */
package net.ralrolin.scmi.protocol;

public enum UpdateCycle {

    TWICE_AN_HOUR,
    HOURLY,
    TWICE_A_DAY,
    DAILY,
    TWICE_A_WEEK,
    WEEKLY,
    TWICE_A_MONTH,
    MONTHLY,
    ONCE;

    public String value() {
        return name();
    }

    public static UpdateCycle fromValue(String v) {
        return valueOf(v);
    }

}
