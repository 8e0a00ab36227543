// Stand-in for Jira's StatusCategory API: only the members the plug-in calls.
package com.atlassian.jira.issue.status.category;

public interface StatusCategory {

    Long getId();

    String getTranslatedName();

    /** e.g. "blue-gray", "yellow", "green". */
    String getColorName();
}
