/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.scm.client;

import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IWorkspaceConnection {
    String getName();

    void refresh(IProgressMonitor monitor) throws TeamRepositoryException;

    List<IComponentHandle> getComponents() throws TeamRepositoryException;

    IConfiguration configuration(IComponentHandle component);

    IWorkspaceHandle getContextHandle();
}
