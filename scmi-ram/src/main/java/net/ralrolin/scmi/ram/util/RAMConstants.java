package net.ralrolin.scmi.ram.util;

/**
 * A collection of constants for application.
 * Those that are read or written to config files/params are the String constant.
 * Others are primitive type constant.
 *
 */
public class RAMConstants
{
    public static final String DOWNLOAD_ID = "ram_download";

    //temporary directory for all asset downloads
    public static final String TEMP_DIR   = "tempDir";
    
    /**
     * Parameter name strings; values are looked up under these keys, not stored here.
     */
    public static final String SCMI_PORT = "scmi.port";

    public static final String SCMI_MD5  = "scmi.md5";
    
    //property names in ram.properties file
    public static final String SERVER_BASE = "ram.server.base"; 
    public static final String ROOTSERVICE_PATH = "ram.rootservice.path";
    public static final String USER_NAME = "ram.username";
    public static final String PASSWORD = "ram.password";
    public static final String PAGESIZE = "ram.assetpagesize"; 
    
    //configuration file names and project parameter names
    public static final String CONF_FILE_PATH = "ram.properties";
    public static final String FILTER_CONF_FILE_PATH = "filter.properties";
    /**
     * Pairs with RamConfiguration.loadWithPrefix, which would store filter.properties key "a" as
     * "filter.a".
     */
    public static final String FILTER_CONF_PREFIX = "filter";
    public static final String PARAM_RAM_COMMUNITY = "community";
    public static final String PARAM_RAM_ASSET = "asset";
    public static final String PARAM_FILENAME = "filename";
    public static final String PARAM_FILEURL = "fileUrl";

    //other constants
    public static final String LAST_CHANGED_DATE_KEY = "lastChangedDate";
    public static final String LAST_CHANGED_AUTHOR_KEY = "lastChangedAuthor";
    
    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    
    /**
     * Primitive, so per the class comment it is not read from configuration.
     */
    public static final int DEFAULT_QUEUE_SIZE = 512;
}
