/*
 * Shared keys and fixed values for the connector: configuration property names, request parameter
 * names, custom field names and URL fragments.
 */
package net.ralrolin.scmi.rtc.util;

/*
 * RTC SCM connector constants
 */
public class Constants {
    public static final int RTC_QUEUE_SIZE = 512;
    /**
     * Set as the download handler id on every RTCFile built from a path, revision, date and
     * author.
     */
    public static final String DOWNLOAD_ID = "rtc_download";
    public static final String TEMP_DIR = "tempDir";

    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    
    public static final String SCMI_PORT = "scmi.port";
    public static final String SCMI_MD5 = "scmi.md5";
    
    /**
     * Read by RtcConfiguration.getReposBaseURL, which appends ccm when the value ends at the port
     * or with a slash.
     */
    public static final String SERVER_BASE = "rtc.server.base";
    public static final String ROOTSERVICE_PATH = "rtc.rootservice.path";
    public static final String USER_NAME = "rtc.username";
    public static final String PASSWORD = "rtc.password";
    
    public static final String CONF_FILE_PATH = "rtc.properties";
    public static final String FILTER_CONF_FILE_PATH = "filter.properties";
    
    public static final String FILTER_CONF_PREFIX = "filter";
        
    /**
     * Read by RtcConfiguration.getProjectAreaName; the stream parameter below is read with an
     * empty default.
     */
    public static final String PARAM_RTC_PROJ_AREA_NAME = "projectarea";
    public static final String PARAM_RTC_STREAM = "stream";
    public static final String PARAM_RTC_STREAM_ID_LIST = "streamIdList";
    
    public static final String PARAM_FILENAME = "filename";
    public static final String PARAM_FILEURL = "fileUrl";
    
    /**
     * Names of the custom date and text fields RTCFile attaches for the last commit.
     */
    public static final String LAST_CHANGED_DATE_KEY = "lastChangedDate";
    public static final String LAST_CHANGED_AUTHOR_KEY = "lastChangedAuthor";
    public static final String URL_RAWURL = "rawURL";
    
    public static final String URL_WEB_PROJECTS = "/web/projects/";
    public static final String URL_BROWSE_ELEMENT_WITH_STREAMID =  "#action=com.ibm.team.scm.browseElement&workspaceItemId=";
    public static final String URL_COMPONETID = "&componentItemId=";
    public static final String URL_FILE_ITEM = "&itemType=com.ibm.team.filesystem.FileItem&itemId=";
    
    
    
}
