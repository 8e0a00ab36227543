// Stand-in for Jira's ProjectComponent API: only the members the plug-in calls.
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent {

    String getName();
}
