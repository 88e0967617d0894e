/*
 * Contract for a handler that init sets up with a project handler, a server name and a checkpoint
 * string. After that it yields ScmiFile records through a disposable iterator, reports the last
 * files checkpoint and the one being built, and commits the latter through saveCheckpoint.
 */
package net.ralrolin.scmi.filesrequest;

import net.ralrolin.scmi.IDisposable;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;

public interface IFilesRequestHandler extends IDisposable
{
    public void init(IProjectHandler projectHandler, String serverName, String checkpoint) throws ScmiException;

    public IProjectHandler getProjectHandler();

    public String getServerName();

    public String getLastFilesCheckpoint();

    public IDisposableIterator<? extends ScmiFile> createFileIterator() throws ScmiException;

    /**
     * Get the checkpoint that is currently building including files from this session.
     *
     * @return The current checkpoint.
     */
    public String getCheckpoint();

    public void saveCheckpoint() throws ScmiException;

}
