// Stand-in for Jira's Clause API: a node of a query's where clause.
//
// The tree has four kinds of node, all in this package:
//   TerminalClause  a comparison: field name, Operator, Operand, e.g. duedate >= "2024-01-01"
//                   (getClauses() is empty);
//   AndClause       true when all of getClauses() are true (one or more children);
//   OrClause        true when any of getClauses() is true (one or more children);
//   NotClause       true when getSubClause() (also getClauses().get(0)) is false.
// Walk it with instanceof on these classes. toString() gives the node as JQL text: AND binds
// tighter than OR, and a nested AND/OR inside the other kind is written in parentheses.
package com.atlassian.query.clause;

import java.util.List;

public interface Clause {

    /** The field name for a TerminalClause; "AND", "OR" or "NOT" otherwise. */
    String getName();

    /** The child clauses; empty for a TerminalClause. */
    List<Clause> getClauses();

    /** The clause as JQL text. */
    @Override
    String toString();
}
