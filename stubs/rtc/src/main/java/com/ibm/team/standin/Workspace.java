/* Stand-in for IBM's RTC plain-Java client library (see stubs/rtc, README): a stream, a folder in a project area's folder. */
package com.ibm.team.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import org.eclipse.core.runtime.IProgressMonitor;

/** A stream and its connection; its components are its sub-folders. */
class Workspace extends Item implements IWorkspaceHandle, IWorkspaceConnection {
    final File dir;

    Workspace(File dir) {
        super("stream:" + dir.getParentFile().getName() + "/" + dir.getName(), dir.getName());
        this.dir = dir;
    }

    /** Nothing to refresh: every answer is read from the folder when asked. */
    public void refresh(IProgressMonitor monitor) {
    }

    List<Component> components() throws TeamRepositoryException {
        List<Component> components = new ArrayList<Component>();
        for (File component : JazzFolder.folders(dir)) {
            components.add(new Component(this, component));
        }
        return components;
    }

    public List<IComponentHandle> getComponents() throws TeamRepositoryException {
        return new ArrayList<IComponentHandle>(components());
    }

    public IConfiguration configuration(IComponentHandle component) {
        return (Component) component;
    }

    public IWorkspaceHandle getContextHandle() {
        return this;
    }
}
