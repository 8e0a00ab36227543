// Stand-in for Jira's JiraServiceContext API: only the members the plug-in calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/** The user a service call runs as, and the errors the call reports. */
public interface JiraServiceContext {

    ApplicationUser getLoggedInApplicationUser();

    ErrorCollection getErrorCollection();
}
