/*
 * Web condition that shows an issue glance unless glances are disabled globally or the issue's
 * project is on the disabled list.
 */
package galravio.calendar.web;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.service.PluginDataService;

public class IssueGlanceCondition extends AbstractIssueWebCondition {

    private final PluginDataService pluginDataService;

    public IssueGlanceCondition(PluginDataService pluginDataService) {
        this.pluginDataService = pluginDataService;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, Issue issue, JiraHelper jiraHelper) {
        if (pluginDataService.isGlanceDisabled()) {
            return false;
        }
        // Disabled projects are held as strings, so the numeric project id is converted first,
        // e.g. 10000 becomes "10000", before the lookup.
        return !pluginDataService.getGlanceDisabledProjects().contains(String.valueOf(issue.getProjectId()));
    }
}
