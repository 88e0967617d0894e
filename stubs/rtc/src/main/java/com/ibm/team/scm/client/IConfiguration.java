/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.scm.client;

import java.util.Map;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import org.eclipse.core.runtime.IProgressMonitor;

/** A component as a stream holds it now: name to file or folder. */
public interface IConfiguration {
    Map<String, IVersionableHandle> childEntriesForRoot(IProgressMonitor monitor) throws TeamRepositoryException;

    Map<String, IVersionableHandle> childEntries(IFolderHandle folder, IProgressMonitor monitor) throws TeamRepositoryException;
}
