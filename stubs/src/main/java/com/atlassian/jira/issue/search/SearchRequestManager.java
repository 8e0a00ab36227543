// Stand-in for Jira's SearchRequestManager API: only the members the plug-in calls.
package com.atlassian.jira.issue.search;

public interface SearchRequestManager {

    /** The saved filter with this id, whoever may see it, or null. */
    SearchRequest getSearchRequestById(Long id);
}
