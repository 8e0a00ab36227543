// Stand-in for Jira's SharedEntityColumn: the columns a shared-entity search can sort by.
package com.atlassian.jira.sharing;

public enum SharedEntityColumn {
    NAME
}
