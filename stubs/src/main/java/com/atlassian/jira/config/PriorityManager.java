// Stand-in for Jira's PriorityManager API: only the members the plug-in calls.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;

public interface PriorityManager {

    /** The priority with this id, or null when there is none. */
    Priority getPriority(String id);
}
