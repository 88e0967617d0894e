/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.repository.client;

import com.ibm.team.standin.JazzFolder;

public class TeamPlatform {
    private static boolean started;

    public static void startup() {
        started = true;
    }

    public static void shutdown() {
        started = false;
    }

    /** Each repository it gives is a new one (not shared), whatever the flags. */
    public static ITeamRepositoryService getTeamRepositoryService() {
        if (!started) {
            throw new IllegalStateException("TeamPlatform is not started.");
        }
        // The RTC library instead shares one repository per URI unless the flags include UNSHARED.
        return (uri, flags) -> new JazzFolder(uri);
    }
}
