package net.ralrolin.scmi;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;

import org.apache.log4j.Logger;

/**
 * An iterator, with an internal queue to store each of the
 * produced objects and trigger exceptions when needed.
 */
public class QueuedIterator<T> extends AbstractInterruptibleIterator<T> {
	private static Logger LOG = Logger.getLogger(QueuedIterator.class);	
	
	// Queue to hold the objects
	private BlockingQueue<T> _queue;
	
	/**
	 * Has the producer finished adding objects to the queue?
	 */
	private volatile boolean _isFinished = false;
	
	/**
	 * Fatal exception queued for throwing on the next read
	 * from the iterator
	 */
	private volatile ScmiException _throwASAP = null;
	
	/**
	 * maxSize bounds the queue, and add waits while it is full. It must be positive, as
	 * LinkedBlockingQueue rejects a smaller capacity.
	 */
	public QueuedIterator(int maxSize) {
		_queue = new LinkedBlockingQueue<T>(maxSize);
	}
	
	/**
	 * Saves an exception to be thrown on the next read
	 * from the iterator.
	 * 
	 * @param t the exception that will be thrown
	 */
	public void queueException(ScmiException t) {
		LOG.warn("Queueing exception: " + t.getMessage());		
		// Volatile so the consumer thread sees it on its next read. A later call replaces an
		// earlier one; the exception is never cleared, so every later read throws it.
		_throwASAP = t;
	}
	
	/**
	 * Queues an object to be returned to the iterator
	 * consumer, waiting while the queue is full.
	 * 
	 * @param obj the object to queue
	 */
	public void add(T obj) throws InterruptedException {
		// Retries every 5 ms instead of blocking. On interrupt the consumer learns of it through a
		// queued exception, and the producer through the rethrow.
		while (!_queue.offer(obj)) {
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				queueException(new ScmiException(ErrorType.GENERAL_ERROR, "Thread interrupted: " + e.getMessage(), e));
				throw e;
			}
		}
	}
	
	/**
	 * Signals to the iterator that the queue is
	 * fully populated, and hasNext() needs only
	 * to check for an empty queue.
	 */
	public void setFinished() {
		_isFinished = true;
	}

	/**
	 * Checks for an exceptions, then if there are no
	 * exceptions, monitors the queue for the next object.
	 * 
	 * @throws ScmiException if an error was queued
	 * @return true if there is an object in the queue to retrieve
	 */
	@Override
	public boolean hasNextImpl() throws ScmiException {		
		while (true) {
			// A queued exception takes precedence over objects still waiting in the queue.
			if (_throwASAP != null) {
				throw _throwASAP;
			}
			
			if (!_queue.isEmpty()){
				return true;
			}
			
			// Has the producer finished and the queue been drained?
			if (_isFinished && _queue.isEmpty() && _throwASAP == null) {
				// Only once setFinished was called and the queue is empty; objects added before
				// setFinished are still returned first.
				return false;
			}		
			
			// If we've reached this stage, the queue simply isn't
			// filled yet.  Yield our time slice back so the producing
			// process can get the thread cycles it needs.
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new ScmiException(ErrorType.GENERAL_ERROR, "The reading of queued objects was interrupted.", e);					
			}
		}
	}
	
	/**
	 * Throws the queued exception in lieu of a return value
	 * if one was queued
	 * 
	 * @return the next object in the queue, or null if it is empty
	 * @throws ScmiException if an error was queued
	 */
	@Override
	public T next() throws ScmiException {
		if (_throwASAP != null) {
			throw _throwASAP;
		}
		
		// Null when the queue is empty, e.g. when called without a preceding true hasNext.
		return _queue.poll();
	}
}
