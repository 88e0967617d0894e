/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.repository.common;

/** An item or state id. */
public final class UUID {
    private final String value;

    public UUID(String value) {
        this.value = value;
    }

    public String getUuidValue() {
        return value;
    }
}
