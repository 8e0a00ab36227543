// Stand-in for Jira's TimeZoneManager API: only the members the plug-in calls.
package com.atlassian.jira.timezone;

import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;

public interface TimeZoneManager {
    /** The user's zone, or the default zone when the user (or their setting) is absent. */
    TimeZone getTimeZoneforUser(ApplicationUser user);

    TimeZone getLoggedInUserTimeZone();

    TimeZone getDefaultTimezone();
}
