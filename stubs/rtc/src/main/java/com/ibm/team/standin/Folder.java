/* Stand-in for IBM's RTC plain-Java client library (see stubs/rtc, README): a folder of a component's files. */
package com.ibm.team.standin;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolder;

/** Folders are not versioned here: one state, named like the item. */
class Folder extends Item implements IFolder {
    final String path;

    Folder(Component component, String path) {
        super("folder:" + component.getItemId().getUuidValue() + "/" + path, path.substring(path.lastIndexOf('/') + 1));
        this.path = path;
    }

    public UUID getStateId() {
        return getItemId();
    }
}
