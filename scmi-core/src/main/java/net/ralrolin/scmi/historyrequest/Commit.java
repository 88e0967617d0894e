/*
 * Wraps a change set being merged. Its id is overwritten with the commit number, and later files
 * are appended to the change set's own list.
 */
package net.ralrolin.scmi.historyrequest;

import java.util.List;

import net.ralrolin.scmi.ScmiFile;

class Commit {

    private ScmiArrayChangeSet _changeSet;

    public Commit(ScmiArrayChangeSet changeSet, long commitNumber) {
        _changeSet = changeSet;
        _changeSet.setId(Long.toString(commitNumber));
    }

    public ScmiArrayChangeSet getChangeSet() {
        return _changeSet;
    }

    public void addFiles(List<ScmiFile> files) {
        _changeSet.getFiles().addAll(files);
    }
    
}
