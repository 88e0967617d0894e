/*
 * Shared core behind the application: it holds the configuration and the plugins by id, and
 * supplies factories for custom field handlers, project iterator handlers, download handlers and
 * the authentication handler. Each hook method takes an iterator of files, change sets or project
 * definitions and returns an iterator of the same element kind.
 */
package net.ralrolin.scmi;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralrolin.scmi.authentication.IAuthenticationHandler;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.filesrequest.IFilesRequestHandler;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.plugin.ICustomFieldHandler;
import net.ralrolin.scmi.plugin.IScmiPlugin;
import net.ralrolin.scmi.projectsrequest.IProjectIteratorHandler;
import net.ralrolin.scmi.protocol.ProjectDefinition;

public interface IScmiCore extends IDisposable
{
	IConfiguration getConfiguration();
	IScmiApplication getApplication();
	IScmiPlugin getPlugin( String pluginId );
	Set<String> getPluginIds();
	IDisposableIterator<? extends ScmiFile> hookFileIterator( IDisposableIterator<? extends ScmiFile> iterator, IFilesRequestHandler filesHandler );
	IDisposableIterator<? extends IScmiChangeSet> hookChangeSetIterator( IDisposableIterator<? extends IScmiChangeSet> iterator, IHistoryRequestHandler historyHandler );
	List<ICustomFieldHandler> createCustomFieldHandlers( IConfiguration projectConfig );
	IProjectIteratorHandler<? extends ProjectDefinition> createProjectIteratorHandler( String sourceId, String projectId );
	IDisposableIterator<? extends ProjectDefinition> hookProjectIterator( IDisposableIterator<? extends ProjectDefinition> iterator );
	Map<String, IDownloadHandler> createDownloadHandlers( IProjectHandler projectHandler );
	/**
	 * DefaultScmiApplication.init calls this once; a null result makes KAS and CSV download
	 * requests fail with KasException.
	 */
	IAuthenticationHandler createAuthenticationHandler();
}
