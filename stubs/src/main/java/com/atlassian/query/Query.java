// Stand-in for Jira's Query API (a JQL query): the members the plug-in calls, plus the order by
// that the search reads. QueryImpl is the implementation; the clause tree is described in
// com.atlassian.query.clause.Clause.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

public interface Query {

    /** The condition issues must meet; null matches every issue. */
    Clause getWhereClause();

    /** The sort order; never null, empty when the query gives none. */
    OrderBy getOrderByClause();

    /** The query as JQL text. */
    String getQueryString();
}
