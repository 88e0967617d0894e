/*
 * Base for history request handlers: it stores the project handler and the last files and history
 * checkpoints, which are set together by init or one at a time by the setters and returned by the
 * getters. Subclasses supply isComplete, createChangeSetIterator and getCheckpoint.
 */
package net.ralrolin.scmi.historyrequest;

import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.exception.ScmiException;

public abstract class AbstractHistoryRequestHandler implements
		IHistoryRequestHandler {

	
	private IProjectHandler _projectHandler;
	private String _lastFilesCheckpoint;	
    private String _lastHistoryCheckpoint;
    
    
	@Override
	public void init(IProjectHandler projectHandler, String lastFilesCheckpoint, String lastHistoryCheckpoint) throws ScmiException {
	    _projectHandler = projectHandler;
	    _lastFilesCheckpoint = lastFilesCheckpoint;
	    _lastHistoryCheckpoint = lastHistoryCheckpoint;
	}
	
	
	public void setProjectHandler(IProjectHandler projectHandler) {
		_projectHandler = projectHandler;
	}
	
	
	@Override
	public IProjectHandler getProjectHandler() {
		return _projectHandler;
	}

	
	public void setLastFilesCheckpoint(String lastFilesCheckpoint) {
		_lastFilesCheckpoint = lastFilesCheckpoint;
	}
	
	
	@Override
	public String getLastFilesCheckpoint() {
		return _lastFilesCheckpoint;
	}
	

	public void setLastHistoryCheckpoint(String lastHistoryCheckpoint) {
		_lastHistoryCheckpoint = lastHistoryCheckpoint;
	}


	@Override
	public String getLastHistoryCheckpoint() {
		return _lastHistoryCheckpoint;
	}

	
    /**
     * Holds no resources of its own, so there is nothing to release; subclasses that open
     * resources override this.
     */
    public void dispose() {
        
    }
}
