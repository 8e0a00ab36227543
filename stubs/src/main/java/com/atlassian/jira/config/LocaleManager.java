// Stand-in for Jira's LocaleManager API: only the members the plug-in calls.
package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public interface LocaleManager {

    Locale getLocaleFor(ApplicationUser user);
}
