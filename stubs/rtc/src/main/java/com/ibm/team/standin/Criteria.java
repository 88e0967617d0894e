/* Stand-in for IBM's RTC plain-Java client library (see stubs/rtc, README): the search criteria of the workspace manager. */
package com.ibm.team.standin;

import java.sql.Timestamp;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;

public class Criteria implements IWorkspaceSearchCriteria, IComponentSearchCriteria, IChangeSetSearchCriteria {
    int kind;
    String ownerName;
    String name;
    boolean oldestFirst;
    IComponentHandle component;
    IWorkspaceHandle context;
    Timestamp after;

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setExactOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setExactName(String name) {
        this.name = name;
    }

    public void setOldestFirst(boolean oldestFirst) {
        this.oldestFirst = oldestFirst;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    public void setContext(IWorkspaceHandle stream) {
        this.context = stream;
    }

    public void setModifiedAfter(Timestamp after) {
        this.after = after;
    }
}
