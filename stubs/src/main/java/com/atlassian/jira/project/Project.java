// Stand-in for Jira's Project API: only the members the plug-in calls.
package com.atlassian.jira.project;

public interface Project {
    Long getId();

    String getKey();

    String getName();
}
