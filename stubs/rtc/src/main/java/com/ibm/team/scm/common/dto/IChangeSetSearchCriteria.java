/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.scm.common.dto;

import java.sql.Timestamp;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.standin.Criteria;

public interface IChangeSetSearchCriteria {
    Factory FACTORY = Criteria::new;

    void setComponent(IComponentHandle component);

    void setContext(IWorkspaceHandle stream);

    /** Only change sets dated strictly after this. */
    void setModifiedAfter(Timestamp after);

    interface Factory {
        IChangeSetSearchCriteria newInstance();
    }
}
