package net.ralrolin.scmi;

import com.thoughtworks.xstream.XStreamException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.ralrolin.scmi.authentication.IAuthenticationHandler;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.exception.KasException;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.projectsrequest.DefaultProjectDefinitionsHandler;
import net.ralrolin.scmi.projectsrequest.IProjectDefinitionsHandler;
import net.ralrolin.scmi.protocol.DeleteNotification;
import net.ralrolin.scmi.protocol.ErrorResponse;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.FileRetrievalCompleteNotification;
import net.ralrolin.scmi.protocol.FilesRequest;
import net.ralrolin.scmi.protocol.HistoryRequest;
import net.ralrolin.scmi.protocol.ProjectsRequest;
import net.ralrolin.scmi.protocol.VersionRequest;
import net.ralrolin.scmi.protocol.VersionResponse;
import net.ralrolin.scmi.protocol.VersionedObject;
import net.ralrolin.scmi.protocol.kas.AccessGroupsRequest;
import net.ralrolin.scmi.protocol.kas.AuthenticateUserRequest;
import net.ralrolin.scmi.server.ProjectUidGenerator;
import net.ralrolin.scmi.util.FileBufferedOutputStream;
import net.ralrolin.scmi.util.KasUtil;
import net.ralrolin.scmi.util.Log4jBridgeWriter;
import net.ralrolin.scmi.util.ScmiUtil;
import net.ralrolin.scmi.util.Utf8Writer;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Handles SCMI and KAS requests for the core. The methods near the end are factory and override
 * points; they return defaults that subclasses replace.
 */
public class DefaultScmiApplication implements IScmiApplication
{
	private static final Logger logger = Logger.getLogger( DefaultScmiApplication.class );
	private static final int MAX_RESPONSE_LOG_SIZE = 1024;
	
	private IProjectHandlerManager _handlerManager;
	private File _responseBufferDirectory;
	private IScmiCore _core;
	private IAuthenticationHandler _authenticationHandler;

	/**
	 * Runs once before any request. The handler manager is created here only if
	 * setProjectHandlerManager has not already supplied one.
	 */
	public void init( final IScmiCore core ) throws Exception
	{
		_core = core;
		
		if ( _handlerManager == null ) // may already be set via setProjectHandlerManager
		{
			_handlerManager = new ProjectHandlerManager( _core );
		}
		
		_authenticationHandler = createAuthenticationHandler();
		if ( _authenticationHandler != null )
		{
			_authenticationHandler.init( _core );
		}
		
		// The response buffer directory is wiped at every init, so buffered responses left from an
		// earlier run are thrown away.
		_responseBufferDirectory = new File( _core.getConfiguration().getTempDirectory(), "responses" );
		try
		{
			// A failed delete is only logged. Startup goes on, and mkdirs still tries to make sure
			// the directory exists.
			FileUtils.deleteDirectory( _responseBufferDirectory );
		}
		catch( IOException e )
		{
			logger.error( String.format( "Could not delete temp directory %s because: %s", _responseBufferDirectory.getPath(), e.getMessage() ) );
		}
		_responseBufferDirectory.mkdirs();
	}

	public void setProjectHandlerManager( final IProjectHandlerManager handlerManager )
	{
		_handlerManager = handlerManager;
	}
	
	/**
	 * The response is buffered through a file rather than streamed straight out. That way an error
	 * part way through can discard the partial output with reset() and send a clean error response
	 * instead.
	 */
	public void handleRequest( final String server, final InputStream inputStream, final OutputStream outputStream ) throws IOException
	{
		final FileBufferedOutputStream bufferedOutputStream = new FileBufferedOutputStream( _responseBufferDirectory, outputStream );
		final Writer utf8Writer = new Utf8Writer( bufferedOutputStream );
		final Writer writer = new Log4jBridgeWriter( logger, Level.TRACE, MAX_RESPONSE_LOG_SIZE, utf8Writer );
		IProjectHandler projectHandler = null;
		String projectUid = null;
		// Stays 1 unless the request is a VersionedObject. An unparseable request therefore gets
		// its error response in version 1.
		int protocolVersion = 1;
		
		try
		{
			// unmarshal the request
			final Object requestElement = ScmiUtil.unmarshal( inputStream );
			logger.info( "Received request: " + requestElement.getClass().getName() );
			
			if ( requestElement instanceof VersionedObject )
			{
				final VersionedObject versionedObject = (VersionedObject) requestElement;
				protocolVersion = versionedObject.getVersion();
				logger.info( "Request version: " + protocolVersion );
			}
			
			if ( requestElement instanceof VersionRequest )
			{
				final VersionRequest request = (VersionRequest) requestElement;
				
				handleVersionRequest( writer, request );
			}
			else if ( requestElement instanceof ProjectsRequest )
			{
				final ProjectsRequest request = (ProjectsRequest) requestElement;
				final IProjectDefinitionsHandler projectListHandler = createProjectDefinitionsHandler();
				
				// make sure we support project lists
				if ( projectListHandler == null )
				{
					throw new ScmiException( ErrorType.PROJECTS_NOT_SUPPORTED, "This scmi does not support project lists." );
				}
				
				try
				{
					projectListHandler.init( _core );
					projectListHandler.handleProjectsRequest( writer, request );
				}
				finally
				{
					// see if the handler wants to be disposed of
					ScmiUtil.safeDispose( projectListHandler );
				}
			}
			else if ( requestElement instanceof FilesRequest )
			{
				final FilesRequest filesRequest = (FilesRequest) requestElement;
				
				projectUid = ProjectUidGenerator.createProjectUid( filesRequest.getProject() );
				projectHandler = _handlerManager.startRequest( filesRequest.getProject(), projectUid, true );
				
				// process the files request!
				projectHandler.handleFilesRequest( writer, server, filesRequest );
			}
			else if ( requestElement instanceof DeleteNotification )
			{
				final DeleteNotification deleteNotification = (DeleteNotification) requestElement;
				
				projectUid = ProjectUidGenerator.createProjectUid( deleteNotification.getProject() );
				projectHandler = _handlerManager.startRequest( deleteNotification.getProject(), projectUid, false );
				projectHandler.handleDeleteNotification( writer, deleteNotification );
				
				// tell the handler manager that the project handler is going away
				_handlerManager.disposeProjectHandler( projectHandler );
			}
			else if ( requestElement instanceof FileRetrievalCompleteNotification )
			{
				final FileRetrievalCompleteNotification notification = (FileRetrievalCompleteNotification) requestElement;
				
				projectUid = ProjectUidGenerator.createProjectUid( notification.getProject() );
				projectHandler = _handlerManager.startRequest( notification.getProject(), projectUid, false );
				projectHandler.handleFileRetrievalCompleteNotification( writer, notification );
			}
			else if ( requestElement instanceof HistoryRequest )
			{
				final HistoryRequest historyRequest = (HistoryRequest) requestElement;
				logger.info( "History request with last history checkpoint=" + historyRequest.getLastHistoryCheckpoint() );
				
				projectUid = ProjectUidGenerator.createProjectUid( historyRequest.getProject() );
				projectHandler = _handlerManager.startRequest( historyRequest.getProject(), projectUid, false );
				if ( projectHandler.handleHistoryRequest( writer, historyRequest ) )
				{
					// the handler asked to be disposed of after the history request
					_handlerManager.disposeProjectHandler( projectHandler );
				}
			}
			else
			{
				logger.error( "Cannot handle " + requestElement.getClass().getName() );
				ScmiUtil.marshal( writer, ScmiUtil.createErrorResponse( 1, ErrorType.PROTOCOL_ERROR, "I don't know about this request." ) );
			}
		}
		catch( XStreamException e )
		{
			// Parse errors pass false, so a project handler is not disposed. None can have been
			// started when unmarshalling fails.
			logger.error( "Unrecognized request. " + e.getMessage(), e );
			bufferedOutputStream.reset(); // delete whatever junk data we may have created
			sendErrorResponse( writer, projectHandler, false, ScmiUtil.createErrorResponse( protocolVersion, ErrorType.PROTOCOL_ERROR, "Unknown request: " + e.getMessage() ), e );
		}
		catch( ScmiException e )
		{
			logger.error( "Failed to create response.", e );
			bufferedOutputStream.reset(); // delete whatever junk data we may have created
			// Handler failures dispose the project handler, so the next request for the project
			// starts with a fresh one.
			sendErrorResponse( writer, projectHandler, true, ScmiUtil.createErrorResponse( protocolVersion, e.getErrorType(), e.getMessage() ), e );
		}
		catch( OutOfMemoryError t )
		{
			logger.error( "Failed to create response.", t );
			bufferedOutputStream.reset(); // delete whatever junk data we may have created
			sendErrorResponse( writer, projectHandler, true, ScmiUtil.createErrorResponse( protocolVersion, ErrorType.OUT_OF_MEMORY_ERROR, "The SCMI is running out of memory.", t ), t );
		}
		catch( Throwable t )
		{
			logger.error( "Failed to create response.", t );
			bufferedOutputStream.reset(); // delete whatever junk data we may have created
			sendErrorResponse( writer, projectHandler, true, ScmiUtil.createErrorResponse( protocolVersion, ErrorType.INTERNAL_ERROR, "An unexpected exception occured.", t ), t );
		}
		finally
		{
			// close the response writer
			ScmiUtil.safeClose( writer );
			
			// let the handler manager know the project handler is done with the request
			if ( projectUid != null ) _handlerManager.finishRequest( projectUid );
		}

		ScmiUtil.safeClose( utf8Writer );
	}
	
	/**
	 * Unlike handleRequest, failures are not turned into an error response. They escape as
	 * KasException, and other runtime exceptions pass through unchanged.
	 */
	public void handleKasRequest( InputStream inputStream, Writer writer )
	{
		// make sure we support authentication
		if ( _authenticationHandler == null )
		{
			throw new KasException( "No authentication handler registered." );
		}

		int protocolVersion = 1;
		
		try
		{
			// unmarshal the request
			final Object requestElement = KasUtil.unmarshal( inputStream );
			logger.info( "Received request: " + requestElement.getClass().getName() );
			
			if ( requestElement instanceof VersionedObject )
			{
				final VersionedObject versionedObject = (VersionedObject) requestElement;
				protocolVersion = versionedObject.getVersion();
				logger.info( "Request version: " + protocolVersion );
			}
			
			if ( requestElement instanceof AuthenticateUserRequest )
			{
				final AuthenticateUserRequest request = (AuthenticateUserRequest) requestElement;
				
				_authenticationHandler.handleAuthenticateUserRequest( writer, request );
			}
			else if ( requestElement instanceof AccessGroupsRequest )
			{
				final AccessGroupsRequest request = (AccessGroupsRequest) requestElement;
				
				_authenticationHandler.handleAccessGroupsRequest( writer, request );
			}
			else
			{
				throw new KasException( "I don't know about this request: " + requestElement.getClass().getName() );
			}
		}
		catch( XStreamException e )
		{
			throw new KasException( "Unrecognized request. " + e.getMessage(), e );
		}
		catch( RuntimeException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			throw new KasException( e.getMessage(), e );
		}
	}

	/**
	 * CSV downloads are served by the authentication handler. Any failure, checked or not, comes
	 * back wrapped in a KasException.
	 */
	public void handleDownloadCSVRequest(HttpServletRequest req, HttpServletResponse resp) 
	{
		// make sure we support authentication
		if ( _authenticationHandler == null )
		{
			throw new KasException( "No authentication handler registered." );
		}

		try 
		{
			_authenticationHandler.doDownloadCSV(req, resp);
		} 
		catch (Exception e) 
		{
			throw new KasException(e.getMessage(),e);
		}
	}

	private IAuthenticationHandler createAuthenticationHandler()
	{
		return _core.createAuthenticationHandler();
	}
	
	/**
	 * Disposes the project handler only when asked to and when one was started. It then writes the
	 * error response through the same writer as a normal response.
	 */
	private void sendErrorResponse(
		final Writer writer,
		final IProjectHandler projectHandler,
		final boolean disposeProjectHandler,
		final ErrorResponse response,
		final Throwable t )
	{
		// see if we need to tell the handler manager that the project handler is going away
		if ( disposeProjectHandler && projectHandler != null )
			_handlerManager.disposeProjectHandler( projectHandler );

		// send the message back to the client
		ScmiUtil.marshal( writer, response );
	}

	/**
	 * The manager is disposed before the authentication handler. Both fields are cleared, so the
	 * application can't serve requests after this.
	 */
	public void dispose()
	{
		ScmiUtil.safeDispose( _handlerManager );
		_handlerManager = null;
		ScmiUtil.safeDispose( _authenticationHandler );
		_authenticationHandler = null;		
	}
	
	public final IConfiguration getConfiguration()
	{
		return _core.getConfiguration();
	}
	
	public IProjectHandlerManager getProjectHandlerManager()
	{
		return _handlerManager;
	}
	
	/**
	 * A client asking for version 6 against a maximum of 4 is answered with 4. A client asking for
	 * 2 is answered with 2.
	 */
	public void handleVersionRequest( final Writer writer, final VersionRequest request ) throws ScmiException
	{
		// treat the version request the same as the protocol error would have been sent for a normal scmi
		if ( getMaxSupportedVersion() == 1 )
		{
			throw new ScmiException( ErrorType.PROTOCOL_ERROR, "Unknown request: version-request." );
		}
		
		final VersionResponse response = new VersionResponse();

		// store the minimum of the requested version and max version
		final int protocolVersion = Math.min( request.getVersion(), getMaxSupportedVersion() );
		response.setVersion( protocolVersion );
		ScmiUtil.marshal( writer, response );
	}

	public String validateConfiguration( final IConfiguration configuration )
	{
		// you can override this function to have a fatal check on your config!
		return null;
	}
	
	public int getMaxSupportedVersion()
	{
		// you can override this function to change the supported protocol versions
		return 4;
	}

	public IConfiguration createConfiguration()
	{
		// you can override this function to use your custom configuration
		return new Configuration();
	}

	/**
	 * A new handler is created, initialised and disposed for every projects request. Returning
	 * null makes projects requests fail with PROJECTS_NOT_SUPPORTED.
	 */
	public IProjectDefinitionsHandler createProjectDefinitionsHandler()
	{
		// you can override this function if you want your own projects listing
		return new DefaultProjectDefinitionsHandler();
	}
	
	public void registerExtensions( final IScmiExtensionRegistry extensionRegistry )
	{
		// you can override this function if you want to customize plugins in code rather than config
	}

	public IProjectHandler createProjectHandler()
	{
		// you can override this function if you want to create a project handler without passing it into core
		return null;
	}

	public Class<? extends IDownloadHandler> getDefaultDownloadHandler()
	{
		return null;
	}
}
