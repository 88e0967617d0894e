package net.ralrolin.scmi.filesrequest;

import java.io.Closeable;
import java.io.IOException;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;

/**
 * Two-stage store. Files accumulate in the temp state until saveCheckpoint promotes it to the
 * saved state. rollback drops only the temp state, and clear drops both.
 */
public interface IFilesRequestState extends Closeable
{
    /**
     * This is used to add files to the temporary state.
     * @param file
     * @throws ScmiException
     */
    public void addFile(ScmiFile file) throws ScmiException;

    /**
     * Close any open files or connections.
     * 
     * @throws IOException
     */
    public void close() throws IOException;

    /**
     * This is used to save the checkpoint. This is done by saving the current tempstate to the savedstate.
     * @throws ScmiException
     */
    public void saveCheckpoint() throws ScmiException;

    /**
     * Rollback (clear) the current tempstate and start over.
     * @throws ScmiException
     */
    public void rollback() throws ScmiException;

    /**
     * Clear both the saved state and the tempstate.
     * 
     * @throws ScmiException
     */
    public void clear() throws ScmiException;

    /**
     * Get an iterator over all the files in the state saved with the checkpoint.
     *
     * @return The iterator for the given checkpoint, must not be null but may be empty.
     */
    public IDisposableIterator<ScmiFile> iterateSavedState();

    /**
     * Get an iterator over all the files in the current (uncommitted) state.
     *
     * @return The iterator for the current checkpoint, must not be null but may be empty.
     */
    public IDisposableIterator<ScmiFile> iterateTempState() throws ScmiException;
}
