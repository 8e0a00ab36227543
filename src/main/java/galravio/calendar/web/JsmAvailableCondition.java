/*
 * Web condition that passes whenever the factory supplies a JSM helper, regardless of the user or
 * page; the factory is asked again on each check.
 */
package galravio.calendar.web;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.jsm.JsmHelperFactory;

public class JsmAvailableCondition extends AbstractWebCondition {
    private final JsmHelperFactory jsmHelperFactory;

    public JsmAvailableCondition(JsmHelperFactory jsmHelperFactory) {
        this.jsmHelperFactory = jsmHelperFactory;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        return jsmHelperFactory.get().isPresent();
    }
}
