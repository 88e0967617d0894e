/* Stand-in for IBM's RTC plain-Java client library (see stubs/rtc, README): a component, a folder of change sets. */
package com.ibm.team.standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A component of one stream. Its sub-folders named 1, 2, ... are its change sets, each with a changeset.properties
 * (author, date, comment, deleted: the paths it deletes, comma-separated) and a files folder holding the files it adds
 * or modifies (a link to nothing there: a file whose content the server cannot deliver). Its files now are those change
 * sets replayed in their numbers' order.
 */
class Component extends Item implements IComponent, IConfiguration {
    final File dir;

    Component(Workspace stream, File dir) {
        super("component:" + stream.getItemId().getUuidValue() + "/" + dir.getName(), dir.getName());
        this.dir = dir;
    }

    /** Replays the change sets and returns them, oldest number first; state ends as the files after the last. */
    List<ChangeSet> replay(Map<String, FileItem> state) throws TeamRepositoryException {
        List<File> numbered = new ArrayList<File>();
        for (File folder : JazzFolder.folders(dir)) {
            if (folder.getName().matches("\\d+")) {
                numbered.add(folder);
            }
        }
        numbered.sort(Comparator.comparingLong(folder -> Long.parseLong(folder.getName())));
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
        for (File folder : numbered) {
            Properties properties = JazzFolder.load(new File(folder, "changeset.properties"));
            ChangeSet changeSet;
            try {
                changeSet = new ChangeSet(this, folder.getName(), properties.getProperty("author").trim(),
                        Date.from(Instant.parse(properties.getProperty("date").trim())), properties.getProperty("comment", ""));
            } catch (RuntimeException e) {
                throw new TeamRepositoryException("Change set " + folder + " needs an author and a date such as 2024-05-01T10:00:00Z.", e);
            }
            for (String path : properties.getProperty("deleted", "").split(",")) {
                if (!path.isBlank()) {
                    FileItem before = state.remove(path.trim());
                    if (before == null) {
                        throw new TeamRepositoryException("Change set " + folder + " deletes " + path.trim() + ", which is not there.");
                    }
                    changeSet.changes().add(new Change(16, before, null));
                }
            }
            Path files = new File(folder, "files").toPath();
            if (Files.isDirectory(files)) {
                try (java.util.stream.Stream<Path> walk = Files.walk(files)) {
                    for (Path file : (Iterable<Path>) walk.filter(file -> !Files.isDirectory(file)).sorted()::iterator) {
                        String path = files.relativize(file).toString().replace(File.separatorChar, '/');
                        FileItem after = new FileItem(this, path, file.toFile(), changeSet);
                        FileItem before = state.put(path, after);
                        changeSet.changes().add(new Change(before == null ? 1 : 2, before, after));
                    }
                } catch (IOException e) {
                    throw new TeamRepositoryException("Cannot read " + files, e);
                }
            }
            changeSets.add(changeSet);
        }
        return changeSets;
    }

    public Map<String, IVersionableHandle> childEntriesForRoot(IProgressMonitor monitor) throws TeamRepositoryException {
        return childEntries(null, monitor);
    }

    public Map<String, IVersionableHandle> childEntries(IFolderHandle folder, IProgressMonitor monitor) throws TeamRepositoryException {
        String prefix = folder == null ? "" : ((Folder) folder).path + "/";
        Map<String, FileItem> state = new TreeMap<String, FileItem>();
        replay(state);
        Map<String, IVersionableHandle> children = new TreeMap<String, IVersionableHandle>();
        for (FileItem file : state.values()) {
            if (file.path.startsWith(prefix)) {
                String name = file.path.substring(prefix.length());
                int slash = name.indexOf('/');
                children.put(slash < 0 ? name : name.substring(0, slash),
                        slash < 0 ? file : new Folder(this, prefix + name.substring(0, slash)));
            }
        }
        return children;
    }
}
