// Stand-in for Jira's JqlOrderByBuilder: collects the sort fields of a JqlQueryBuilder's query.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.List;

public class JqlOrderByBuilder {

    private final JqlQueryBuilder parent;
    private final List<SearchSort> searchSorts = new ArrayList<>();

    JqlOrderByBuilder(JqlQueryBuilder parent, OrderBy initial) {
        this.parent = parent;
        if (initial != null) {
            searchSorts.addAll(initial.getSearchSorts());
        }
    }

    /** Adds a sort field after those already there; the name is kept as given. */
    public JqlOrderByBuilder add(String fieldName, SortOrder order) {
        searchSorts.add(new SearchSort(fieldName, order));
        return this;
    }

    /** Adds a sort on the updated date. */
    public JqlOrderByBuilder updatedDate(SortOrder order) {
        return add("updated", order);
    }

    public OrderBy buildOrderBy() {
        return new OrderBy(searchSorts);
    }

    /** The whole query of the JqlQueryBuilder this belongs to. */
    public Query buildQuery() {
        return parent.buildQuery();
    }
}
