// Stand-in for Jira's AbstractWebCondition: base of the plug-in's web-fragment conditions.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public abstract class AbstractWebCondition {
    /** Whether the fragment is shown to the user (null when anonymous). */
    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
