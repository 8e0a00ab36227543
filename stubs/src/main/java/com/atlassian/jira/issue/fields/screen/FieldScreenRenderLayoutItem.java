// Stand-in for Jira's FieldScreenRenderLayoutItem API: only the members the plug-in calls.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;

public interface FieldScreenRenderLayoutItem {

    /** Whether the field is shown on the screen for this issue. */
    boolean isShow(Issue issue);
}
