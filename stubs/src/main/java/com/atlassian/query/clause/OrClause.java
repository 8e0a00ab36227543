// Stand-in for Jira's OrClause: true when any of its clauses is true.
package com.atlassian.query.clause;

import java.util.Arrays;
import java.util.Collection;

public class OrClause extends MultiClause {

    public OrClause(Clause... clauses) {
        this(Arrays.asList(clauses));
    }

    public OrClause(Collection<? extends Clause> clauses) {
        super(clauses);
    }

    @Override
    public String getName() {
        return "OR";
    }
}
