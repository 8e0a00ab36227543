// Stand-in for Jira's JiraAuthenticationContext API: only the members the plug-in calls.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public interface JiraAuthenticationContext {
    /** The user of the current thread, or null when anonymous. */
    ApplicationUser getLoggedInUser();

    void setLoggedInUser(ApplicationUser user);

    Locale getLocale();
}
