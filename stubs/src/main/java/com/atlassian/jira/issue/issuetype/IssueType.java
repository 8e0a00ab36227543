// Stand-in for Jira's IssueType API: only the members the plug-in calls.
package com.atlassian.jira.issue.issuetype;

public interface IssueType {

    String getId();

    String getNameTranslation();

    /** The icon's URL, relative to Jira's base URL or absolute. */
    String getIconUrl();
}
