/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.scm.common;

/** kind: 1 added, 2 modified, 4 renamed, 16 deleted. */
public interface IChange {
    int kind();

    IVersionableHandle beforeState();

    IVersionableHandle afterState();
}
