package net.ralrolin.scmi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

/**
 * A class that manages all the project handlers.
 * Each project handler is identified by its project identifier (e.g., the project url).
 */
public class ProjectHandlerManager implements IProjectHandlerManager {
	private static final Logger LOGGER = Logger.getLogger(ProjectHandlerManager.class);	

	/**
	 * Both maps are only read or changed while _projectHandlers is locked. A uid present in
	 * _projectHandlerThreads means that project is busy.
	 */
	private Map<String, IProjectHandler> _projectHandlers = new HashMap<String, IProjectHandler>();
	private Map<String, Thread> _projectHandlerThreads = new HashMap<String, Thread>();
	private IScmiCore _core;

	/** Project uid, Thread / IProjectHandler pairs pending removal from the maps above */
	private Map<String, Thread> _threadsToRemove = new ConcurrentHashMap<String, Thread>();
	private Map<String, IProjectHandler> _projectHandlersToRemove = new ConcurrentHashMap<String, IProjectHandler>();
	
	/**
	 * Guards the two pending-removal maps. Removals may be queued without holding
	 * _projectHandlers; executeRemoveEvents applies them only while that lock is held.
	 */
	private Object _removeLock = new Object();

	/**
	 * Constructor
	 * 
	 * @param core the core which created this manager
	 */
	public ProjectHandlerManager(IScmiCore core) {
		_core = core;
	}

	/**
	 * Starts a project request, and returns the initialized project handler.
	 *
	 * @param project the parameters specified to access
	 *        a project
	 * @param projectUid a unique identifier to refer to the project
	 * @param fresh whether an existing handler for the project should be
	 *        discarded and re-created
	 * @throws ScmiException if the project handler could not be 
	 *         accessed
	 * @return the project handler instance to use
	 */
	@Override
	public IProjectHandler startRequest(Project project, String projectUid, boolean fresh)
	throws ScmiException, InterruptedException {
		IProjectHandler projectHandler = null;

		synchronized (_projectHandlers) {
			
			// Apply removals queued by finishRequest and disposeProjectHandler before the maps are
			// consulted, so a finished thread no longer counts as working on its project.
			executeRemoveEvents();

			// A fresh request always drops an existing handler, interrupting its thread first.
			// Otherwise the handler is kept only if no thread is attached to it; if one is, the
			// thread is terminated and the handler disposed too.
			if (fresh) 
			{
				/**
				 * Re-create the project handlers. The list of revisions could have
				 * changed...
				 */
				if (_projectHandlers.containsKey(projectUid)) {
					/**
					 * A project handler exists, terminate and dispose of it
					 */
					if (_projectHandlerThreads.containsKey(projectUid)) {
						terminateProjectHandler(projectUid);
					}
	
					disposeProjectHandler(projectUid);
				}
			} else {
				// Do not reuse the thread if it already exists.
				if (_projectHandlerThreads.containsKey(projectUid)) {
					terminateProjectHandler(projectUid);
					disposeProjectHandler(projectUid);
				}
			}
			
			// Reached with a handler only when no thread works on it: the current thread claims
			// it, and it is returned without another init.
			if (_projectHandlers.containsKey(projectUid)) {
				_projectHandlerThreads.put(projectUid, Thread.currentThread());
				return _projectHandlers.get(projectUid);
			}
			
			/**
			 * If we get here, no currently active handler exists: create one
			 */
			projectHandler = getApplication().createProjectHandler();
			// Register and claim the handler before leaving the lock, so concurrent callers see
			// the project as busy while init runs outside the lock.
			_projectHandlers.put(projectUid, projectHandler);
			_projectHandlerThreads.put(projectUid, Thread.currentThread());
		}
		
		try {
			Thread.sleep(5000);
		} catch (Exception e) {
			Thread.sleep(5000);
		}

		// On any init failure the thread claim is queued for release and the handler is disposed
		// and queued for removal, so the next request for this uid creates a new one. Every
		// exception, ScmiException included, is rethrown wrapped as INTERNAL_ERROR.
		boolean success = false;
		try {
			projectHandler.init(
					_core, 
					new ProjectConfiguration(getConfiguration()), 
					project, 
					projectUid);
			success = true;
		} catch (Exception e) {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to initialize project handler: " + e.getMessage(), e);
		} finally {
			if (!success) {
				finishRequest(projectUid);
				disposeProjectHandler(projectHandler);
			}
		}
		
		return projectHandler;
	}

	/**
	 * An entry is removed only if the map still holds that same thread or handler (identity
	 * comparison), so a newer claim or handler for the same uid is left in place. Callers hold
	 * _projectHandlers.
	 */
	private void executeRemoveEvents() {
		synchronized (_removeLock) {
			for (Map.Entry<String, Thread> e : _threadsToRemove.entrySet()) {
				if (_projectHandlerThreads.get(e.getKey()) == e.getValue()) {
					_projectHandlerThreads.remove(e.getKey());					
				}
			}
			_threadsToRemove.clear();
			
			for (Map.Entry<String, IProjectHandler> e : _projectHandlersToRemove.entrySet()) {
				if (_projectHandlers.get(e.getKey()) == e.getValue()) {
					_projectHandlers.remove(e.getKey());					
				}
			}
			
			_projectHandlersToRemove.clear();
		}
	}

	/**
	 * Return the SCMI application class
	 *
	 * @return the application implementation
	 */
	private IScmiApplication getApplication() {
		return _core.getApplication();
	}
	
	/**
	 * Return the SCMI configuration
	 * 
	 * @return the initialized configurator
	 */
	@Override
	public IConfiguration getConfiguration() {
		return _core.getConfiguration();
	}


	/**
	 * Removes a project handler instance from the map and disposes of it.
	 * 
	 * @param projectUid the unique identifier of the project
	 */
	private void disposeProjectHandler(String projectUid) {
		// Removes at once instead of queueing; callers hold _projectHandlers.
		ScmiUtil.safeDispose(_projectHandlers.remove(projectUid));
	}

	/**
	 * Interrupts the thread working on a project (unless it is the current thread),
	 * and removes it from the thread map.
	 * <b>Ensure that _projectHandlers is locked prior to calling this method.</b>
	 * 
	 * @param projectUid the unique identifier of the project
	 */
	private void terminateProjectHandler(String projectUid) {

		// The current thread is not interrupted, since it is the one making the new request.
		// Another thread is interrupted and given half a second before its entry is dropped.
		Thread t = _projectHandlerThreads.get(projectUid);
		if (t != Thread.currentThread()) {
			LOGGER.error("Interrupting thread...");
	
			t.interrupt();
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				// Restore the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
		_projectHandlerThreads.remove(projectUid);
	}

	/**
	 * Disposes the project handler and schedules its removal from the map
	 *
	 * @param projectHandler the project handler to dispose
	 */
	@Override
	public void disposeProjectHandler(IProjectHandler projectHandler) {
		// Disposes at once but only queues the map removal, so this needs no _projectHandlers
		// lock. The key is the handler's own project uid, and the entry is dropped later only if
		// it still maps this handler.
		ScmiUtil.safeDispose(projectHandler);

		synchronized (_removeLock) {
			_projectHandlersToRemove.put(projectHandler.getProjectUid(), projectHandler);
		}
	}

	/**
	 * Returns the project handler (if it exists), identified by the 
	 * specified unique identifier.<br>
	 * <b>Note: </b>This method will return null if no project handler 
	 * with the corresponding unique identifier can be found.
	 *
	 * @param projectUid a unique identifier to refer to the project
	 * @return an IProjectHandler instance, or null if none exists
	 */
	@Override
	public IProjectHandler getProjectHandler(String projectUid) {

		IProjectHandler projectHandler;
		synchronized (_projectHandlers) {
			executeRemoveEvents();
			
			projectHandler = _projectHandlers.get(projectUid);
		}
		
		return projectHandler;
	}

	@Override
	public boolean isBusy(String projectUid) {
		boolean result = false;
		synchronized(_projectHandlers) {
			executeRemoveEvents();
			
			// a project is busy while a thread is associated with it
			result = _projectHandlerThreads.containsKey(projectUid);
		}
		return result;
	}
	
	/**
	 * Disposes all the pending project handler instances
	 */
	@Override
	public void dispose() {
		// Dispose each of the project handlers		
		synchronized (_projectHandlers) {
			executeRemoveEvents();
			
			Iterator<Map.Entry<String, IProjectHandler>> entries = _projectHandlers.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, IProjectHandler> next = entries.next();
				ScmiUtil.safeDispose(next.getValue());
			}
	
			_projectHandlers.clear();
		}
	}


	@Override
	public void finishRequest(String projectUid) {
		synchronized (_removeLock) {
			// Records which thread finished, so the release is skipped if another thread has since
			// claimed the same uid.
			_threadsToRemove.put(projectUid, Thread.currentThread());
		}
	}
}
