/* Stand-in for the type of the same name in IBM's RTC plain-Java client library: only what scmi-rtc calls (see stubs/rtc, README). */
package com.ibm.team.filesystem.client;

import java.io.InputStream;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IFileContentManager {
    InputStream retrieveContentStream(IFileItemHandle file, IFileContent content, IProgressMonitor monitor)
            throws TeamRepositoryException;
}
