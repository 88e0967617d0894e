/* Stand-in for IBM's RTC plain-Java client library (see stubs/rtc, README): a change set, a numbered folder of a component. */
package com.ibm.team.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;

class ChangeSet extends Item implements IChangeSet {
    private final Contributor author;
    private final Date date;
    private final String comment;
    private final List<IChange> changes = new ArrayList<IChange>();

    ChangeSet(Component component, String number, String author, Date date, String comment) {
        super("changeset:" + component.getItemId().getUuidValue() + "#" + number, number);
        this.author = new Contributor(author);
        this.date = date;
        this.comment = comment;
    }

    public IContributorHandle getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public Date getLastChangeDate() {
        return date;
    }

    public List<IChange> changes() {
        return changes;
    }
}
