package net.ralrolin.scmi.git.util;

/**
 * String constants used when querying parameters.
 */
public class GitConstants {

    /**
     * These values are matched as literal strings, so changing any of them changes what callers,
     * property files and parsed metadata must contain.
     */
    public static final String GIT_DOWNLOAD_ID = "git_download";
    
    /** name of filename field in parameter list. */
    public static final String PARAM_FILENAME = "filename";
    
    /** name of file URL field in parameter list. */
    public static final String PARAM_FILEURL = "fileUrl";
    
    /** name of username field in the parameter list. */
    public static final String USER_NAME = "username";

    /** name of password field in parameter list. */
    public static final String PASSWORD = "password";

    /** name of password property key in field in parameter list. */
    public static final String PASSWORD_PROPERTY_KEY = "password-prop";
    
    /** default filename for extracting auth data from */
    public static final String DEFAULT_AUTH_FILE = "default-authentication.properties";
    
    /** name of the branch property field in parameter list. */
    public static final String BRANCH_KEY = "branch";
    
    /** name of auth filename field in the parameter list. */
    public static final String PARAM_AUTHFILE = "auth-file";
    
    /** name of last changed date keyword in the SCMMetaData. */
    public static final String LAST_CHANGED_DATE_KEY = "lastChangedDate";

    /** name of last changed author keyword in the SCMMetaData. */
    public static final String LAST_CHANGED_AUTHOR_KEY = "lastChangedAuthor";

    /** name of system property for git path */
    public static final String GIT_PATH_KEY = "scmi.gitpath";
    
    /** name of file metadata flag */
    public static final String HAS_FILE_METADATA = "scmi.file.metadata";

    /** Default queue size. */
    public static final int DEFAULT_QUEUE_SIZE = 1024;

    /** FORMAT_STRING used to begin the SCM metadata. */
    public static final String FORMAT_START = "---------#--------";

    /** FORMAT_STRING used to separate elements of the SCM metadata. */
    public static final String FORMAT_SEPARATOR = "#####";

    /** FORMAT_STRING used to end the SCM metadata. */
    public static final String FORMAT_END = "#---------#--------#";

    /** ELEMENT_INFO. */
    public static final String INFO = "info";

    /** ELEMENT_CHANGESET. */
    public static final String CHANGESET = "changeset";
}
