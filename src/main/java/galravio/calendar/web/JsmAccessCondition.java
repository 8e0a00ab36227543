/*
 * Web condition that passes only when a JSM helper is available and that helper reports service
 * desks available to the viewing user.
 */
package galravio.calendar.web;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.jsm.JsmHelper;
import galravio.calendar.jsm.JsmHelperFactory;

import java.util.Optional;

public class JsmAccessCondition extends AbstractWebCondition {
    private final JsmHelperFactory jsmHelperFactory;

    public JsmAccessCondition(JsmHelperFactory jsmHelperFactory) {
        this.jsmHelperFactory = jsmHelperFactory;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        Optional<JsmHelper> jsmHelper = jsmHelperFactory.get();
        // The helper is fetched on every check; an empty Optional short-circuits to false before
        // get() is called.
        return jsmHelper.isPresent() && jsmHelper.get().hasAvailableServiceDesks(applicationUser);
    }
}
