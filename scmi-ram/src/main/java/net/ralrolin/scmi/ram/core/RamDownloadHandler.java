/*
 * Serves files from a RAM project's working copy as input streams. addUrlParameters stores a
 * file's path under the filename parameter, and createFileInputStream(Map) reads that parameter
 * back. The path is then resolved against the working copy directory, rejected if it leads outside
 * that directory, and opened.
 */
package net.ralrolin.scmi.ram.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.downloadrequest.AbstractDownloadHandler;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.ram.util.RAMConstants;

import org.apache.log4j.Logger;

/**
 * @class RamDownloadHandler
 */
public class RamDownloadHandler extends AbstractDownloadHandler {
  private static final Logger LOGGER = Logger.getLogger(RamDownloadHandler.class);

  @Override
  public RamProjectHandler getProjectHandler() {
    return (RamProjectHandler) super.getProjectHandler();
  }
  
  @Override
  public String getId() {
    return RAMConstants.DOWNLOAD_ID;
  }
  
  /**
   * Opens a resource for uploading to the servers.
   */
  @Override
  public InputStream createFileInputStream(Map<String, String> map) throws Exception {
    String filename = map.get(RAMConstants.PARAM_FILENAME);
    if (filename == null) {
      throw new ScmiException(ErrorType.INTERNAL_ERROR, "Parameter 'filename' or 'fileUrl' is missing.");
    } else {
      LOGGER.debug("Downloading file " + filename);
      return createFileInputStream(filename);
    }
  }

  /**
   * Default implementation of file open for upload.
   */
  protected InputStream createFileInputStream(String filePath) throws Exception {
    // Getting this directory through RamProjectHandler.getWorkingCopyDirectory also creates it if
    // it is absent.
    File workingCopyDir = getProjectHandler().getWorkingCopyDirectory();
    String projStateDir = workingCopyDir.getAbsolutePath();
    File file = getProjectHandler().createFile(projStateDir + File.separator + filePath);

    // the requested path must stay inside the working copy
    if (!file.getAbsoluteFile().toPath().normalize().startsWith(workingCopyDir.getAbsoluteFile().toPath().normalize())) {
      throw new ScmiException(ErrorType.INTERNAL_ERROR, String.format(
          "Invalid file path: '%s'", filePath));
    }

    LOGGER.info(String.format("Downloading file %s to hub.", filePath));

    // possibly not suppose to happen
    if (!file.exists()) {
      throw new ScmiException(ErrorType.INTERNAL_ERROR, String.format(
          "Could not find file: '%s' at path: '%s'", filePath, file.getAbsolutePath()));
    }

    return new FileInputStream(file);
  }
  
  /**
   * Default implementation of setting parameters from file.
   */
  @Override
  protected void addUrlParameters(ScmiFile file, Map<String, String> map) {
    map.put(RAMConstants.PARAM_FILENAME, file.getPath());
  }
  
  
}
