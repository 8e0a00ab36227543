// Stand-in for Jira's GroupManager API: only the members the plug-in calls.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {
    /** The group of that name, or null. */
    Group getGroup(String groupName);

    Collection<String> getGroupNamesForUser(ApplicationUser user);

    /** Groups of the user with that name (the plug-in passes a user key here). */
    Collection<String> getGroupNamesForUser(String userName);
}
