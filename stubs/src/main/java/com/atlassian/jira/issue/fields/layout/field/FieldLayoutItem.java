// Stand-in for Jira's FieldLayoutItem: one field's entry in a field configuration.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
}
