/*
 * Project handler for a RAM project. init records the project and stores its location as the
 * server base in the configuration supplied through setConfiguration, then attaches the project
 * configuration. The files and history handler factories each pass the project and a new
 * RamConfiguration built from that configuration.
 */
package net.ralrolin.scmi.ram.core;

import java.io.File;

import net.ralrolin.scmi.AbstractProjectHandler;
import net.ralrolin.scmi.IProjectConfiguration;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.ram.util.RAMConstants;
import net.ralrolin.scmi.ram.util.RamConfiguration;

/**
 * @class RamProjectHandler 
 */
public class RamProjectHandler extends AbstractProjectHandler 
  implements IProjectHandler
{
  private Project project;
  /**
   * Must be set through setConfiguration before init, which writes into it.
   */
  private RamConfiguration config=null;

  @Override
  public void init(IScmiCore core, IProjectConfiguration configuration, Project project, String projectUid)
      throws Exception {
    super.init(core, configuration, project, projectUid);
    this.project = project;
    String serverBaseURL = project.getLocation();
    config.put(RAMConstants.SERVER_BASE, serverBaseURL);
    config.setRalrolinConfig(configuration);
  }

  @Override
  protected IFilesRequestHandler createFilesRequestHandler() throws ScmiException {
    return new RamFileRequestHandler(new RamConfiguration(config), project);
  }

  @Override
  protected IHistoryRequestHandler createHistoryRequestHandler() throws ScmiException {
    return new RamHistoryRequestHandler(new RamConfiguration(config), project);
  }

  public void setConfiguration(RamConfiguration configuration) {
    this.config = configuration;
  }


  /**
   * The working copy is the project state directory itself, the same path the request handlers
   * give RAMClient. mkdirs creates it when missing, and its result is ignored.
   */
  public File getWorkingCopyDirectory()
  {
    File wc= getProjectStateDirectory();
    wc.mkdirs();   
    return wc;
  }

  public File createFile(String fileUri)
  {
    return new File(fileUri);
  }

}
