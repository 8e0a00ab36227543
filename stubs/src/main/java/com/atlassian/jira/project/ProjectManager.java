// Stand-in for Jira's ProjectManager API: only the members the plug-in calls.
package com.atlassian.jira.project;

public interface ProjectManager {
    /** The project with that id, or null. */
    Project getProjectObj(Long id);
}
