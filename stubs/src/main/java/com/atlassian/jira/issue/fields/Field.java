// Stand-in for Jira's Field API: only the members the plug-in calls.
package com.atlassian.jira.issue.fields;

public interface Field {

    /** "duedate", "summary", ... for system fields; "customfield_10000" for custom fields. */
    String getId();

    String getName();
}
