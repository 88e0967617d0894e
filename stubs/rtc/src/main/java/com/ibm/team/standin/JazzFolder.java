/* Stand-in for IBM's RTC plain-Java client library (see stubs/rtc, README): a Jazz repository kept as a local folder. */
package com.ibm.team.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.ibm.team.filesystem.client.IFileContentManager;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IVersionableManager;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The repository at a file: location, and its managers and services. The folder holds users.properties
 * (user=password) and one folder per project area, holding one folder per stream, holding one folder per component
 * (see Component). Folders whose names start with a dot are left out.
 */
public class JazzFolder implements ITeamRepository, IItemManager, IWorkspaceManager, IVersionableManager,
        IFileContentManager, IProcessClientService {
    private final String location;
    private ILoginHandler loginHandler;
    private boolean loggedIn;

    public JazzFolder(String location) {
        this.location = location;
    }

    public void registerLoginHandler(ILoginHandler handler) {
        loginHandler = handler;
    }

    public void login(IProgressMonitor monitor) throws TeamRepositoryException {
        ILoginHandler.ILoginInfo login = loginHandler.challenge(this);
        Properties users = load(new File(folder(), "users.properties"));
        // The password is checked against users.properties in the repository folder, whereas the
        // RTC library authenticates the user with the server.
        if (login.getPassword() == null || !login.getPassword().equals(users.getProperty(login.getUserId()))) {
            throw new TeamRepositoryException("Unknown user " + login.getUserId() + " or wrong password.");
        }
        loggedIn = true;
    }

    private File folder() throws TeamRepositoryException {
        File root;
        try {
            root = new File(new URI(location));
        } catch (Exception e) {
            throw new TeamRepositoryException("The stand-in serves file: locations only, not " + location, e);
        }
        // a server's base location ends in /ccm: here the folder stands for it
        if (!root.isDirectory() && root.getName().equals("ccm")) {
            root = root.getParentFile();
        }
        if (!root.isDirectory()) {
            throw new TeamRepositoryException("No repository at " + location);
        }
        return root;
    }

    private File root() throws TeamRepositoryException {
        if (!loggedIn) {
            throw new TeamRepositoryException("Not logged in to " + location);
        }
        return folder();
    }

    public boolean loggedIn() {
        return loggedIn;
    }

    public void logout() {
        loggedIn = false;
    }

    public IItemManager itemManager() {
        return this;
    }

    public Object getClientLibrary(Class<?> library) {
        return library.isInstance(this) ? this : null;
    }

    /** A handle is its item. */
    public IItem fetchCompleteItem(IItemHandle handle, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
        // The flags are ignored and the handle itself is returned, whereas the RTC item manager
        // fetches the item's full state from the repository.
        root();
        return (IItem) handle;
    }

    /** Nothing to refresh: every answer is read from the folder when asked. */
    public void refresh(IProgressMonitor monitor) {
    }

    public IVersionableManager versionableManager() {
        return this;
    }

    /** The streams of the project area named owner (of every project area when owner is null), by name. */
    private List<Workspace> streams(String owner) throws TeamRepositoryException {
        List<Workspace> streams = new ArrayList<Workspace>();
        for (File area : folders(root())) {
            if (owner == null || owner.equals(area.getName())) {
                for (File stream : folders(area)) {
                    streams.add(new Workspace(stream));
                }
            }
        }
        return streams;
    }

    public List<IWorkspaceHandle> findWorkspaces(IWorkspaceSearchCriteria criteria, int max, IProgressMonitor monitor)
            throws TeamRepositoryException {
        Criteria search = (Criteria) criteria;
        List<IWorkspaceHandle> found = new ArrayList<IWorkspaceHandle>();
        for (Workspace stream : streams(search.ownerName)) {
            if (search.kind == 1 && (search.name == null || search.name.equals(stream.getName())) && found.size() < max) {
                found.add(stream);
            }
        }
        return found;
    }

    public List<IComponentHandle> findComponents(IComponentSearchCriteria criteria, int max, IProgressMonitor monitor)
            throws TeamRepositoryException {
        Criteria search = (Criteria) criteria;
        List<Component> found = new ArrayList<Component>();
        Map<Component, Long> first = new HashMap<Component, Long>();
        for (Workspace stream : streams(null)) {
            for (Component component : stream.components()) {
                if (search.name == null || search.name.equals(component.getName())) {
                    List<ChangeSet> changeSets = component.replay(new HashMap<String, FileItem>());
                    first.put(component, changeSets.isEmpty() ? Long.MAX_VALUE : changeSets.get(0).getLastChangeDate().getTime());
                    found.add(component);
                }
            }
        }
        if (search.oldestFirst) {
            found.sort(Comparator.comparing(first::get));
        }
        return new ArrayList<IComponentHandle>(found.subList(0, Math.min(max, found.size())));
    }

    /** The change sets of a component, or of a stream's components, dated strictly after the given time; newest first. */
    public List<IChangeSetHandle> findChangeSets(IChangeSetSearchCriteria criteria, int max, IProgressMonitor monitor)
            throws TeamRepositoryException {
        Criteria search = (Criteria) criteria;
        root();
        List<Component> components = search.component != null ? Arrays.asList((Component) search.component)
                : ((Workspace) search.context).components();
        List<ChangeSet> found = new ArrayList<ChangeSet>();
        for (Component component : components) {
            for (ChangeSet changeSet : component.replay(new HashMap<String, FileItem>())) {
                if (search.after == null || changeSet.getLastChangeDate().getTime() > search.after.getTime()) {
                    found.add(changeSet);
                }
            }
        }
        found.sort(Comparator.comparing(ChangeSet::getLastChangeDate).reversed());
        return new ArrayList<IChangeSetHandle>(found.subList(0, Math.min(max, found.size())));
    }

    public IWorkspaceConnection getWorkspaceConnection(IWorkspaceHandle stream, IProgressMonitor monitor) throws TeamRepositoryException {
        root();
        if (!((Workspace) stream).dir.isDirectory()) {
            throw new ItemNotFoundException("Stream " + ((Workspace) stream).getName() + " is gone.");
        }
        return (Workspace) stream;
    }

    /** A state handle is its state. */
    public IVersionable fetchCompleteState(IVersionableHandle state, IProgressMonitor monitor) throws TeamRepositoryException {
        root();
        return (IVersionable) state;
    }

    public IVersionable fetchPartialState(IVersionableHandle state, Collection<String> properties, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // The property list is ignored and the whole state is returned, whereas the RTC library
        // fetches only the named properties.
        return fetchCompleteState(state, monitor);
    }

    public InputStream retrieveContentStream(IFileItemHandle file, IFileContent content, IProgressMonitor monitor)
            throws TeamRepositoryException {
        root();
        try {
            return new FileInputStream(((FileItem) content).content);
        } catch (IOException e) {
            throw new TeamRepositoryException("Cannot read the content of " + ((FileItem) content).path, e);
        }
    }

    public IProcessArea findProcessArea(URI name, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException {
        for (File area : folders(root())) {
            if (area.getName().equals(name.getPath())) {
                return new Area(area.getName());
            }
        }
        return null;
    }

    /** The sub-folders, by name. */
    static List<File> folders(File dir) throws ItemNotFoundException {
        File[] folders = dir.listFiles(file -> file.isDirectory() && !file.getName().startsWith("."));
        if (folders == null) {
            throw new ItemNotFoundException(dir + " is not in the repository.");
        }
        Arrays.sort(folders);
        return Arrays.asList(folders);
    }

    static Properties load(File file) throws TeamRepositoryException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new TeamRepositoryException("Cannot read " + file, e);
        }
        return properties;
    }
}
