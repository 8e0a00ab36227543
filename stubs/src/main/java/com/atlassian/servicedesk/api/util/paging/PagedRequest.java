// Stand-in for Jira Service Management's PagedRequest: which page to fetch.
package com.atlassian.servicedesk.api.util.paging;

public interface PagedRequest {
    /** Index of the first item, from 0. */
    int getStart();

    /** Most items on the page. */
    int getLimit();
}
