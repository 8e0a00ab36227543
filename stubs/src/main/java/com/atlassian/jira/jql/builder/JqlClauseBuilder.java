// Stand-in for Jira's JqlClauseBuilder: builds a where clause (a com.atlassian.query.clause tree)
// from chained calls, e.g.
//     builder.sub().addClause(base).endsub().and().field("duedate").isNotEmpty()
//
// The builder is mutable: every call changes it and returns it, so calls made on it elsewhere
// (ignoring the return value) count too. Operands (a condition, addClause(), or a sub()..endsub()
// group) are joined by and()/or(); AND binds tighter than OR, as in JQL, so
// "a or b and c" builds a OR (b AND c). Two operands with no operator between them are ANDed.
// not() negates the next operand. An empty group (sub() then endsub() with nothing inside) adds
// nothing. buildClause() gives null when nothing was added.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

public class JqlClauseBuilder {

    /** One nesting level: its operands as OR-groups of AND-ed clauses. */
    private static final class Level {
        final List<List<Clause>> orGroups = new ArrayList<>();
        boolean negateNext;

        Level() {
            orGroups.add(new ArrayList<>());
        }

        void add(Clause clause) {
            orGroups.get(orGroups.size() - 1).add(negateNext ? new NotClause(clause) : clause);
            negateNext = false;
        }

        void or() {
            if (!orGroups.get(orGroups.size() - 1).isEmpty()) {
                orGroups.add(new ArrayList<>());
            }
        }

        Clause build() {
            List<Clause> ors = new ArrayList<>();
            for (List<Clause> group : orGroups) {
                if (group.isEmpty()) {
                    continue;
                }
                List<Clause> ands = new ArrayList<>();
                for (Clause clause : group) {
                    if (clause instanceof AndClause) {
                        ands.addAll(clause.getClauses());
                    } else {
                        ands.add(clause);
                    }
                }
                Clause and = ands.size() == 1 ? ands.get(0) : new AndClause(ands);
                if (and instanceof OrClause) {
                    ors.addAll(and.getClauses());
                } else {
                    ors.add(and);
                }
            }
            if (ors.isEmpty()) {
                return null;
            }
            return ors.size() == 1 ? ors.get(0) : new OrClause(ors);
        }
    }

    private final JqlQueryBuilder parent;
    private final Deque<Level> levels = new ArrayDeque<>();

    /** parent: the query builder this is the where part of, or null; initial: may be null. */
    JqlClauseBuilder(JqlQueryBuilder parent, Clause initial) {
        this.parent = parent;
        levels.push(new Level());
        if (initial != null) {
            addClause(initial);
        }
    }

    /** Adds the clause as one operand. */
    public JqlClauseBuilder addClause(Clause clause) {
        if (clause != null) {
            levels.peek().add(clause);
        }
        return this;
    }

    public JqlClauseBuilder and() {
        return this;
    }

    public JqlClauseBuilder or() {
        levels.peek().or();
        return this;
    }

    /** Negates the next operand. */
    public JqlClauseBuilder not() {
        Level level = levels.peek();
        level.negateNext = !level.negateNext;
        return this;
    }

    /** Opens a group (a parenthesis); endsub() closes it and adds it as one operand. */
    public JqlClauseBuilder sub() {
        levels.push(new Level());
        return this;
    }

    public JqlClauseBuilder endsub() {
        if (levels.size() == 1) {
            throw new IllegalStateException("endsub() without sub()");
        }
        Clause group = levels.pop().build();
        return addClause(group);
    }

    /** The condition for a field, by JQL name or system field id, e.g. "duedate". */
    public ConditionBuilder field(String clauseName) {
        return new ConditionBuilder(this, clauseName);
    }

    /** The condition for a custom field, by its numeric id; the clause name is "cf[id]". */
    public ConditionBuilder customField(Long customFieldId) {
        return new ConditionBuilder(this, "cf[" + customFieldId + "]");
    }

    /** project = id, or project in (ids) for several. */
    public JqlClauseBuilder project(Long... projectIds) {
        if (projectIds == null || projectIds.length == 0) {
            throw new IllegalArgumentException("project() needs at least one id");
        }
        if (projectIds.length == 1) {
            return addClause(new TerminalClause("project", Operator.EQUALS, new SingleValueOperand(projectIds[0])));
        }
        return addClause(new TerminalClause("project", Operator.IN, new MultiValueOperand(projectIds)));
    }

    /** resolution is EMPTY: the issue is not resolved. */
    public JqlClauseBuilder unresolved() {
        return addClause(new TerminalClause("resolution", Operator.IS, EmptyOperand.EMPTY));
    }

    /** updated &gt;= the date, written as epoch milliseconds. */
    public JqlClauseBuilder updatedAfter(Date date) {
        return addClause(new TerminalClause("updated", Operator.GREATER_THAN_EQUALS,
                new SingleValueOperand(date.getTime())));
    }

    /** The query builder this is the where part of (null for a stand-alone builder). */
    public JqlQueryBuilder endWhere() {
        return parent;
    }

    /** The where clause built so far, or null when empty. Every sub() must be closed. */
    public Clause buildClause() {
        if (levels.size() > 1) {
            throw new IllegalStateException("sub() without endsub()");
        }
        return levels.peek().build();
    }

    /**
     * The query: of the query builder this belongs to, or for a stand-alone builder this where
     * clause with no order.
     */
    public Query buildQuery() {
        return parent != null ? parent.buildQuery() : new QueryImpl(buildClause());
    }
}
