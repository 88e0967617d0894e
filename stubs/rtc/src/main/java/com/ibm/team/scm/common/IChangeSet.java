/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.scm.common;

import java.util.Date;
import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;

public interface IChangeSet extends IItem, IChangeSetHandle {
    IContributorHandle getAuthor();

    String getComment();

    Date getLastChangeDate();

    List<IChange> changes();
}
