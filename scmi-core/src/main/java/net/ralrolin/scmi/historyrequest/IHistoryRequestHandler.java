/*
 * Contract for a source of change-set history for one project. It is set up by init with the
 * project handler and the previous files and history checkpoints, and it provides an iterator of
 * change sets and a new checkpoint.
 */
package net.ralrolin.scmi.historyrequest;

import net.ralrolin.scmi.IDisposable;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.exception.ScmiException;

public interface IHistoryRequestHandler extends IDisposable {
	
    public void init(IProjectHandler projectHandler, String lastFilesCheckpoint, String lastHistoryCheckpoint) throws ScmiException;
	
    public IProjectHandler getProjectHandler();
    
	public String getLastFilesCheckpoint();
	
	public String getLastHistoryCheckpoint();
	
	public boolean isComplete();
	
	public IDisposableIterator<IScmiChangeSet> createChangeSetIterator() throws ScmiException;
	
	public String getCheckpoint();
	
	@Override
	public void dispose();
	
}
