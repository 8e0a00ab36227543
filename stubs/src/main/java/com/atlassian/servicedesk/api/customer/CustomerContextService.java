// Stand-in for Jira Service Management's CustomerContextService API: only the members the plug-in calls.
package com.atlassian.servicedesk.api.customer;

import com.atlassian.servicedesk.api.util.NoExceptionsCallable;

public interface CustomerContextService {
    /** Runs the callable in customer context and returns its result. */
    <T> T runInCustomerContext(NoExceptionsCallable<T> callable);
}
