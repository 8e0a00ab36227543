// Stand-in for Jira's ApplicationProperties API: only the members the plug-in calls.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {

    /** The text value of the property, or null when it is not set. */
    String getString(String key);
}
