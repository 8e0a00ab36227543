// Stand-in for Jira Service Management's SimplePagedRequest: a PagedRequest holding start and limit.
package com.atlassian.servicedesk.api.util.paging;

public class SimplePagedRequest implements PagedRequest {
    /** The first item only. */
    public static final SimplePagedRequest ONE = new SimplePagedRequest(0, 1);

    private final int start;
    private final int limit;

    public SimplePagedRequest(int start, int limit) {
        if (start < 0 || limit < 0) {
            throw new IllegalArgumentException("start and limit must not be negative");
        }
        this.start = start;
        this.limit = limit;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "SimplePagedRequest[start=" + start + ", limit=" + limit + "]";
    }
}
