// Stand-in for Jira's SearchService API (issue search): only the members the plug-in calls.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

public interface SearchService {

    /** Reads JQL text into a query. */
    ParseResult parseQuery(ApplicationUser searcher, String query);

    /** Checks the query's fields and values for the user. */
    MessageSet validateQuery(ApplicationUser searcher, Query query);

    /** The issues the user may see that match the query, in its order, one page of them. */
    SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager)
            throws SearchException;

    /** The query as JQL text. */
    String getJqlString(Query query);

    /** A parsed query, or the errors that kept the text from parsing. */
    class ParseResult {

        private final Query query;
        private final MessageSet errors;

        /** query is null and errors has errors when the text did not parse. */
        public ParseResult(Query query, MessageSet errors) {
            this.query = query;
            this.errors = errors;
        }

        public Query getQuery() {
            return query;
        }

        public MessageSet getErrors() {
            return errors;
        }

        public boolean isValid() {
            return errors == null || !errors.hasAnyErrors();
        }
    }
}
