/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.scm.client;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.standin.JazzFolder;

public class SCMPlatform {
    /**
     * Only a JazzFolder works here; any other repository throws ClassCastException, while the real
     * library serves any logged-in repository.
     */
    public static IWorkspaceManager getWorkspaceManager(ITeamRepository repository) {
        return (JazzFolder) repository;
    }
}
