/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.scm.common.dto;

import com.ibm.team.standin.Criteria;

public interface IWorkspaceSearchCriteria {
    Factory FACTORY = Criteria::new;

    /** 1: streams. */
    void setKind(int kind);

    void setExactOwnerName(String ownerName);

    void setExactName(String name);

    interface Factory {
        IWorkspaceSearchCriteria newInstance();
    }
}
