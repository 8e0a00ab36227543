// Stand-in for Jira's NavigableField API (a field shown in issue lists): only the members the
// plug-in calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.Map;

public interface NavigableField extends Field {

    /** The issue's value of this field as HTML for a list column; empty when it has none. */
    String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map<String, Object> displayParams, Issue issue);
}
