/*
 * Gives typed getters and setters over a string key/value store that subclasses supply through
 * getProperty(key, default), setProperty and getPropertyNames. Flags are stored as "true"/"false"
 * text and read back with Boolean.parseBoolean, so any other text reads as false. Unset
 * directories fall back to absolute paths resolved against the JVM's current directory.
 */
package net.ralrolin.scmi;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class to provide a default implementation of some configuration properties and methods
 *
 */
public abstract class AbstractConfiguration implements IConfiguration {

    /**
     * Returned by getFileUrlPrefix while SCMI_FILE_URL_PREFIX has no value.
     */
    public static final String DEFAULT_FILE_URL_PREFIX = "/file";

    /**
     * Only an absent value or "disabled" means not deep-crawled; see isDeepCrawled.
     */
    private final String DEEP_CRAWL_ENABLED = "enabled";
    private final String DEEP_CRAWL_DISABLED = "disabled";

    /**
     * Builds a new map on each call; a listed name with no value makes the strict getProperty
     * throw IllegalStateException.
     */
    public final Map<String, String> getProperties() {
        Map<String, String> properties = new HashMap<String, String>();
        Set<String> propertyNames = getPropertyNames();
        for (String name : propertyNames) {
            properties.put(name, getProperty(name));
        }
        return properties;
    }

    /**
     * Passing null as the default turns an unset property into an IllegalStateException, not a
     * null result.
     */
    public final String getProperty(String property) throws IllegalStateException {
        String value = getProperty(property, null);
        if (value == null) {
            throw new IllegalStateException("Property " + property + " is not set.");
        }
        return value;
    }

    public final void setIncludeMd5(boolean includeMd5) {
        setProperty(SCMI_MD5, Boolean.toString(includeMd5));
    }

    public final void setWorkingDirectory(String workingDirectory) {
        setProperty(SCMI_STATE_DIR, workingDirectory);
    }

    public final String getWorkingDirectory() {
        // The fallback path is resolved at call time, so it follows the JVM's current directory.
        return getProperty(SCMI_STATE_DIR, new File("stateDir").getAbsolutePath());
    }

    public final String getTempDirectory() {
        return getProperty(SCMI_TEMP_DIR, new File("tempDir").getAbsolutePath());
    }

    public final void setTempDirectory(String tempDirectory) {
        setProperty(SCMI_TEMP_DIR, tempDirectory);
    }

    public final void setGzipEnabled(boolean gzipEnabled) {
        setProperty(SCMI_GZIP, Boolean.toString(gzipEnabled));
    }

    public final boolean isGzipEnabled() {
        return Boolean.parseBoolean(getProperty(SCMI_GZIP, "false"));
    }

    public final void setFileUrlPrefix(String prefix) {
        setProperty(SCMI_FILE_URL_PREFIX, prefix);
    }

    public final String getFileUrlPrefix() {
        return getProperty(SCMI_FILE_URL_PREFIX, DEFAULT_FILE_URL_PREFIX);
    }

    public final boolean isIncludeMd5() {
        return Boolean.parseBoolean(getProperty(SCMI_MD5, "false"));
    }

    public final boolean hasProperty(String propertyName) {
        return getProperty(propertyName, null) != null;
    }

    public final void registerDeepCrawl() {
        setProperty(SCMI_DEEP_CRAWL, DEEP_CRAWL_ENABLED);
    }

    public final boolean isDeepCrawled() {
        // Any stored value other than "disabled", for example "yes", counts as deep-crawled.
        return !getProperty(SCMI_DEEP_CRAWL, DEEP_CRAWL_DISABLED).equals(DEEP_CRAWL_DISABLED);
    }
}
