// Stand-in for Jira's NotFoundException: an unchecked exception for something that does not exist.
package com.atlassian.jira.exception;

public class NotFoundException extends RuntimeException {

    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }
}
