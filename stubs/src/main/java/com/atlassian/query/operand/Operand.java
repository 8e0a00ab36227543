// Stand-in for Jira's Operand API: the right-hand side of a terminal clause. The kinds are
// SingleValueOperand (one text or number), MultiValueOperand (a list, for IN) and EmptyOperand
// (EMPTY, for IS / IS NOT).
package com.atlassian.query.operand;

public interface Operand {

    /** The operand as JQL text. */
    String getDisplayString();
}
