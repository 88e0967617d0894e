/*
 * Produces the file listing for a RAM project. init builds a RAMClient from the configuration and
 * project given to the constructor, plus the project state directory. createFileIterator starts
 * FilesIteratorFiller on a single background thread and returns the still-filling iterator at
 * once. getCheckpoint reads the checkpoint back from the same RAMClient.
 */
package net.ralrolin.scmi.ram.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.AbstractFilesRequestHandler;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.ram.ramclient.RAMClient;
import net.ralrolin.scmi.ram.util.RAMConstants;
import net.ralrolin.scmi.ram.util.RamConfiguration;

/**
 * @class RamFileRequestHandler
 */
public class RamFileRequestHandler extends AbstractFilesRequestHandler {

  private RamConfiguration config;
  private Project project;
  private RAMClient ramClient;
  private String lastFilesCheckpoint;

  @Override
  public void init(IProjectHandler projectHandler, String serverName, String lastFilesCheckpoint) throws ScmiException {
    super.init(projectHandler, serverName, lastFilesCheckpoint);
    this.lastFilesCheckpoint = lastFilesCheckpoint;
    ramClient = new RAMClient(project, config, projectHandler.getProjectStateDirectory().getAbsolutePath());    
  }

  public RamFileRequestHandler(RamConfiguration configuration, Project project) {
    this.config = configuration;
    this.project = project;
  }

  @Override
  public IDisposableIterator<? extends ScmiFile> createFileIterator() throws ScmiException {
    QueuedIterator<ScmiFile> fileIterator = new QueuedIterator<ScmiFile>(RAMConstants.DEFAULT_QUEUE_SIZE);
    ExecutorService executorService = Executors.newFixedThreadPool(1);
    FilesIteratorFiller fillerThread = new FilesIteratorFiller(ramClient, fileIterator,lastFilesCheckpoint);
    // The returned Future is not kept; errors reach the consumer through the iterator, where
    // FilesIteratorFiller queues them.
    executorService.submit(fillerThread);
    // shutdown lets the submitted filler run to completion but accepts no further tasks, so the
    // pool's thread ends once filling is done.
    executorService.shutdown();
    return fileIterator;
  }

  @Override
  public String getCheckpoint() {
    return ramClient.getLastFileCheckpoint();
  }
}
