// Stand-in for Jira's Status API: only the members the plug-in calls.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public interface Status {

    String getId();

    String getNameTranslation();

    StatusCategory getStatusCategory();
}
