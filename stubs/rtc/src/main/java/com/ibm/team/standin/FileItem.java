/* Stand-in for IBM's RTC plain-Java client library (see stubs/rtc, README): a file state, read from a change set's folder. */
package com.ibm.team.standin;

import java.io.File;
import java.util.Date;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

/** A file as one change set wrote it: the item id follows its path, the state id also the change set. */
class FileItem extends Item implements IFileItem, IFileContent {
    final String path;
    final File content;
    private final ChangeSet changeSet;
    private final UUID stateId;

    FileItem(Component component, String path, File content, ChangeSet changeSet) {
        super("file:" + component.getItemId().getUuidValue() + "/" + path, path.substring(path.lastIndexOf('/') + 1));
        this.path = path;
        this.content = content;
        this.changeSet = changeSet;
        this.stateId = new UUID(id(getItemId().getUuidValue() + "@" + changeSet.getItemId().getUuidValue()));
    }

    public UUID getStateId() {
        return stateId;
    }

    public IFileContent getContent() {
        return this;
    }

    public IContributorHandle getModifiedBy() {
        return changeSet.getAuthor();
    }

    public Date getFileTimestamp() {
        return changeSet.getLastChangeDate();
    }

    public long size() {
        return content.length();
    }
}
