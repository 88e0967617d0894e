/*
 * Plugs the RAM backend into the SCMI application. init loads the global RAM configuration once
 * and registers the download handler class with the core's extension registry. Every project
 * handler created afterwards receives that same configuration object.
 */
package net.ralrolin.scmi.ram;

import net.ralrolin.scmi.DefaultScmiApplication;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.internal.ScmiCore;
import net.ralrolin.scmi.ram.core.RamDownloadHandler;
import net.ralrolin.scmi.ram.core.RamProjectHandler;
import net.ralrolin.scmi.ram.util.RAMUtils;
import net.ralrolin.scmi.ram.util.RamConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class RamApplication
 */
public class RamApplication extends DefaultScmiApplication {

  /**
   * Loaded in init and null until then, so createProjectHandler relies on init having run first.
   */
  private RamConfiguration configuration;
  public final static Logger LOGGER = LoggerFactory.getLogger(RamApplication.class);

  @Override
  public void init(IScmiCore core) throws Exception {
    super.init(core);
    configuration = RAMUtils.loadRamGlobalConfiguration();
    ScmiCore scmiCore = (ScmiCore) core;
    scmiCore.getExtensionRegistry().registerDownloadHandler(RamDownloadHandler.class);
  }

  @Override
  public IProjectHandler createProjectHandler() {
    RamProjectHandler projectHandler = new RamProjectHandler();
    projectHandler.setConfiguration(configuration);
    return projectHandler;
  }

}
