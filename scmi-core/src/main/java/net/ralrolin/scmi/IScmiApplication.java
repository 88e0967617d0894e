/*
 * Init takes the core; handleRequest serves protocol XML, handleKasRequest serves authentication
 * calls, handleDownloadCSVRequest serves servlet downloads, and dispose releases the handlers. The
 * remaining methods are factories and hooks. In DefaultScmiApplication, getMaxSupportedVersion
 * returns 4 and handleVersionRequest answers with the smaller of the requested and supported
 * versions.
 */
package net.ralrolin.scmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.projectsrequest.IProjectDefinitionsHandler;
import net.ralrolin.scmi.protocol.VersionRequest;

public interface IScmiApplication extends IDisposable
{
	void init( IScmiCore core ) throws Exception;
	void handleRequest( String address, InputStream inputStream, OutputStream outputStream ) throws IOException;
	void handleKasRequest( InputStream inputStream, Writer writer ) throws IOException;
	void handleDownloadCSVRequest( HttpServletRequest req, HttpServletResponse resp ) throws IOException;
	IConfiguration getConfiguration();
	IProjectHandlerManager getProjectHandlerManager();
	IProjectDefinitionsHandler createProjectDefinitionsHandler();
	IProjectHandler createProjectHandler();
	void handleVersionRequest( Writer writer, VersionRequest request ) throws ScmiException;
	String validateConfiguration( IConfiguration configuration );
	/**
	 * A value of 1 makes DefaultScmiApplication reject version requests as unknown.
	 */
	int getMaxSupportedVersion();
	IConfiguration createConfiguration();
	void registerExtensions( IScmiExtensionRegistry extensionRegistry );
	Class<? extends IDownloadHandler> getDefaultDownloadHandler();
}
