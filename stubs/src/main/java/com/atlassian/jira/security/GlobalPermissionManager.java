// Stand-in for Jira's GlobalPermissionManager API: only the members the plug-in calls.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.GlobalPermissionType;
import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Option;

import java.util.Collection;

public interface GlobalPermissionManager {
    /** Grants the permission to a group; true when the grant was added. */
    boolean addPermission(GlobalPermissionType permissionType, String group);

    /** The registered permission for the key, or none when no such permission exists. */
    Option<GlobalPermissionType> getGlobalPermission(GlobalPermissionKey permissionKey);

    Collection<String> getGroupNamesWithPermission(GlobalPermissionKey permissionKey);

    /** Whether the user is in a group granted the permission. */
    boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user);
}
