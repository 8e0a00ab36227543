// Stand-in for Jira's SearchRequest (a saved filter): only the members the plug-in calls.
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

public interface SearchRequest {

    Long getId();

    String getName();

    Query getQuery();
}
