// Stand-in for Jira's MultiValueOperand: a list of values, for IN and NOT IN.
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Keeps an unmodifiable copy of the operands, wrapping Long or String varargs each in a
 * SingleValueOperand; display text joins them in parentheses, e.g. (10000, 10001).
 */
public class MultiValueOperand implements Operand {

    private final List<Operand> values;

    public MultiValueOperand(Collection<? extends Operand> values) {
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    public MultiValueOperand(Long... values) {
        this(toOperands(values));
    }

    public MultiValueOperand(String... values) {
        this(toOperands(values));
    }

    private static List<Operand> toOperands(Long[] values) {
        List<Operand> result = new ArrayList<>();
        for (Long value : values) {
            result.add(new SingleValueOperand(value));
        }
        return result;
    }

    private static List<Operand> toOperands(String[] values) {
        List<Operand> result = new ArrayList<>();
        for (String value : values) {
            result.add(new SingleValueOperand(value));
        }
        return result;
    }

    public List<Operand> getValues() {
        return values;
    }

    @Override
    public String getDisplayString() {
        return values.stream().map(Operand::getDisplayString).collect(Collectors.joining(", ", "(", ")"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MultiValueOperand && values.equals(((MultiValueOperand) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
