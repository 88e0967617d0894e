/*
 * Holds fetched issues keyed by uid in a HashMap, together with a cap on how many may be held.
 * IssuesIterator compares the stored count with the cap to size each request, and it lowers the
 * cap when the tracker runs out of results.
 */
package net.ralrolin.scmi.jira;

import java.util.HashMap;
import java.util.Map;

import net.ralrolin.scmi.issuetracking.RalrolinIssue;

public class Issues {
	private Map<String, RalrolinIssue> _issues;
	private int _maxIssues;
	
	public Issues(int maxIssues) {
		_maxIssues = maxIssues;
		_issues = new HashMap<String, RalrolinIssue>();
	}
	
	public int getMaxIssues() {
		return _maxIssues;
	}
	
	public int getNumIssues() {
		return _issues.size();
	}
	
	public void setMaxIssues(int maxIssues) {
		_maxIssues = maxIssues;
	}
    
    public void addIssue(String key, RalrolinIssue issue) {
    	_issues.put(key, issue);
    }
    
    public boolean containsIssue(String key) {
    	return _issues.containsKey(key);
    }
	
	public Map<String, RalrolinIssue> getIssues() {
		return _issues;
	}
	
    public RalrolinIssue getIssue(String key) {
    	return _issues.get(key);
    }

}
