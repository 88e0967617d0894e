/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItem;

public interface IProcessArea extends IItem {
    String getName();

    boolean isArchived();
}
