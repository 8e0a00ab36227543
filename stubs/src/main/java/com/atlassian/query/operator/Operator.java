// Stand-in for Jira's JQL Operator enum: the comparison of a terminal clause.
package com.atlassian.query.operator;

public enum Operator {
    EQUALS("="),
    NOT_EQUALS("!="),
    GREATER_THAN(">"),
    GREATER_THAN_EQUALS(">="),
    LESS_THAN("<"),
    LESS_THAN_EQUALS("<="),
    /** The operand is a MultiValueOperand. */
    IN("in"),
    NOT_IN("not in"),
    /** Text contains. */
    LIKE("~"),
    NOT_LIKE("!~"),
    /** The operand is EmptyOperand. */
    IS("is"),
    IS_NOT("is not");

    private final String displayString;

    Operator(String displayString) {
        this.displayString = displayString;
    }

    /** The operator as JQL text. */
    public String getDisplayString() {
        return displayString;
    }
}
