// Stand-in for Jira Service Management's NoExceptionsCallable: a callable that throws no checked exception.
package com.atlassian.servicedesk.api.util;

@FunctionalInterface
public interface NoExceptionsCallable<T> {
    T call();
}
