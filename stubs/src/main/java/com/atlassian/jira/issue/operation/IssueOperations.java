// Stand-in for Jira's IssueOperations: the operation constants the plug-in uses.
package com.atlassian.jira.issue.operation;

public final class IssueOperations {

    public static final IssueOperation EDIT_ISSUE_OPERATION = () -> "admin.issue.operations.edit";

    private IssueOperations() {
    }
}
