// Stand-in for Jira's JqlQueryBuilder: builds a Query (com.atlassian.query.QueryImpl) from a where
// part (JqlClauseBuilder) and an order-by part (JqlOrderByBuilder).
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

public class JqlQueryBuilder {

    private final JqlClauseBuilder whereBuilder;
    private final JqlOrderByBuilder orderByBuilder;

    private JqlQueryBuilder(Query query) {
        this.whereBuilder = new JqlClauseBuilder(this, query == null ? null : query.getWhereClause());
        this.orderByBuilder = new JqlOrderByBuilder(this, query == null ? null : query.getOrderByClause());
    }

    /** A builder for a new query with no condition and no order. */
    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder(null);
    }

    /** A builder that starts with the query's where clause and order by. */
    public static JqlQueryBuilder newBuilder(Query query) {
        return new JqlQueryBuilder(query);
    }

    /** A stand-alone where builder, empty. Its buildQuery() gives a query without order. */
    public static JqlClauseBuilder newClauseBuilder() {
        return new JqlClauseBuilder(null, null);
    }

    /**
     * A stand-alone where builder that starts with the query's where clause (the order by is
     * dropped); conditions added after and()/or() combine with that clause as one operand.
     */
    public static JqlClauseBuilder newClauseBuilder(Query query) {
        return new JqlClauseBuilder(null, query == null ? null : query.getWhereClause());
    }

    /** The where part of this query. */
    public JqlClauseBuilder where() {
        return whereBuilder;
    }

    /** The order-by part of this query. */
    public JqlOrderByBuilder orderBy() {
        return orderByBuilder;
    }

    public Query buildQuery() {
        return new QueryImpl(whereBuilder.buildClause(), orderByBuilder.buildOrderBy());
    }
}
