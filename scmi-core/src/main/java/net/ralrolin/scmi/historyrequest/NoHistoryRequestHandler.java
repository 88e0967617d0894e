/*
 * Handler for projects with no history. It returns an empty iterator and a null checkpoint, and it
 * reports itself complete at once.
 */
package net.ralrolin.scmi.historyrequest;

import net.ralrolin.scmi.EmptyDisposableIterator;
import net.ralrolin.scmi.IDisposableIterator;

public class NoHistoryRequestHandler extends AbstractHistoryRequestHandler {

	@Override
	public IDisposableIterator<IScmiChangeSet> createChangeSetIterator() {
		return new EmptyDisposableIterator<IScmiChangeSet>();
	}

	@Override
	public String getCheckpoint() {
		return null;
	}

	@Override
	public boolean isComplete() {
		return true;
	}	
}
