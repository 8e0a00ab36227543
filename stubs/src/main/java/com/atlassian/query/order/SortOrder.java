// Stand-in for Jira's SortOrder enum.
package com.atlassian.query.order;

public enum SortOrder {
    ASC,
    DESC
}
