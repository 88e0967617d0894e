/*
 * Starts the SCMI server for local debugging by setting four system properties to fixed local
 * paths and the Git application class name, then passing the arguments to ScmiServer.main.
 */
package net.ralrolin.scmi.server;

public class GitScmiServerDebug {

    private static String SCMI_HOME = "/Users/developer/Downloads/git/git-scmi";
    private static String GIT_APPLICATION = "net.ralrolin.scmi.git.GitApplication";
    private static String GIT_PROPERTIES = "/Users/developer/Workspaces/workspace/kng/git-scmi/.bak/core/src/main/resources/git.properties";
    private static String SCMI_AUTH = "/Users/developer/Workspaces/workspace/kng/git-scmi/.bak/core/src/main/resources/default-authentication.properties";

    public static void main(String[] args) throws Exception {
    	// The properties are set first, so they are already in place when ScmiServer.main starts.
    	setProperties();
        ScmiServer.main(args);
    }

    public static void setProperties() {
    	System.setProperty("scmi.home", SCMI_HOME);
    	System.setProperty("scmi.application", GIT_APPLICATION);
    	System.setProperty("scmi.properties", GIT_PROPERTIES);
    	System.setProperty("default-authentication.properties", SCMI_AUTH);
    }
}
