package net.ralrolin.scmi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A utility class to check the allowed transitions between 
 * ProjectHandlerStatus events
 */
public class StatusTransitions {
	private static Map<ProjectHandlerStatus, Set<ProjectHandlerStatus>> _transitions = new HashMap<ProjectHandlerStatus, Set<ProjectHandlerStatus>>();
	
	/**
	 * Targets reachable from any status: 
	 * [DISPOSE, DELETE_NOTIFICATION]
	 */
	private static Set<ProjectHandlerStatus> _unconstrainedTargets = new HashSet<ProjectHandlerStatus>();

	static {
		_unconstrainedTargets.add(ProjectHandlerStatus.DISPOSE);
		_unconstrainedTargets.add(ProjectHandlerStatus.DELETE_NOTIFICATION);
		
		addTransition(ProjectHandlerStatus.NONE, ProjectHandlerStatus.FILES_REQUEST);
		addTransition(ProjectHandlerStatus.FILES_REQUEST, ProjectHandlerStatus.FILE_RETRIEVAL_COMPLETE_NOTIFICATION);
		addTransition(ProjectHandlerStatus.FILE_RETRIEVAL_COMPLETE_NOTIFICATION, ProjectHandlerStatus.HISTORY_REQUEST);
		
		// HISTORY_REQUEST may repeat itself, and NONE may jump straight to it, skipping file
		// retrieval.
		addTransition(ProjectHandlerStatus.HISTORY_REQUEST, ProjectHandlerStatus.HISTORY_REQUEST);
		addTransition(ProjectHandlerStatus.NONE, ProjectHandlerStatus.HISTORY_REQUEST);
	}
	
	/**
	 * Adds the allowed transition to the _transitions map
	 * 
	 * @param start the starting point
	 * @param end the target of the transition
	 */
	private static void addTransition(ProjectHandlerStatus start, ProjectHandlerStatus end) {
		Set<ProjectHandlerStatus> validTargets = _transitions.get(start);
		// Each start's set is created on first use, so a start added twice, like NONE, collects
		// both targets.
		if (validTargets == null) {
			validTargets = new HashSet<ProjectHandlerStatus>();
			_transitions.put(start, validTargets);
		}
		validTargets.add(end);
	}
	
	/**
	 * Checks to validate the transition between two statuses
	 *
	 * @param start the origin status
	 * @param end the destination status
	 * @return whether or not the transition is allowed
	 */
	public static boolean isValidTransition(ProjectHandlerStatus start, ProjectHandlerStatus end) {
		// Checked before the start is looked up, so DISPOSE and DELETE_NOTIFICATION pass from any
		// start, even null.
		if (_unconstrainedTargets.contains(end)) {
			return true;
		}
		
		Set<ProjectHandlerStatus> validTargets = _transitions.get(start);
		// A start with no entry, such as DISPOSE, CONNECTIONS_REQUEST or null, reaches only the
		// unconstrained targets.
		if (validTargets == null) {
			return false;
		}
		
		return validTargets.contains(end);
	}
}
