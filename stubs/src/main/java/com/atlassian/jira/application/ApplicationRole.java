// Stand-in for Jira's ApplicationRole API: only the members the plug-in calls.
package com.atlassian.jira.application;

import com.atlassian.crowd.embedded.api.Group;

import java.util.Set;

public interface ApplicationRole {

    Set<Group> getGroups();
}
