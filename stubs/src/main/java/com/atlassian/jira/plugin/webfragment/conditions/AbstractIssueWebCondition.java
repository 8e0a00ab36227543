// Stand-in for Jira's AbstractIssueWebCondition: a condition on the issue in the page context.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public abstract class AbstractIssueWebCondition extends AbstractWebCondition {
    /** Reads the issue from the helper's context value "issue"; without one the fragment is hidden. */
    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        Object issue = jiraHelper == null ? null : jiraHelper.getContextParams().get("issue");
        if (!(issue instanceof Issue)) {
            return false;
        }
        return shouldDisplay(user, (Issue) issue, jiraHelper);
    }

    public abstract boolean shouldDisplay(ApplicationUser user, Issue issue, JiraHelper jiraHelper);
}
