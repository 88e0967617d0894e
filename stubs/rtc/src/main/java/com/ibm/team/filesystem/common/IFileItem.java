/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.filesystem.common;

import java.util.Date;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IVersionable;

public interface IFileItem extends IVersionable, IFileItemHandle {
    IFileContent getContent();

    IContributorHandle getModifiedBy();

    Date getFileTimestamp();

    long size();
}
