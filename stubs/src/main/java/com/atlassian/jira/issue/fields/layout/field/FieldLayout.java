// Stand-in for Jira's FieldLayout API (a field configuration): only the members the plug-in calls.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayout {

    FieldLayoutItem getFieldLayoutItem(String fieldId);
}
