// Stand-in for Jira's ApplicationRoleManager API: only the members the plug-in calls.
package com.atlassian.jira.application;

import java.util.Set;

public interface ApplicationRoleManager {

    Set<ApplicationRole> getRoles();
}
