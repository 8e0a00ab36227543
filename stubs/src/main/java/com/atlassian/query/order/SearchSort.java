// Stand-in for Jira's SearchSort: one field of an ORDER BY and its direction.
//
// The field is as written: a JQL field name, a system field id ("duedate", "updated"), a
// custom field id ("customfield_10000", what the plug-in passes) or "cf[10000]".
package com.atlassian.query.order;

import com.atlassian.query.JqlText;

import java.util.Objects;

public class SearchSort {

    private final String field;
    private final SortOrder order;

    /** order null: the field's default order (ascending here). */
    public SearchSort(String field, SortOrder order) {
        this.field = Objects.requireNonNull(field, "field");
        this.order = order;
    }

    public String getField() {
        return field;
    }

    /** The direction, or null when the query gave none. */
    public SortOrder getSortOrder() {
        return order;
    }

    public boolean isReverse() {
        return order == SortOrder.DESC;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SearchSort)) {
            return false;
        }
        SearchSort other = (SearchSort) o;
        return field.equals(other.field) && order == other.order;
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, order);
    }

    @Override
    public String toString() {
        return order == null ? JqlText.quoteIfNeeded(field) : JqlText.quoteIfNeeded(field) + " " + order;
    }
}
