// Stand-in for Jira's EmptyOperand: EMPTY, the operand of "field is EMPTY" / "field is not EMPTY".
package com.atlassian.query.operand;

public final class EmptyOperand implements Operand {

    public static final EmptyOperand EMPTY = new EmptyOperand();

    private EmptyOperand() {
    }

    @Override
    public String getDisplayString() {
        return "EMPTY";
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
