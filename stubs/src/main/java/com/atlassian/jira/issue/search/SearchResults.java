// Stand-in for Jira's SearchResults: one page of search hits and the total number of hits.
package com.atlassian.jira.issue.search;

import java.util.List;

public class SearchResults<T> {

    private final List<T> results;
    private final int total;

    /** results: the page's hits; total: all hits, on every page. */
    public SearchResults(List<T> results, int total) {
        this.results = results;
        this.total = total;
    }

    public List<T> getResults() {
        return results;
    }

    public int getTotal() {
        return total;
    }
}
