package net.ralrolin.scmi.git.client;

import java.io.File;
import java.util.Iterator;

import net.ralrolin.scmi.QueuedIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;

public interface IGitClient {

    /**
     * clone a git repository to create a full local repo
     * <br>return the local git folder
     */
    File doClone();

    /**
     * update local repo
     * <br>return true if there are in-bound commits
     */
    boolean doUpdate();

    /**
     * checkout a git repository
     */
    void doCheckout();

    /**
     * fill the revision and meta data of a file from its latest commit.
     * @param file the file in the local repository
     */
    void doInfo(File file, ScmiFile gitFile);
    void getAllFiles(int rootDirLength, File fileOrDir, QueuedIterator<ScmiFile> fileIterator) throws InterruptedException;
    Iterator<File> getAllFilesIterator();
    /**
     * The handler saves this as the files checkpoint and later compares it with that checkpoint to
     * decide whether the local clone can be kept.
     */
    String getHeadRevision();
    void getFileOperationsIterator(String lastChangeRev, QueuedIterator<ScmiFile> fileIterator) throws Exception;
    public void getGitHistoryChangeSet(String lastChangeRev, QueuedIterator<IScmiChangeSet> changeSetIt) throws Exception;
    public boolean checkLocalWorkingCopyStatus();
    public void checkBranchName();
    /**
     * Called after doClone when the clone cannot be kept, and before doUpdate.
     */
    void doResetHard(String revision);
    File getWorkingCopy();
}
