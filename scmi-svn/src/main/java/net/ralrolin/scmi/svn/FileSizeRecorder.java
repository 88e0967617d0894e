/*
 * Wraps a source iterator of ScmiFile and, on each next, sets the file's size to the length of the
 * File the SVN project handler creates for that path and revision. setSourceIterator must be
 * called before hasNext, next or dispose.
 */
package net.ralrolin.scmi.svn;

import net.ralrolin.scmi.IChainedIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;

public class FileSizeRecorder implements IChainedIterator<ScmiFile> {

	IDisposableIterator<? extends ScmiFile> _source;
	ISvnProjectHandler _handler;


	public FileSizeRecorder(IProjectHandler handler) {
		// The handler must be an ISvnProjectHandler; any other IProjectHandler makes this cast
		// throw ClassCastException.
		_handler = (ISvnProjectHandler) handler;
	}
	
	public void setSourceIterator(IDisposableIterator<? extends ScmiFile> source) {
		_source = source;
	}


	public boolean hasNext() throws ScmiException {
		return _source.hasNext();
	}


	public ScmiFile next() throws ScmiException {
		ScmiFile file = _source.next();
		file.setSize(_handler.createFile(file.getPath(), file.getRevision()).length());
		return file;
	}


	public void dispose() {
		_source.dispose();
	}


}
