package net.ralrolin.scmi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.ralrolin.scmi.server.ScmiServer;

import org.apache.log4j.Logger;

public final class Configuration extends AbstractConfiguration {

    private static final Logger logger = Logger.getLogger(Configuration.class);

    /**
     * ConcurrentHashMap rejects null values, so setProperty with a null value throws
     * NullPointerException.
     */
    private volatile Map<String, String> _properties = new ConcurrentHashMap<String, String>();

    public void setProperty(String property, String value) {
        _properties.put(property, value);
    }

    /**
     * {@inheritDoc}
     */
    public String getProperty(String key, String defaultValue) {
        String value = _properties.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Adds the properties in the given file to the current configuration. The file
     * will be looked up in the file system as well as in the class path as resource.
     * If no file is found an exception will be thrown.
     *
     * @param propertyFilename a property filename to load properties from, following Java's default property file format.
     * @throws IOException if the file could not be read (check the permissions).
     * @throws FileNotFoundException if there is no file with the given name.
     */
    public void addProperties(String propertyFilename) throws IOException, FileNotFoundException {
        // A null filename is ignored and loads nothing.
        if (propertyFilename != null) {
            InputStream is = null;
            File propFile = new File(propertyFilename);

            logger.info("Loading properties from " + propFile.getAbsolutePath());

            // A file at this path wins; the class path, as an absolute resource name, is tried
            // only when no such file exists.
            if (propFile.exists()) {
                is = new FileInputStream(propFile);
            }
            else {
                is = ScmiServer.class.getResourceAsStream("/" + propertyFilename);
                if (is == null) {
                    throw new FileNotFoundException("File not found: " + propertyFilename);
                }
            }

            Properties p = new Properties();
            try {
                p.load(is);
            } finally {
                is.close();
            }

            for (Map.Entry<Object, Object> entry : p.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                // Keys already set, including from earlier files, are replaced by this file's
                // values.
                setProperty(key, value);
            }
        }
    }

    /**
     * Overwrites every currently known property with the trimmed value of the system
     * property of the same name, if such a system property is set.
     */
    public void overwriteWithSystemProperties() {
        // Only keys returned here are overwritten; system properties with no matching key are
        // never added.
        Map<String, String> properties = getProperties();
        for (String key : properties.keySet()) {
            String systemProperty = System.getProperty(key);
            if (systemProperty != null) {
                setProperty(key, systemProperty.trim());
            }
        }
    }

    public Set<String> getPropertyNames() {
        // Live view: later changes to the configuration show through it.
        return _properties.keySet();
    }

    public Configuration getRootConfiguration() {
        return this;
    }

}
