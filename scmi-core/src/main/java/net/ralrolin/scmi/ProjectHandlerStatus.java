package net.ralrolin.scmi;

/**
 * An enum that defines the available ProjectHandlerStatus values
 */
public enum ProjectHandlerStatus {
	/**
	 * StatusTransitions, not declaration order, decides which moves between these are allowed.
	 */
	NONE, FILES_REQUEST, FILE_RETRIEVAL_COMPLETE_NOTIFICATION, DELETE_NOTIFICATION, HISTORY_REQUEST, DISPOSE, CONNECTIONS_REQUEST;
}
