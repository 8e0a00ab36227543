// Stand-in for Jira's OffRequestThreadExecutorImpl: runs a task on the calling thread with the given
// user signed in, then restores the previous user.
package com.atlassian.jira.util.thread;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

public class OffRequestThreadExecutorImpl implements OffRequestThreadExecutor {
    private final JiraAuthenticationContext authenticationContext;

    public OffRequestThreadExecutorImpl(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void execute(ApplicationUser user, Runnable runnable) {
        ApplicationUser previous = authenticationContext.getLoggedInUser();
        authenticationContext.setLoggedInUser(user);
        try {
            runnable.run();
        } finally {
            authenticationContext.setLoggedInUser(previous);
        }
    }
}
