// Stand-in for Jira's AvatarService API: only the members the plug-in calls.
package com.atlassian.jira.avatar;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

public interface AvatarService {

    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);

    URI getProjectAvatarURL(Project project, Avatar.Size size);
}
