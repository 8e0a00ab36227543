// Stand-in for Jira's MutableIssue API: the plug-in only reads it as an Issue.
package com.atlassian.jira.issue;

public interface MutableIssue extends Issue {
}
