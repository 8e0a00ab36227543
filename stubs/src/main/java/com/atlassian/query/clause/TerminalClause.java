// Stand-in for Jira's terminal clause: one comparison of a field with an operand, e.g.
// cf[10000] >= "2024-01-01", project in (10000, 10001), resolution is EMPTY.
//
// Field names are as written: system field ids or JQL names ("project", "duedate", "updated",
// "resolution"...), "cf[10000]" for a custom field by id (what the builder writes), or whatever
// JQL text named (e.g. "customfield_10000" or a custom field's name).
package com.atlassian.query.clause;

import com.atlassian.query.JqlText;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TerminalClause implements Clause {

    private final String name;
    private final Operator operator;
    private final Operand operand;

    public TerminalClause(String name, Operator operator, Operand operand) {
        this.name = Objects.requireNonNull(name, "name");
        this.operator = Objects.requireNonNull(operator, "operator");
        this.operand = Objects.requireNonNull(operand, "operand");
    }

    /** The field name. */
    @Override
    public String getName() {
        return name;
    }

    public Operator getOperator() {
        return operator;
    }

    public Operand getOperand() {
        return operand;
    }

    @Override
    public List<Clause> getClauses() {
        return Collections.emptyList();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TerminalClause)) {
            return false;
        }
        TerminalClause other = (TerminalClause) o;
        return name.equals(other.name) && operator == other.operator && operand.equals(other.operand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, operator, operand);
    }

    @Override
    public String toString() {
        return JqlText.quoteIfNeeded(name) + " " + operator.getDisplayString() + " " + operand.getDisplayString();
    }
}
