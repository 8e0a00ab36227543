// Stand-in for Jira's UserManager API: only the members the plug-in calls.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    /** The user with that key, or null. */
    ApplicationUser getUserByKey(String userKey);
}
