// Stand-in for Jira's FieldScreenRendererFactory API: only the members the plug-in calls.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.operation.IssueOperation;

public interface FieldScreenRendererFactory {

    /** The screen the issue shows for this operation (e.g. edit). */
    FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation issueOperation);
}
