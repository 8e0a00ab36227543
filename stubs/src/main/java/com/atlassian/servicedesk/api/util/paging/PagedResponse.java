// Stand-in for Jira Service Management's PagedResponse API: only the members the plug-in calls.
package com.atlassian.servicedesk.api.util.paging;

public interface PagedResponse<T> {
    /** Number of items on this page. */
    int size();
}
