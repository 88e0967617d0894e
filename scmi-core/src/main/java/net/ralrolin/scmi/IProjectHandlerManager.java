/*
 * Tracks project handlers by project uid. DefaultScmiApplication brackets each project request
 * with startRequest and finishRequest, passes fresh as true only for files requests, and calls
 * disposeProjectHandler after delete notifications.
 */
package net.ralrolin.scmi;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.Project;

public interface IProjectHandlerManager extends IDisposable
{
	IProjectHandler startRequest( Project project, String projectUid, boolean fresh ) throws ScmiException, InterruptedException;
	void finishRequest( String projectUid );
	boolean isBusy( String projectUid );
	void disposeProjectHandler( IProjectHandler projectHandler );
	IProjectHandler getProjectHandler( String projectUid );
	IConfiguration getConfiguration();
}
