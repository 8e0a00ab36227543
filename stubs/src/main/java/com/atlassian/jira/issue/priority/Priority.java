// Stand-in for Jira's Priority API: only the members the plug-in calls.
package com.atlassian.jira.issue.priority;

public interface Priority {

    String getId();

    String getNameTranslation();

    /** The icon's URL, relative to Jira's base URL or absolute. */
    String getIconUrl();
}
