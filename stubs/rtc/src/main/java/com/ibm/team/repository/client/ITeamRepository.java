/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ITeamRepository {
    void registerLoginHandler(ILoginHandler handler);

    void login(IProgressMonitor monitor) throws TeamRepositoryException;

    boolean loggedIn();

    void logout();

    IItemManager itemManager();

    Object getClientLibrary(Class<?> library);

    interface ILoginHandler {
        ILoginInfo challenge(ITeamRepository repository);

        interface ILoginInfo {
            String getUserId();

            String getPassword();
        }
    }
}
