// Stand-in for Jira's IssueTypeService API: only the members the plug-in calls.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.ApplicationUser;
import io.atlassian.fugue.Option;

public interface IssueTypeService {

    /** The issue type with this id that the user may see, or none. */
    Option<IssueType> getIssueType(ApplicationUser user, String id);
}
