// Stand-in for Jira's PagerFilter: which page of search results to return (start index and page size).
package com.atlassian.jira.web.bean;

public class PagerFilter {
    private final int start;
    private final int max;

    public PagerFilter(int start, int max) {
        if (start < 0 || max < 0) {
            throw new IllegalArgumentException("start and max must not be negative");
        }
        this.start = start;
        this.max = max;
    }

    /** The page of size max that holds the given index; its start is a multiple of max. */
    public static PagerFilter newPageAlignedFilter(int index, int max) {
        int start = max > 0 ? (Math.max(index, 0) / max) * max : 0;
        return new PagerFilter(start, max);
    }

    /** Index of the first result, from 0. */
    public int getStart() {
        return start;
    }

    /** Most results on the page. */
    public int getMax() {
        return max;
    }

    @Override
    public String toString() {
        return "PagerFilter[start=" + start + ", max=" + max + "]";
    }
}
