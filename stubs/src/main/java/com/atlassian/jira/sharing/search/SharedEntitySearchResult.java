// Stand-in for Jira's SharedEntitySearchResult: one page of matching entities plus the total match count.
package com.atlassian.jira.sharing.search;

import java.util.Collections;
import java.util.List;

public class SharedEntitySearchResult<E> {
    private final List<E> results;
    private final int totalResultCount;

    public SharedEntitySearchResult(List<E> results, int totalResultCount) {
        this.results = Collections.unmodifiableList(results);
        this.totalResultCount = totalResultCount;
    }

    public List<E> getResults() {
        return results;
    }

    public int getTotalResultCount() {
        return totalResultCount;
    }
}
