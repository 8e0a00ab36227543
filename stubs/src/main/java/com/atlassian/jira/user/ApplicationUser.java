// Stand-in for Jira's ApplicationUser API: only the members the plug-in calls.
package com.atlassian.jira.user;

public interface ApplicationUser {
    /** Stable key of the user. */
    String getKey();

    /** User name (login). */
    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
