// Stand-in for Jira's GetException: a checked exception for a failed lookup.
package com.atlassian.jira.exception;

public class GetException extends Exception {

    public GetException() {
        super();
    }

    public GetException(String message) {
        super(message);
    }

    public GetException(String message, Throwable cause) {
        super(message, cause);
    }
}
