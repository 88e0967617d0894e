/*
 * Handler for project-list requests: init with the core first, then each handleProjectsRequest
 * writes the response for one request to the given Writer.
 */
package net.ralrolin.scmi.projectsrequest;

import java.io.IOException;
import java.io.Writer;

import net.ralrolin.scmi.IDisposable;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.protocol.ProjectsRequest;

public interface IProjectDefinitionsHandler extends IDisposable {

  void init(IScmiCore core);

  void handleProjectsRequest(Writer writer, ProjectsRequest request) throws IOException;

}
