// Stand-in for Jira's StatusService API: only the members the plug-in calls.
package com.atlassian.jira.bc.config;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;

public interface StatusService {

    /** The status with this id, or null when there is none. */
    Status getStatusById(ApplicationUser user, String id);
}
