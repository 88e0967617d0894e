/*
 * Holds the string keys under which filter settings are looked up: directory and file include and
 * exclude lists, the sub-filter switch and the projects.
 */
package net.ralrolin.scmi.svn;

public class FilterKey {
	
	public static final String DIRS_INCLUDE = "dirs.include";
	public static final String DIRS_EXCLUDE = "dirs.exclude";
	public static final String FILES_INCLUDE = "files.include";
	public static final String FILES_EXCLUDE = "files.exclude";
	public static final String SUB_FILTER = "subfilters.enabled";
	public static final String PROJECTS = "projects";

}
