/*
 * Starts and serves the plug-in runtime. start registers the application's extensions, reads each
 * plug-in descriptor found by the plug-in loader, orders the plug-ins, merges their defaults and
 * property files into the shared configuration, validates required properties, then creates and
 * initializes each enabled plug-in before initializing the application. Plug-ins register handler
 * classes in the shared DefaultExtensionRegistry during init. The create and hook methods later
 * build fresh handler instances from those classes for each request, and dispose any instances
 * already built when one fails. dispose tears down the application first, then the plug-ins.
 */
package net.ralrolin.scmi.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.IScmiApplication;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.authentication.IAuthenticationHandler;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.exception.KasException;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.plugin.IChainedIteratorHandler;
import net.ralrolin.scmi.plugin.ICustomFieldHandler;
import net.ralrolin.scmi.plugin.IScmiPlugin;
import net.ralrolin.scmi.plugin.PluginMetaData;
import net.ralrolin.scmi.projectsrequest.IProjectIteratorHandler;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.ProjectDefinition;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

public class ScmiCore implements IScmiCore {

    private static final Logger LOGGER = Logger.getLogger(ScmiCore.class);
    private static final String SCMI_PLUGIN_INIT = "scmi.plugin.init";
	/**
	 * The greedy group keeps everything before the last dot: "cache.size.default" gives
	 * "cache.size", and a key with no dot does not match.
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("^(.*)\\.[^.]*$");
    private static final String SCMI_PLUGIN_PROPERTIES = "scmi.plugin.properties";
    private static final String SCMI_PLUGIN_IMPLEMENTATION = "scmi.plugin.implementation";
    private static final String SCMI_PLUGIN_ID = "scmi.plugin.id";
    private IConfiguration _configuration;
    private IScmiApplication _application;
    private IPluginLoader _pluginLoader;
    /**
     * Filled only by start, after a plug-in's init returns, so during a plug-in's init getPlugin
     * sees only plug-ins started before it.
     */
    private Map<String, IScmiPlugin> _plugins = new ConcurrentHashMap<String, IScmiPlugin>();
    private DefaultExtensionRegistry _extensionRegistry;

    /**
     * Creates a new server core context.
     */
    public ScmiCore(IConfiguration configuration, IScmiApplication application) {
        _configuration = configuration;
        _application = application;
        _pluginLoader = new DefaultPluginLoader();
        _extensionRegistry = new DefaultExtensionRegistry();
    }
    
    /**
     * Starts the server. Loads and initializes all plug-ins
     */
    public void start() throws Exception {
        // Register default download handler if any; its id must be null
        Class<? extends IDownloadHandler> defaultDownloadHandler = _application.getDefaultDownloadHandler();
        if (defaultDownloadHandler != null) {
            String id = _extensionRegistry.registerDownloadHandler(defaultDownloadHandler);
            if (id != null) {
                throw new ScmiException(ErrorType.INTERNAL_ERROR, "The default download handler '" + defaultDownloadHandler.getName() + "' doesn't have the id null. The id is '" + id + "'.");
            }
        }
        _application.registerExtensions(_extensionRegistry);
        LOGGER.info("------ PLUG-INS ------");
        List<URL> plugins = _pluginLoader.findPlugins();
        // A TreeMap, so plug-ins not named in scmi.plugin.init are started in ascending id order
        // after the named ones.
        Map<String, Properties> propertiesMap = new TreeMap<String, Properties>();
        // Map plugin id to properties
        for (URL url : plugins) {
        	Properties pluginProperties = loadProperties(url);
			String pluginId = pluginProperties.getProperty(SCMI_PLUGIN_ID);
        	String implementation = pluginProperties.getProperty(SCMI_PLUGIN_IMPLEMENTATION);
            if (pluginId == null) {
                throw new IllegalStateException ("Plugin at " + url + " has no property '" + SCMI_PLUGIN_ID + "'.");
            }
            // The id check runs before the implementation check, so a duplicate id is reported
            // even if the second descriptor lacks an implementation.
            if (propertiesMap.containsKey(pluginId)) {
                throw new IllegalStateException("Two plug-ins with the id '" + pluginId + "' found.");
            }
            if (implementation == null) {
                throw new IllegalStateException ("Plugin at " + url + " has no property '" + SCMI_PLUGIN_IMPLEMENTATION + "'.");
            }
            propertiesMap.put(pluginId, pluginProperties);
        }
        // Check plug-in init order
        List<Properties> orderedProperties = new ArrayList<Properties>();
        // For example, with plug-ins a, b, c and "c, a" configured, the order is c, a, b; names
        // are trimmed, and an empty entry such as in "a,,b" fails as a missing plug-in.
        String pluginOrder = _configuration.getProperty(SCMI_PLUGIN_INIT, null);
        if (pluginOrder != null) {
            String[] pluginIds = pluginOrder.split(",");
            for (String pluginId : pluginIds) {
                pluginId = pluginId.trim();
                // remove rather than get, so a name listed twice fails on its second occurrence
                // and listed plug-ins are not added again at the end.
                Properties foundProperties = propertiesMap.remove(pluginId);
                if (foundProperties == null) {
                    throw new IllegalStateException("Plug-in '" + pluginId + "' listed in " + SCMI_PLUGIN_INIT + " does not exist.");
                }
                orderedProperties.add(foundProperties);
            }
        }
        orderedProperties.addAll(propertiesMap.values());
        // Initialize plug-ins
        for (Properties properties : orderedProperties) {
        	String pluginId = properties.getProperty(SCMI_PLUGIN_ID);
        	String implementation = properties.getProperty(SCMI_PLUGIN_IMPLEMENTATION);
            String pluginPropertyFile = properties.getProperty(SCMI_PLUGIN_PROPERTIES);
            Set<Entry<Object, Object>> entrySet = properties.entrySet();
            // Configuration properties required by the plug-in. Property name without plug-in id mapped to description string
            Map<String, String> descriptions = new HashMap<String, String>();
            // Default values for configuration properties. Property name without plug-in id mapped to default value.
            Map<String, String> defaultValues = new HashMap<String, String>();
            for (Entry<Object, Object> entry : entrySet) {
            	String key = entry.getKey().toString();
                String value = entry.getValue().toString().trim();
                // Keys starting with scmi.plugin are the descriptor's own settings; all other keys
                // must end in .description or .default, and any key without a dot makes
                // stripOffLastComponent throw.
                if (key.startsWith("scmi.plugin")) {
                	continue;
                }
                String propertyName = stripOffLastComponent(key);
                if (key.endsWith(".description")) {
                	descriptions.put(propertyName, value);
                }
                else if (key.endsWith(".default")) {
                	defaultValues.put(propertyName, value);
                    // Set default values if no value was set by some plugin
                	String fullPropertyName = pluginId + "." + propertyName;
                    if (!_configuration.hasProperty(fullPropertyName)) {
                        _configuration.setProperty(fullPropertyName, value);
                    }
                }
            }
            // Ensure that all property names that have default values also have descriptions
            for (String propertyName : defaultValues.keySet()) {
                if (!descriptions.containsKey(propertyName)) {
                    throw new IllegalStateException("Plugin " + pluginId + " has no description for property '" + propertyName + "'.");
                }
            }
            boolean pluginEnabled = true;
            if (pluginPropertyFile != null) {
                // Looked up on the classpath first, then as a file path.
                URL resource = findPropertyFile(pluginPropertyFile);
                if (resource == null) {
                    throw new IllegalStateException ("Property file '" + pluginPropertyFile + "' was not found for plugin " + pluginId);
                }
                Properties pluginProperties = loadProperties(resource);
                entrySet = pluginProperties.entrySet();
                for (Entry<Object, Object> entry : entrySet) {
                    String key = (String) entry.getKey();
                    String propertyName = pluginId + "." + key;
                    String value = entry.getValue().toString().trim();
                    // Only the trimmed value "false" disables the plug-in; "enabled" needs no
                    // description and is not copied into the configuration.
                    if (key.equals("enabled")) {
                        if (value.equals("false")) {
                        	pluginEnabled = false;
                        }
                        continue;
                    }
                    // Keys in the plug-in's property file are bare names, checked against the
                    // descriptor's descriptions and stored prefixed with the plug-in id.
                    if (!descriptions.containsKey(key)) {
                        throw new IllegalStateException ("Property '" + key + "' found in " + pluginPropertyFile + " is not supported by plug-in " + pluginId);
                    }
                    // File values overwrite defaults and any value already in the configuration.
                    _configuration.setProperty(propertyName, value);
                }
            }
            // Check that all required properties are set
            for (String propertyName : descriptions.keySet()) {
                if (!_configuration.hasProperty(pluginId + "." + propertyName)) {
                    throw new IllegalStateException("Required property '" + propertyName + "' not set for plugin " + pluginId + ". Set this property in " + pluginPropertyFile + ".");
                }
            }
            try {
            	if (pluginEnabled) {
	                @SuppressWarnings("unchecked")
	                Class<? extends IScmiPlugin> clazz = (Class<? extends IScmiPlugin>) Class.forName(implementation);
	                IScmiPlugin plugin = clazz.newInstance();
	                PluginMetaData pluginMetaData = new PluginMetaData();
	                pluginMetaData.setId(pluginId);
	                pluginMetaData.setPropertyFileName(pluginPropertyFile);
	                // The plug-in receives this core and the shared registry, which is where it
	                // registers its handler classes.
	                plugin.init(pluginMetaData, this, _extensionRegistry);
	                LOGGER.info("Plug-in '" + pluginId + "' - STARTED");
	                _plugins.put(pluginId, plugin);
            	}
            	else {
                    LOGGER.info("Plug-in '" + pluginId + "' - DISABLED (in file " + pluginPropertyFile + ")");
            	}
            }
            catch (Exception e) {
                // Any failure in loading, creating or initializing the plug-in aborts start; a
                // null exception message becomes an empty string so the text does not end in
                // "null".
                String detailedMessage = e.getMessage();
                if (detailedMessage == null) {
                    detailedMessage = "";
                }
                throw new IllegalStateException("Could not create plugin '" + pluginId + "'. " + detailedMessage, e);
            }
        }
        // The application is initialized only after every enabled plug-in has started, so it can
        // look up plug-ins with getPlugin.
        _application.init(this);
        LOGGER.info("---------------------");
    }

	/**
	 * Tries the class loader's resources first, then a file path relative to the working
	 * directory; returns null if neither exists.
	 */
	private URL findPropertyFile(String pluginPropertyFile) {
		URL resource = getClass().getClassLoader().getResource(pluginPropertyFile);
        if (resource == null) {
        	File file = new File(pluginPropertyFile);
        	if (file.exists()) {
        		try {
					resource = file.toURL();
				} catch (MalformedURLException e) {
					throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to find property file " + pluginPropertyFile, e);
				}
        	}
        }
		return resource;
	}
    
	/**
	 * Returns the key without its last dotted component, or throws IllegalArgumentException if the
	 * key has no dot.
	 */
	private String stripOffLastComponent(String key) {
		Matcher matcher = VARIABLE_PATTERN.matcher(key);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		throw new IllegalArgumentException("Could not extract variable name from " + key);
	}
	
	/**
	 * The stream is closed in the finally block whether or not load throws; an open or load
	 * failure propagates as IOException.
	 */
	private Properties loadProperties(URL url) throws IOException {
		Properties pluginProperties = new Properties();
		InputStream inputStream = url.openStream();
		try {
			pluginProperties.load(inputStream);
		}
		finally {
		    ScmiUtil.safeClose(inputStream);
		}
		return pluginProperties;
	}

    /**
     * Replaces the loader used by start, so it has effect only when called before start.
     */
    public void setPluginLoader(IPluginLoader pluginLoader) {
        _pluginLoader = pluginLoader;
    }
    
    @Override
    public IConfiguration getConfiguration() {
        return _configuration;
    }

    @Override
    public IScmiApplication getApplication() {
        return _application;
    }

    @Override
    public IScmiPlugin getPlugin(String pluginId) {
        return _plugins.get(pluginId);
    }

    /**
     * Returns the ConcurrentHashMap's live key view, which shrinks to empty after dispose.
     */
    @Override
    public Set<String> getPluginIds() {
        return _plugins.keySet();
    }
    
    @Override
    public void dispose() {
        ScmiUtil.safeDispose(_application);
        _application = null;
        for (IScmiPlugin plugin : _plugins.values()) {
            ScmiUtil.safeDispose(plugin);
        }
        _plugins.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public IDisposableIterator<? extends ScmiFile> hookFileIterator(IDisposableIterator<? extends ScmiFile> fileIterator, IFilesRequestHandler requestHandler) {
        return hookIterator(fileIterator, requestHandler.getProjectHandler(), requestHandler, requestHandler.getProjectHandler().getProjectConfiguration(), _extensionRegistry.getFileHandlers());
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public IDisposableIterator<? extends ProjectDefinition> hookProjectIterator(IDisposableIterator<? extends ProjectDefinition> iterator) {
        return hookIterator(iterator, null, null, getConfiguration(), _extensionRegistry.getProjectHandlers());
    }

    /**
     * Wraps the source iterator in one new handler instance per registered class, in list order:
     * each handler reads from the iterator built so far, so the first class sits next to the
     * source and the last is returned as the outermost iterator; an empty handler list returns the
     * source unchanged.
     */
    private <T> IDisposableIterator<? extends T> hookIterator(IDisposableIterator<? extends T> iterator, IProjectHandler projectHandler, Object requestHandler,
            IConfiguration configuration, List<Class<? extends IChainedIteratorHandler<T>>> handlers) {
        IDisposableIterator<? extends T> currentIterator = iterator;
        for (Class<? extends IChainedIteratorHandler<T>> handlerClass : handlers) {
            try {
                IChainedIteratorHandler<T> handler = handlerClass.newInstance();
                handler.init(this, projectHandler, requestHandler, configuration);
                handler.setSourceIterator(currentIterator);
                currentIterator = handler;
            } catch (RuntimeException e) {
                // On failure the chain built so far, starting at the source when the first handler
                // fails, is disposed before rethrowing, since the caller never receives it.
                ScmiUtil.safeDispose(currentIterator);
                throw e;
            } catch (Throwable e) {
                ScmiUtil.safeDispose(currentIterator);
                throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to initialize file handler " + handlerClass.getName());
            }
        }
        return currentIterator;
    }

    public DefaultExtensionRegistry getExtensionRegistry() {
        return _extensionRegistry;
    }

    @Override
    public IDisposableIterator<? extends IScmiChangeSet> hookChangeSetIterator(
            IDisposableIterator<? extends IScmiChangeSet> iterator,
            IHistoryRequestHandler requestHandler) {
        return hookIterator(iterator, requestHandler.getProjectHandler(), requestHandler, requestHandler.getProjectHandler().getProjectConfiguration(), _extensionRegistry.getChangeSetHandlers());
    }

    /**
     * Builds a new instance of each registered custom field handler in registration order; if any
     * creation or init fails, every handler built so far is disposed and the exception is thrown.
     */
    @Override
    public List<ICustomFieldHandler> createCustomFieldHandlers(IConfiguration configuration) {
        List<ICustomFieldHandler> handlers = new ArrayList<ICustomFieldHandler>();
        for (Class<? extends ICustomFieldHandler> handlerClass : getExtensionRegistry().getCustomFieldHandlers()) {
            RuntimeException exception = null;
            try {
                ICustomFieldHandler handler = handlerClass.newInstance();
                // Added before init so that a handler whose init throws is disposed along with the
                // others.
                handlers.add(handler);
                handler.init(this, configuration);
            } catch (RuntimeException e) {
                exception = e;
            } catch (Throwable e) {
                exception = new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to initialize file handler " + handlerClass.getName());
            }
            if (exception != null) {
                for (ICustomFieldHandler customFieldHandler : handlers) {
                    ScmiUtil.safeDispose(customFieldHandler);
                }
                throw exception;
            }
        }
        return handlers;
    }

    @Override
    public IProjectIteratorHandler<? extends ProjectDefinition> createProjectIteratorHandler(String serverUid, String lastProjectsCheckpoint) {
        // With no project source registered this returns null rather than throwing.
        Class<? extends IProjectIteratorHandler<? extends ProjectDefinition>> clazz = getExtensionRegistry().getProjectSource();
        if (clazz == null) {
            return null;
        }
        RuntimeException exception = null;
        IProjectIteratorHandler<? extends ProjectDefinition> handler = null;
        try {
            handler = clazz.newInstance();
            handler.init(this, serverUid, lastProjectsCheckpoint);
        } catch (RuntimeException e) {
            exception = e;
        } catch (Throwable e) {
            exception = new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to initialize project iterator handler " + clazz.getName(), e);
        }
        if (exception != null) {
            // handler may still be null here if newInstance failed.
            ScmiUtil.safeDispose(handler);
            throw exception;
        }
        return handler;
    }

    @Override
    public Map<String, IDownloadHandler> createDownloadHandlers(IProjectHandler projectHandler) {
        Map<String, IDownloadHandler> handlers = new HashMap<String, IDownloadHandler>();
        for (Class<? extends IDownloadHandler> handlerClass : getExtensionRegistry().getDownloadHandlers()) {
            RuntimeException exception = null;
            try {
                IDownloadHandler handler = handlerClass.newInstance();
                // Put into the map before init, so a handler whose init throws is disposed with
                // the rest; one whose getId throws is not in the map.
                handlers.put(handler.getId(), handler);
                handler.init(projectHandler);
            } catch (RuntimeException e) {
                exception = e;
            } catch (Throwable e) {
                exception = new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to initialize file handler " + handlerClass.getName());
            }
            if (exception != null) {
                for (IDownloadHandler handler : handlers.values()) {
                    ScmiUtil.safeDispose(handler);
                }
                throw exception;
            }
        }
        return handlers;
    }

    @Override
    public IAuthenticationHandler createAuthenticationHandler() {
        Class<? extends IAuthenticationHandler> clazz = getExtensionRegistry().getAuthenticationHandler();
        if (clazz == null) {
            return null;
        }
        RuntimeException exception = null;
        IAuthenticationHandler handler = null;
        try {
            handler = clazz.newInstance();
            handler.init(this);
        } catch (RuntimeException e) {
            exception = e;
        } catch (Exception e) {
            exception = new KasException("Failed to initialize authentication handler " + clazz.getName(), e);
        }
        if (exception != null) {
            ScmiUtil.safeDispose(handler);
            throw exception;
        }
        return handler;
    }

}
