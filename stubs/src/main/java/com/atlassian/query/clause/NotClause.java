// Stand-in for Jira's NotClause: true when its clause is false.
package com.atlassian.query.clause;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Wraps one required clause, written NOT x, or NOT (x) for an AND/OR x.
 */
public class NotClause implements Clause {

    private final Clause subClause;

    public NotClause(Clause subClause) {
        this.subClause = Objects.requireNonNull(subClause, "subClause");
    }

    public Clause getSubClause() {
        return subClause;
    }

    @Override
    public String getName() {
        return "NOT";
    }

    @Override
    public List<Clause> getClauses() {
        return Collections.singletonList(subClause);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NotClause && subClause.equals(((NotClause) o).subClause);
    }

    @Override
    public int hashCode() {
        return subClause.hashCode() * 31 + 7;
    }

    @Override
    public String toString() {
        return subClause instanceof MultiClause ? "NOT (" + subClause + ")" : "NOT " + subClause;
    }
}
