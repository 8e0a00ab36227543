// Stand-in for Jira's OrderableField: a field that can be placed on a screen.
package com.atlassian.jira.issue.fields;

public interface OrderableField extends Field {
}
