/*
 * Keeps the extension classes that the application and plug-ins register, and hands them out as
 * copies to the core that instantiates them. Each chained-iterator, custom-field and
 * download-handler registration first checks that the class has a public no-argument constructor,
 * because the core later creates instances with newInstance. Project source and authentication
 * handler each hold at most one class, and a second registration fails. Download handlers are
 * keyed by the id reported by a temporary instance. Each list getter copies its list while holding
 * that list's lock.
 */
package net.ralrolin.scmi.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.ralrolin.scmi.IScmiExtensionRegistry;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.authentication.IAuthenticationHandler;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.plugin.IChainedIteratorHandler;
import net.ralrolin.scmi.plugin.ICustomFieldHandler;
import net.ralrolin.scmi.projectsrequest.IProjectIteratorHandler;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.ProjectDefinition;

public class DefaultExtensionRegistry implements IScmiExtensionRegistry {

	/**
	 * Vectors whose add and copy calls also lock on the list object, so a copy made by a getter
	 * never interleaves with a registration on the same list.
	 */
	private volatile List<Class<? extends IChainedIteratorHandler<IScmiChangeSet>>> _changeSetHandlers = new Vector<Class<? extends IChainedIteratorHandler<IScmiChangeSet>>>();
	private volatile List<Class<? extends IChainedIteratorHandler<ScmiFile>>> _fileHandlers = new Vector<Class<? extends IChainedIteratorHandler<ScmiFile>>>();
	private volatile List<Class<? extends IChainedIteratorHandler<ProjectDefinition>>> _projectDefinitionHandlers = new Vector<Class<? extends IChainedIteratorHandler<ProjectDefinition>>>();
	private volatile List<Class<? extends ICustomFieldHandler>> _customFieldHandlers = new Vector<Class<? extends ICustomFieldHandler>>();
	/**
	 * Keyed by IDownloadHandler.getId(); a HashMap allows one null key, which ScmiCore.start
	 * reserves for the application's default download handler.
	 */
	private volatile Map<String, Class<? extends IDownloadHandler>> _downloadHandlers = new HashMap<String, Class<? extends IDownloadHandler>>();
	/**
	 * Holds at most one class; set once by registerProjectSource and null until then, in which
	 * case ScmiCore.createProjectIteratorHandler returns null.
	 */
	private volatile Class<? extends IProjectIteratorHandler<? extends ProjectDefinition>> _projectSourceClass;
	private volatile Class<? extends IAuthenticationHandler> _authenticationHandlerClass;
	
	public DefaultExtensionRegistry() {
	    super();
	}
	
	@Override
	public void registerChangeSetIterator(Class<? extends IChainedIteratorHandler<IScmiChangeSet>> clazz) {
	    checkForDefaultConstructor(clazz);
	    synchronized (_changeSetHandlers) {
	        _changeSetHandlers.add(clazz);
        }
	}

    /**
     * getConstructor() finds only a public no-argument constructor, so a class with only private
     * or parameterised constructors is rejected here rather than failing later at newInstance;
     * both failure kinds become IllegalArgumentException, and a null class fails here with
     * NullPointerException.
     */
    private void checkForDefaultConstructor(Class<?> clazz) {
        try {
            clazz.getConstructor();
        } catch (SecurityException e) {
            throw new IllegalArgumentException("No default constructor found for class " + clazz.getName(), e);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No default constructor found for class " + clazz.getName(), e);
        } 
    }

	@Override
	public void registerFileIterator(Class<? extends IChainedIteratorHandler<ScmiFile>> clazz) {
	    checkForDefaultConstructor(clazz);
	    synchronized (_fileHandlers) {
	        _fileHandlers.add(clazz);
        }
	}
	
	/**
	 * Removes one occurrence of the class, if present; iterators already built by
	 * ScmiCore.hookFileIterator keep their handlers.
	 */
	public void removeFileIterator(Class<? extends IChainedIteratorHandler<ScmiFile>> clazz) {
        synchronized (_fileHandlers) {
            _fileHandlers.remove(clazz);
        }
    }

	@Override
	public void registerProjectIterator(Class<? extends IChainedIteratorHandler<ProjectDefinition>> clazz) {
	    checkForDefaultConstructor(clazz);
	    _projectDefinitionHandlers.add(clazz);
	}

	@Override
	public void registerProjectSource(Class<? extends IProjectIteratorHandler<? extends ProjectDefinition>> clazz) {
	    if (clazz == null) {
	        throw new NullPointerException();
	    }
	    if (_projectSourceClass != null) {
	        throw new IllegalStateException("Cannot register project definition source " + clazz.getName() + ". Source " + _projectSourceClass.getName() + " is already registered.");
	    }
	    checkForDefaultConstructor(clazz);
	    _projectSourceClass = clazz;
	}

	/**
	 * Returns a new ArrayList, so callers can iterate while other threads register further
	 * handlers.
	 */
	public List<Class<? extends IChainedIteratorHandler<ScmiFile>>> getFileHandlers() {
	    synchronized (_fileHandlers) {
	        return new ArrayList<Class<? extends IChainedIteratorHandler<ScmiFile>>>(_fileHandlers);
        }
    }

    public List<Class<? extends IChainedIteratorHandler<ProjectDefinition>>> getProjectHandlers() {
        synchronized (_projectDefinitionHandlers) {
            return new ArrayList<Class<? extends IChainedIteratorHandler<ProjectDefinition>>>(_projectDefinitionHandlers);
        }
    }

    public List<Class<? extends IChainedIteratorHandler<IScmiChangeSet>>> getChangeSetHandlers() {
        synchronized (_changeSetHandlers) {
            return new ArrayList<Class<? extends IChainedIteratorHandler<IScmiChangeSet>>>(_changeSetHandlers);
        }
    }

    @Override
    public void registerCustomFieldHandler(Class<? extends ICustomFieldHandler> customFieldHandler) {
        synchronized (_customFieldHandlers) {
            checkForDefaultConstructor(customFieldHandler);
            _customFieldHandlers.add(customFieldHandler);
        }
    }

    public List<Class<? extends ICustomFieldHandler>> getCustomFieldHandlers() {
        synchronized (_customFieldHandlers) {
            return new ArrayList<Class<? extends ICustomFieldHandler>>(_customFieldHandlers);
        }
    }

    public Class<? extends IProjectIteratorHandler<? extends ProjectDefinition>> getProjectSource() {
        return _projectSourceClass;
    }
    
    public Class<? extends IAuthenticationHandler> getAuthenticationHandler() {
        return _authenticationHandlerClass;
    }

    @Override
    public String registerDownloadHandler(Class<? extends IDownloadHandler> clazz) {
        checkForDefaultConstructor(clazz);
        String id;
        try {
            // A throwaway instance is created only to read its id; the map stores the class, and
            // ScmiCore.createDownloadHandlers makes fresh instances later.
            IDownloadHandler handler = clazz.newInstance();
            id = handler.getId();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        synchronized (_downloadHandlers) {
            // Ids must be unique: a second class reporting an existing id, including a second null
            // id, is rejected and the first registration stays.
            if (_downloadHandlers.containsKey(id)) {
                throw new ScmiException(ErrorType.INTERNAL_ERROR, "A file download handler with id '" + id + "' is already registered.");
            }
            _downloadHandlers.put(id, clazz);
        }
        return id;
    }
    
    public List<Class<? extends IDownloadHandler>> getDownloadHandlers() {
        synchronized (_downloadHandlers) {
            // Values come from a HashMap, so the list order does not follow the registration
            // order.
            return new ArrayList<Class<? extends IDownloadHandler>>(_downloadHandlers.values());
        }
    }

    @Override
    public void registerAuthenticationHandler(Class<? extends IAuthenticationHandler> clazz) {
        if (clazz == null) {
            throw new NullPointerException();
        }
        if (_authenticationHandlerClass != null) {
            throw new IllegalStateException("Cannot register authentication handler " + clazz.getName() + ". Handler " + _authenticationHandlerClass.getName() + " is already registered.");
        }
        checkForDefaultConstructor(clazz);
        _authenticationHandlerClass = clazz;
    }
	
}
