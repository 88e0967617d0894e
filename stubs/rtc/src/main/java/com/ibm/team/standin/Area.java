/* Stand-in for IBM's RTC plain-Java client library (see stubs/rtc, README): a project area, a folder of the repository. */
package com.ibm.team.standin;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamAreaHandle;

/** The folder layout has no team areas and no archived project areas. */
class Area extends Item implements IProjectArea {
    Area(String name) {
        super("area:" + name, name);
    }

    public boolean isArchived() {
        return false;
    }

    public List<ITeamAreaHandle> getTeamAreas() {
        return new ArrayList<ITeamAreaHandle>();
    }
}
