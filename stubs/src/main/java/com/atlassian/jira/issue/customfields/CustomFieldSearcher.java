// Stand-in for Jira's CustomFieldSearcher: a custom field without one cannot be searched.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldSearcher {
}
