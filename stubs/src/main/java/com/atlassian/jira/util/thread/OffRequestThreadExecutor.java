// Stand-in for Jira's OffRequestThreadExecutor API: only the members the plug-in calls.
package com.atlassian.jira.util.thread;

import com.atlassian.jira.user.ApplicationUser;

public interface OffRequestThreadExecutor {
    /** Runs the task as the given user. */
    void execute(ApplicationUser user, Runnable runnable);
}
