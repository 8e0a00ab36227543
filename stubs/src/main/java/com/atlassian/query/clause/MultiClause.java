// Stand-in helper (not a Jira type): the common part of AndClause and OrClause.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Keeps AND/OR children as an unmodifiable, never empty copy; toString() parenthesizes nested
 * nodes of the other kind.
 */
public abstract class MultiClause implements Clause {

    private final List<Clause> clauses;

    protected MultiClause(Collection<? extends Clause> clauses) {
        if (clauses == null || clauses.isEmpty()) {
            throw new IllegalArgumentException(getName() + " needs at least one clause");
        }
        this.clauses = Collections.unmodifiableList(new ArrayList<>(clauses));
    }

    @Override
    public List<Clause> getClauses() {
        return clauses;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && clauses.equals(((MultiClause) o).clauses);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + clauses.hashCode();
    }

    @Override
    public String toString() {
        return clauses.stream()
                .map(c -> c instanceof MultiClause && c.getClass() != getClass() ? "(" + c + ")" : c.toString())
                .collect(Collectors.joining(" " + getName() + " "));
    }
}
