/*
 * Key-value settings store with typed accessors for the working and temp directories, the gzip and
 * md5 options and a file URL prefix, plus a root configuration and a deep-crawl flag.
 */
package net.ralrolin.scmi;

import java.util.Map;
import java.util.Set;

public interface IConfiguration
{
	String SCMI_STATE_DIR = "scmi.stateDir";
	String SCMI_TEMP_DIR = "scmi.tempDir";
	String SCMI_DEEP_CRAWL = "scmi.deepcrawl";
	String SCMI_GZIP = "scmi.gzip";
	String SCMI_MD5 = "scmi.md5";
	String SCMI_FILE_URL_PREFIX = "scmi.fileUrlPrefix";

	boolean isIncludeMd5();
	String getWorkingDirectory();
	String getTempDirectory();
	boolean isGzipEnabled();
	void setProperty( String property, String value );
	String getProperty( String property, String defaultValue );
	/**
	 * Unlike the defaulting form, the one-argument getProperty declares IllegalStateException.
	 */
	String getProperty( String property ) throws IllegalStateException;
	Map<String, String> getProperties();
	Set<String> getPropertyNames();
	String getFileUrlPrefix();
	void setGzipEnabled( boolean enableGzip );
	void setIncludeMd5( boolean includeMd5 );
	boolean hasProperty( String key );
	Configuration getRootConfiguration();
	void registerDeepCrawl();
	boolean isDeepCrawled();
}
