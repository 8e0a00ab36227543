// Stand-in for Jira's AndClause: true when all its clauses are true.
package com.atlassian.query.clause;

import java.util.Arrays;
import java.util.Collection;

public class AndClause extends MultiClause {

    public AndClause(Clause... clauses) {
        this(Arrays.asList(clauses));
    }

    public AndClause(Collection<? extends Clause> clauses) {
        super(clauses);
    }

    @Override
    public String getName() {
        return "AND";
    }
}
