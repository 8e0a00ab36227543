/*
 * Web condition that mirrors the plugin's JSM menu setting, ignoring the user and page context and
 * querying PluginDataService on every check.
 */
package galravio.calendar.web;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.service.PluginDataService;

public class JsmMenuEnabledCondition extends AbstractWebCondition {
    private final PluginDataService pluginDataService;

    public JsmMenuEnabledCondition(PluginDataService pluginDataService) {
        this.pluginDataService = pluginDataService;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        return pluginDataService.isJsmMenuEnabled();
    }
}
