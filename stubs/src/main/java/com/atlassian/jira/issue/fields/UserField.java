// Stand-in for Jira's UserField: marks a custom field type whose value is a user or a list of users.
package com.atlassian.jira.issue.fields;

public interface UserField {
}
