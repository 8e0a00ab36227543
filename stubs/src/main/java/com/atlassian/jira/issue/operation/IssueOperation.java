// Stand-in for Jira's IssueOperation: an operation on an issue (create, edit, view...).
package com.atlassian.jira.issue.operation;

public interface IssueOperation {

    /** The i18n key of the operation's name. */
    String getNameKey();
}
