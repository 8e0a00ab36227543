// Stand-in for Jira's JiraWebActionSupport: base of the plug-in's web actions; the user and locale
// come from the JiraAuthenticationContext that ComponentAccessor hands out.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public class JiraWebActionSupport {
    /** Runs the action and names the view to render. */
    public String execute() throws Exception {
        return "success";
    }

    /** The signed-in user, or null when anonymous. */
    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    public Locale getLocale() {
        return ComponentAccessor.getJiraAuthenticationContext().getLocale();
    }
}
