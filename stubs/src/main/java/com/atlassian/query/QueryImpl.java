// Stand-in for Jira's QueryImpl: a where clause, an order by and, when the query was read from
// text, that text.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

import java.util.Objects;

public class QueryImpl implements Query {

    private final Clause whereClause;
    private final OrderBy orderBy;
    private final String queryString;

    public QueryImpl(Clause whereClause) {
        this(whereClause, OrderBy.NO_ORDER, null);
    }

    public QueryImpl(Clause whereClause, OrderBy orderBy) {
        this(whereClause, orderBy, null);
    }

    /**
     * @param whereClause null matches every issue
     * @param orderBy     null for no order
     * @param queryString the JQL text the query was read from, or null when it was built
     */
    public QueryImpl(Clause whereClause, OrderBy orderBy, String queryString) {
        this.whereClause = whereClause;
        this.orderBy = orderBy == null ? OrderBy.NO_ORDER : orderBy;
        this.queryString = queryString;
    }

    @Override
    public Clause getWhereClause() {
        return whereClause;
    }

    @Override
    public OrderBy getOrderByClause() {
        return orderBy;
    }

    /** The text the query was read from; for a built query, its JQL as toString() writes it. */
    @Override
    public String getQueryString() {
        return queryString != null ? queryString : toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QueryImpl)) {
            return false;
        }
        QueryImpl other = (QueryImpl) o;
        return Objects.equals(whereClause, other.whereClause) && orderBy.equals(other.orderBy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(whereClause, orderBy);
    }

    /** The JQL text built from the structure: "where ORDER BY sorts", either part may be absent. */
    @Override
    public String toString() {
        String where = whereClause == null ? "" : whereClause.toString();
        String order = orderBy.toString();
        if (where.isEmpty()) {
            return order;
        }
        return order.isEmpty() ? where : where + " " + order;
    }
}
