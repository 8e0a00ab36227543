// Stand-in for Jira's SearchException: a checked exception for a failed issue search.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {

    public SearchException() {
        super();
    }

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
