/*
 * Fills a shared queued iterator with the files RAMClient reports since a checkpoint. It runs as a
 * Callable on a background thread while a consumer drains the same iterator. After the listing the
 * iterator is marked finished, whether the listing succeeded or failed.
 */
package net.ralrolin.scmi.ram.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.ram.entity.RamFile;
import net.ralrolin.scmi.ram.ramclient.RAMClient;

/**
 * @class FilesIteratorFiller
 */
public class FilesIteratorFiller implements Callable<QueuedIterator<ScmiFile>> {
  
  private RAMClient ramClient;
  private QueuedIterator<ScmiFile> fileIterator;
  private String filesLastCheckPoint;
  
  public FilesIteratorFiller(RAMClient client, QueuedIterator<ScmiFile> fileIterator, String filesLastCheckPoint) {
    this.fileIterator= fileIterator;
    ramClient = client;     
    this.filesLastCheckPoint=filesLastCheckPoint;
  }

  @Override
  public QueuedIterator<ScmiFile> call() throws Exception {
    fileIterator= markFilesDelta();
    return fileIterator;
  }
  
private QueuedIterator<ScmiFile> markFilesDelta() throws InterruptedException {
  List<RamFile> filePathList= new ArrayList<RamFile>();
  try {
   filePathList= ramClient.buildLocalRepository(filesLastCheckPoint);
  } catch (Exception e) {
    fileIterator.queueException(e instanceof ScmiException ? (ScmiException) e
        : new ScmiException(ErrorType.GENERAL_ERROR, e.getMessage(), e));
  }
  for (RamFile file : filePathList) {
    fileIterator.add(file);
  }
  fileIterator.setFinished();
  return fileIterator;
}

}
