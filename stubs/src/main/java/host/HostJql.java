// Part of the stand-in host: reads JQL text into the query structure of com.atlassian.query, as
// Jira's SearchService.parseQuery does. It reads comparisons (=, !=, >, >=, <, <=, ~, !~, in,
// not in, is, is not), EMPTY/NULL, value lists, functions such as currentUser() (kept as the
// text "currentUser()"), AND/OR/NOT (also &&, ||, !) with parentheses, AND binding tighter than
// OR, and ORDER BY field [ASC|DESC], .... Words need no quotes unless they hold spaces or
// operator characters. Blank text is a query without a condition.
package host;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class HostJql {
    /** The text did not parse; the message says where, as Jira's does. */
    static final class ParseException extends Exception {
        ParseException(String message) {
            super(message);
        }
    }

    private enum Type { WORD, STRING, OPERATOR, LPAREN, RPAREN, COMMA, EOF }

    private record Token(Type type, String text, int position) {
        boolean is(String keyword) {
            return type == Type.WORD && text.equalsIgnoreCase(keyword);
        }
    }

    private static final String SPECIAL = "()=!<>~,\"'|&";
    /**
     * Only these nine words are refused unquoted here. Jira reserves many more, such as select and
     * limit, and asks for them to be quoted.
     */
    private static final List<String> RESERVED = List.of("and", "or", "not", "empty", "null", "in", "is", "order", "by");

    private final List<Token> tokens = new ArrayList<>();
    private int next;

    private HostJql(String text) throws ParseException {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder value = new StringBuilder();
                int start = i++;
                while (i < text.length() && text.charAt(i) != c) {
                    if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                        i++;
                    }
                    value.append(text.charAt(i++));
                }
                if (i >= text.length()) {
                    throw error("The quoted string starting at character " + (start + 1) + " is not closed.");
                }
                i++;
                tokens.add(new Token(Type.STRING, value.toString(), start));
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(new Token(c == '(' ? Type.LPAREN : c == ')' ? Type.RPAREN : Type.COMMA, String.valueOf(c), i++));
            } else if (text.startsWith("&&", i) || text.startsWith("||", i)) {
                tokens.add(new Token(Type.WORD, c == '&' ? "and" : "or", i));
                i += 2;
            } else if ("=!<>~".indexOf(c) >= 0) {
                int start = i++;
                if (i < text.length() && (text.charAt(i) == '=' || (c == '!' && text.charAt(i) == '~'))) {
                    i++;
                }
                String operator = text.substring(start, i);
                tokens.add(operator.equals("!") ? new Token(Type.WORD, "not", start) : new Token(Type.OPERATOR, operator, start));
            } else if (SPECIAL.indexOf(c) >= 0) {
                throw error("The character '" + c + "' is a reserved JQL character (line 1, character " + (i + 1) + ").");
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && SPECIAL.indexOf(text.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(new Token(Type.WORD, text.substring(start, i), start));
            }
        }
        tokens.add(new Token(Type.EOF, "", text.length()));
    }

    /** The query the text reads as; its getQueryString() is the text. */
    static Query parse(String text) throws ParseException {
        String jql = text == null ? "" : text;
        HostJql parser = new HostJql(jql);
        Clause where = parser.peek().type == Type.EOF || parser.peek().is("order") ? null : parser.or();
        OrderBy orderBy = parser.orderBy();
        if (parser.peek().type != Type.EOF) {
            throw parser.expected("'AND', 'OR' or 'ORDER BY'");
        }
        return new QueryImpl(where, orderBy, jql);
    }

    private Token peek() {
        return tokens.get(next);
    }

    private Token take() {
        return tokens.get(next++);
    }

    private static ParseException error(String message) {
        return new ParseException("Error in the JQL Query: " + message);
    }

    private ParseException expected(String what) {
        Token token = peek();
        String got = token.type == Type.EOF ? "the end of the query" : "'" + token.text + "'";
        return error("Expecting " + what + " but got " + got + ". (line 1, character " + (token.position + 1) + ")");
    }

    private Clause or() throws ParseException {
        List<Clause> clauses = new ArrayList<>();
        clauses.add(and());
        while (peek().is("or")) {
            take();
            clauses.add(and());
        }
        return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
    }

    private Clause and() throws ParseException {
        List<Clause> clauses = new ArrayList<>();
        clauses.add(not());
        while (peek().is("and")) {
            take();
            clauses.add(not());
        }
        return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
    }

    private Clause not() throws ParseException {
        if (peek().is("not")) {
            take();
            return new NotClause(not());
        }
        if (peek().type == Type.LPAREN) {
            take();
            Clause inside = or();
            if (take().type != Type.RPAREN) {
                next--;
                throw expected("')'");
            }
            return inside;
        }
        return terminal();
    }

    private String fieldName(String what) throws ParseException {
        Token token = peek();
        boolean reserved = token.type == Type.WORD && RESERVED.contains(token.text.toLowerCase(Locale.ROOT));
        if (token.type != Type.STRING && (token.type != Type.WORD || reserved)) {
            throw expected(what);
        }
        return take().text;
    }

    private Clause terminal() throws ParseException {
        String field = fieldName("a field name");
        Operator operator = operator();
        Operand operand;
        if (operator == Operator.IS || operator == Operator.IS_NOT) {
            if (!peek().is("empty") && !peek().is("null")) {
                throw expected("EMPTY or NULL");
            }
            take();
            operand = EmptyOperand.EMPTY;
        } else if (operator == Operator.IN || operator == Operator.NOT_IN) {
            if (peek().type != Type.LPAREN) {
                throw expected("'('");
            }
            take();
            List<Operand> values = new ArrayList<>();
            values.add(value());
            while (peek().type == Type.COMMA) {
                take();
                values.add(value());
            }
            if (peek().type != Type.RPAREN) {
                throw expected("',' or ')'");
            }
            take();
            operand = new MultiValueOperand(values);
        } else {
            operand = value();
        }
        return new TerminalClause(field, operator, operand);
    }

    private Operator operator() throws ParseException {
        Token token = peek();
        if (token.type == Type.OPERATOR) {
            take();
            switch (token.text) {
                case "=": return Operator.EQUALS;
                case "!=": return Operator.NOT_EQUALS;
                case ">": return Operator.GREATER_THAN;
                case ">=": return Operator.GREATER_THAN_EQUALS;
                case "<": return Operator.LESS_THAN;
                case "<=": return Operator.LESS_THAN_EQUALS;
                case "~": return Operator.LIKE;
                case "!~": return Operator.NOT_LIKE;
                default: next--;
            }
        } else if (token.is("in")) {
            take();
            return Operator.IN;
        } else if (token.is("is")) {
            take();
            if (peek().is("not")) {
                take();
                return Operator.IS_NOT;
            }
            return Operator.IS;
        } else if (token.is("not") && tokens.get(next + 1).is("in")) {
            next += 2;
            return Operator.NOT_IN;
        }
        // Jira also knows WAS, WAS NOT, WAS IN, WAS NOT IN and CHANGED. Here they fail with this
        // error.
        throw expected("an operator ('=', '!=', '<', '>', '<=', '>=', '~', '!~', 'IN', 'NOT IN', 'IS' or 'IS NOT')");
    }

    /** A word, a quoted string, EMPTY/NULL or a function call. */
    private Operand value() throws ParseException {
        Token token = peek();
        if (token.is("empty") || token.is("null")) {
            take();
            return EmptyOperand.EMPTY;
        }
        if (token.type == Type.STRING) {
            return new SingleValueOperand(take().text);
        }
        boolean reserved = token.type == Type.WORD && RESERVED.contains(token.text.toLowerCase(Locale.ROOT));
        if (token.type != Type.WORD || reserved) {
            throw expected("a value");
        }
        take();
        if (peek().type == Type.LPAREN) {
            take();
            List<String> arguments = new ArrayList<>();
            while (peek().type != Type.RPAREN) {
                if (peek().type != Type.WORD && peek().type != Type.STRING) {
                    throw expected("a function argument or ')'");
                }
                arguments.add(take().text);
                if (peek().type == Type.COMMA) {
                    take();
                }
            }
            take();
            // Jira gives a FunctionOperand for a call. Here it is a SingleValueOperand holding the
            // call's text.
            return new SingleValueOperand(token.text + "(" + String.join(", ", arguments) + ")");
        }
        if (token.text.matches("\\d{1,18}")) {
            return new SingleValueOperand(Long.valueOf(token.text));
        }
        return new SingleValueOperand(token.text);
    }

    private OrderBy orderBy() throws ParseException {
        if (!peek().is("order")) {
            return OrderBy.NO_ORDER;
        }
        take();
        if (!peek().is("by")) {
            throw expected("'BY'");
        }
        take();
        List<SearchSort> sorts = new ArrayList<>();
        do {
            if (!sorts.isEmpty()) {
                take();
            }
            String field = fieldName("a field name to sort by");
            SortOrder order = null;
            if (peek().is("asc") || peek().is("desc")) {
                order = SortOrder.valueOf(take().text.toUpperCase(Locale.ROOT));
            }
            sorts.add(new SearchSort(field, order));
        } while (peek().type == Type.COMMA);
        return new OrderBy(sorts);
    }
}
