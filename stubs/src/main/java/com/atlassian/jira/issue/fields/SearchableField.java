// Stand-in for Jira's SearchableField: a field that JQL can search.
package com.atlassian.jira.issue.fields;

public interface SearchableField extends Field {
}
