// Stand-in for Jira's project Version API: only the members the plug-in calls.
package com.atlassian.jira.project.version;

import java.util.Date;

public interface Version {
    Long getId();

    String getName();

    /** Null when not set. */
    Date getStartDate();

    /** Null when not set. */
    Date getReleaseDate();
}
