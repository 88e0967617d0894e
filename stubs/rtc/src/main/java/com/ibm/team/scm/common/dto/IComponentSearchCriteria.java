/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.scm.common.dto;

import com.ibm.team.standin.Criteria;

public interface IComponentSearchCriteria {
    Factory FACTORY = Criteria::new;

    void setExactName(String name);

    void setOldestFirst(boolean oldestFirst);

    interface Factory {
        IComponentSearchCriteria newInstance();
    }
}
