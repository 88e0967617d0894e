/*
 * Registration points for extension classes: chained iterator handlers for files, change sets and
 * project definitions, custom field handlers, project sources, download handlers and an
 * authentication handler. Classes are passed rather than instances.
 * DefaultScmiApplication.registerExtensions receives this registry and registers nothing.
 */
package net.ralrolin.scmi;

import net.ralrolin.scmi.authentication.IAuthenticationHandler;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.plugin.IChainedIteratorHandler;
import net.ralrolin.scmi.plugin.ICustomFieldHandler;
import net.ralrolin.scmi.projectsrequest.IProjectIteratorHandler;
import net.ralrolin.scmi.protocol.ProjectDefinition;

public interface IScmiExtensionRegistry
{
	void registerFileIterator( Class<? extends IChainedIteratorHandler<ScmiFile>> iteratorHandler );
	void registerChangeSetIterator( Class<? extends IChainedIteratorHandler<IScmiChangeSet>> iteratorHandler );
	void registerProjectIterator( Class<? extends IChainedIteratorHandler<ProjectDefinition>> iteratorHandler );
	void registerCustomFieldHandler( Class<? extends ICustomFieldHandler> customFieldHandler );
	void registerProjectSource( Class<? extends IProjectIteratorHandler<? extends ProjectDefinition>> projectIterator );
	/**
	 * Unlike the other methods, it returns a String for the registered class.
	 */
	String registerDownloadHandler( Class<? extends IDownloadHandler> downloadHandlerClass );
	void registerAuthenticationHandler( Class<? extends IAuthenticationHandler> authenticationHandlerClass );
}
