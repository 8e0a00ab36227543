// Stand-in for Jira's SearchRequestService API (saved filters): only the members the plug-in calls.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;

public interface SearchRequestService {

    /**
     * The filter as the context's user may see it, or null when it is missing or not shared
     * with that user; the reason goes to the context's error collection.
     */
    SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId);

    SharedEntitySearchResult<SearchRequest> search(JiraServiceContext serviceContext,
                                                   SharedEntitySearchParameters searchParameters,
                                                   int pagePosition, int pageWidth);
}
