package net.ralrolin.scmi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.DeleteNotification;
import net.ralrolin.scmi.protocol.FileRetrievalCompleteNotification;
import net.ralrolin.scmi.protocol.FilesRequest;
import net.ralrolin.scmi.protocol.HistoryRequest;
import net.ralrolin.scmi.protocol.Project;

/**
 * Per-project request handler. It is handed out by the handler manager's startRequest and
 * initialised with the core, the project's configuration, the project itself and its uid.
 */
public interface IProjectHandler extends IDisposable
{
	void init( IScmiCore core, IProjectConfiguration projectConfiguration, Project project, String projectUid ) throws Exception;
	IScmiCore getCore();
	void handleDeleteNotification( Writer writer, DeleteNotification deleteNotification ) throws IOException, ScmiException;
	void handleFilesRequest( Writer writer, String address, FilesRequest filesRequest ) throws IOException, ScmiException;
	void handleFileRetrievalCompleteNotification( Writer writer, FileRetrievalCompleteNotification notification ) throws ScmiException, IOException;
	/**
	 * Returning true asks the caller to dispose this handler once the history request is answered.
	 */
	boolean handleHistoryRequest( Writer writer, HistoryRequest historyRequest ) throws IOException, ScmiException;
	/**
	 * Implementations that don't serve files may throw UnsupportedOperationException.
	 */
	void handleFile( OutputStream outputStream, Map<String, String> fileParameters ) throws UnsupportedOperationException, Exception;
	IDownloadHandler getDownloadHandler( String protocol );
	String getProjectUid();
	void dispose();
	String createMd5( ScmiFile scmiFile ) throws IOException, Exception;
	IProjectConfiguration getProjectConfiguration();
	File getProjectStateDirectory();
	File getProjectTempDirectory();
	Project getProject();

	/**
	 * Converts a project name to the posix style path form used by the protocol.
	 * Implementations with naming requirements beyond separator conversion
	 * have to provide their own conversion.
	 * @param name name to convert to Unix format
	 * @return converted name
	 */
	String convertNameToUnix( String name );
}
