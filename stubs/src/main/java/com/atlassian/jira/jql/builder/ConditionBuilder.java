// Stand-in for Jira's ConditionBuilder: the comparison for one field, returned by
// JqlClauseBuilder.field(...)/customField(...). Each method adds the clause to that builder and
// returns it.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

public class ConditionBuilder {

    private final JqlClauseBuilder builder;
    private final String clauseName;

    ConditionBuilder(JqlClauseBuilder builder, String clauseName) {
        this.builder = builder;
        this.clauseName = clauseName;
    }

    /** field &gt;= value */
    public JqlClauseBuilder gtEq(String value) {
        return builder.addClause(compare(Operator.GREATER_THAN_EQUALS, value));
    }

    /** field &lt;= value */
    public JqlClauseBuilder ltEq(String value) {
        return builder.addClause(compare(Operator.LESS_THAN_EQUALS, value));
    }

    /**
     * field &gt;= start AND field &lt;= end, as one operand; a null bound is left out. Both
     * null is an error.
     */
    public JqlClauseBuilder range(String start, String end) {
        if (start == null && end == null) {
            throw new IllegalArgumentException("range needs a start or an end");
        }
        if (start == null) {
            return ltEq(end);
        }
        if (end == null) {
            return gtEq(start);
        }
        return builder.addClause(new AndClause(
                compare(Operator.GREATER_THAN_EQUALS, start), compare(Operator.LESS_THAN_EQUALS, end)));
    }

    /** field is EMPTY */
    public JqlClauseBuilder isEmpty() {
        return builder.addClause(new TerminalClause(clauseName, Operator.IS, EmptyOperand.EMPTY));
    }

    /** field is not EMPTY */
    public JqlClauseBuilder isNotEmpty() {
        return builder.addClause(new TerminalClause(clauseName, Operator.IS_NOT, EmptyOperand.EMPTY));
    }

    private Clause compare(Operator operator, String value) {
        return new TerminalClause(clauseName, operator, new SingleValueOperand(value));
    }
}
