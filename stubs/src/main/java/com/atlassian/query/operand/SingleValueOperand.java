// Stand-in for Jira's SingleValueOperand: one value, either text or a number.
//
// Numbers are ids (project = 10000) or, against a date field, an instant in epoch
// milliseconds (what JqlClauseBuilder.updatedAfter(Date) writes). Text against a date field is
// a date "yyyy-MM-dd" or a date-time "yyyy-MM-dd HH:mm".
package com.atlassian.query.operand;

import com.atlassian.query.JqlText;

import java.util.Objects;

public class SingleValueOperand implements Operand {

    private final String stringValue;
    private final Long longValue;

    public SingleValueOperand(String stringValue) {
        this.stringValue = Objects.requireNonNull(stringValue, "stringValue");
        this.longValue = null;
    }

    public SingleValueOperand(Long longValue) {
        this.stringValue = null;
        this.longValue = Objects.requireNonNull(longValue, "longValue");
    }

    /** The text value, or null when the value is a number. */
    public String getStringValue() {
        return stringValue;
    }

    /** The number value, or null when the value is text. */
    public Long getLongValue() {
        return longValue;
    }

    /** The value as text, whichever kind it is. */
    public String getValue() {
        return longValue != null ? longValue.toString() : stringValue;
    }

    @Override
    public String getDisplayString() {
        return longValue != null ? longValue.toString() : JqlText.quoteIfNeeded(stringValue);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SingleValueOperand)) {
            return false;
        }
        SingleValueOperand other = (SingleValueOperand) o;
        return Objects.equals(stringValue, other.stringValue) && Objects.equals(longValue, other.longValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stringValue, longValue);
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
