/*
 * Web condition that passes when at least one JSM calendar record exists and either the JSM menu
 * or the JSM panel is switched on in the plugin settings.
 */
package galravio.calendar.web;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dao.JsmCalendarDao;
import galravio.calendar.service.PluginDataService;

public class JsmConfiguredCondition extends AbstractWebCondition {
    private final PluginDataService pluginDataService;
    private final JsmCalendarDao jsmCalendarDao;

    public JsmConfiguredCondition(PluginDataService pluginDataService, JsmCalendarDao jsmCalendarDao) {
        this.pluginDataService = pluginDataService;
        this.jsmCalendarDao = jsmCalendarDao;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // The count runs first, so the two settings are read only when records exist.
        return jsmCalendarDao.countAll() > 0 && (pluginDataService.isJsmMenuEnabled() || pluginDataService.isJsmPanelEnabled());
    }
}
