/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.process.client;

import java.net.URI;
import java.util.Collection;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProcessClientService {
    /** The process area whose name is the URI's path, or null. */
    IProcessArea findProcessArea(URI name, Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;
}
