// Stand-in for Jira's OrderBy: the sort fields of a query, first one first.
package com.atlassian.query.order;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class OrderBy {

    public static final OrderBy NO_ORDER = new OrderBy(Collections.emptyList());

    private final List<SearchSort> searchSorts;

    public OrderBy(Collection<SearchSort> searchSorts) {
        this.searchSorts = Collections.unmodifiableList(new ArrayList<>(searchSorts));
    }

    public List<SearchSort> getSearchSorts() {
        return searchSorts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrderBy && searchSorts.equals(((OrderBy) o).searchSorts);
    }

    @Override
    public int hashCode() {
        return searchSorts.hashCode();
    }

    /** "ORDER BY a ASC, b DESC", or "" when there are no sort fields. */
    @Override
    public String toString() {
        if (searchSorts.isEmpty()) {
            return "";
        }
        return searchSorts.stream().map(SearchSort::toString).collect(Collectors.joining(", ", "ORDER BY ", ""));
    }
}
