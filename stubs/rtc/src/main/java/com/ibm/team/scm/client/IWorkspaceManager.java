/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.scm.client;

import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IWorkspaceManager {
    void refresh(IProgressMonitor monitor) throws TeamRepositoryException;

    IVersionableManager versionableManager();

    List<IWorkspaceHandle> findWorkspaces(IWorkspaceSearchCriteria criteria, int max, IProgressMonitor monitor)
            throws TeamRepositoryException;

    List<IComponentHandle> findComponents(IComponentSearchCriteria criteria, int max, IProgressMonitor monitor)
            throws TeamRepositoryException;

    /** Newest first. */
    List<IChangeSetHandle> findChangeSets(IChangeSetSearchCriteria criteria, int max, IProgressMonitor monitor)
            throws TeamRepositoryException;

    IWorkspaceConnection getWorkspaceConnection(IWorkspaceHandle stream, IProgressMonitor monitor) throws TeamRepositoryException;
}
