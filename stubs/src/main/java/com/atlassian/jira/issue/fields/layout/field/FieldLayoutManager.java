// Stand-in for Jira's FieldLayoutManager API: only the members the plug-in calls.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;

public interface FieldLayoutManager {

    FieldLayout getFieldLayout(Issue issue);
}
