/*
 * Produces RAM change sets as a history stream. createChangeSetIterator compares the history and
 * files checkpoints stored by init, and if they match it returns an empty, finished iterator.
 * Otherwise it fetches the cached change sets from RAMClient on the calling thread. It then hands
 * the list to a background thread that converts each one into a ScmiArrayChangeSet and queues it.
 * The checkpoint reported afterwards is the files checkpoint read in that call.
 */
package net.ralrolin.scmi.ram.core;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.historyrequest.AbstractHistoryRequestHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.historyrequest.ScmiArrayChangeSet;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.ram.entity.RamChangeset;
import net.ralrolin.scmi.ram.entity.RamDiffEntry;
import net.ralrolin.scmi.ram.ramclient.RAMClient;
import net.ralrolin.scmi.ram.util.RAMConstants;
import net.ralrolin.scmi.ram.util.RamConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class RamHistoryRequestHandler
 */
public class RamHistoryRequestHandler extends AbstractHistoryRequestHandler {
  private RamConfiguration configuration;
  private Project project;
  private RAMClient client;
  /**
   * Both are captured in createChangeSetIterator; before that call they are null, so getCheckpoint
   * returns null.
   */
  private String lastHistoryRev;
  private String lastFileRev;
  private static final Logger logger =LoggerFactory.getLogger(RamHistoryRequestHandler.class);

  /**
   * Leaves configuration and project null; init passes them unchanged to RAMClient.
   */
  public RamHistoryRequestHandler() {

  }

  @Override
  public void init(IProjectHandler projectHandler, String lastFilesCheckpoint, String lastHistoryCheckpoint) throws ScmiException {
    super.init(projectHandler, lastFilesCheckpoint, lastHistoryCheckpoint);
    client = new RAMClient(project, configuration, projectHandler.getProjectStateDirectory().getAbsolutePath());
  }

  public RamHistoryRequestHandler(RamConfiguration configuration, Project project) {
    this.configuration = configuration;
    this.project = project;
  }

  
  @Override
  public IDisposableIterator<IScmiChangeSet> createChangeSetIterator() throws ScmiException {
    QueuedIterator<IScmiChangeSet> changeSetIt = new QueuedIterator<IScmiChangeSet>(RAMConstants.DEFAULT_QUEUE_SIZE);
    lastHistoryRev = getLastHistoryCheckpoint();
    lastFileRev = getLastFilesCheckpoint();

    // is there any work to do? If the history and files checkpoints are the same, we're done
    if (lastHistoryRev != null && lastHistoryRev.equals(lastFileRev)) {
      changeSetIt.setFinished();
      return changeSetIt;
    }
    
    // Fetching happens before the thread starts, so any exception from it reaches the caller
    // directly instead of going through the iterator.
    List<RamChangeset> ramChangesetList= client.cacheChangeSets();
    QueueIteratorFillerThread filler= new QueueIteratorFillerThread(changeSetIt,ramChangesetList);
    filler.start();
    return changeSetIt;
  }

  @Override
  public boolean isComplete() {
    return true;
  }

  @Override
  public String getCheckpoint() {
    // Returning the files checkpoint rather than a change set id means that a later call whose
    // history checkpoint equals this value takes the early return in createChangeSetIterator.
    return lastFileRev;
  }

  
  /**
   * @class QueueIteratorFillerThread
   */
  private class QueueIteratorFillerThread extends Thread {

    private QueuedIterator<IScmiChangeSet> changesetIterator;
    private List<RamChangeset> ramChangesets;

    public QueueIteratorFillerThread(QueuedIterator<IScmiChangeSet> iterator,List<RamChangeset> changesetList) {
      this.changesetIterator=iterator;
      this.ramChangesets=changesetList;
    }

    @Override
    public void run() {
      super.run();
      fillQueueIterator();
    }

    private void fillQueueIterator() {        
      // Each change set becomes one ScmiArrayChangeSet whose file list holds the file of each diff
      // entry, in diff-entry order. Commit time is taken as milliseconds since the epoch, as
      // Date(long) expects.
      for (RamChangeset changeset : ramChangesets) {
        String commitId= changeset.getChangesetId();
        String author= changeset.getAuthor();
        long commitTime= changeset.getCommitTime();
        Date date= new Date(commitTime);
        String comment= changeset.getCommitMessage();   
        
        ScmiArrayChangeSet scmiChangeSet= new ScmiArrayChangeSet(author, date, commitId, comment);
        List<ScmiFile> fileList= new LinkedList<ScmiFile>();        
        for (RamDiffEntry diffEntry : changeset.getDiffEntries()) {
          fileList.add(diffEntry.getFile());
        }
        scmiChangeSet.setFiles(fileList);
        try {
          // An interruption is logged and rethrown as a GENERAL_ERROR ScmiException, ending this
          // loop.
          changesetIterator.add(scmiChangeSet);
        } catch (InterruptedException e) {
          logger.warn("Interrupted while processing changeset iterator.");
          throw new ScmiException(ErrorType.GENERAL_ERROR, "Interrupted while processing changeset iterator.", e);
        }
      }     
      changesetIterator.setFinished();      
    }
  }



}
