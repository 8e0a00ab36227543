// Stand-in for Jira's JiraHome API: only the members the plug-in calls.
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {

    /** The Jira home directory. */
    File getHome();
}
