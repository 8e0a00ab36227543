// Stand-in for Jira's SharedEntitySearchContext: what a shared-entity search is for.
package com.atlassian.jira.sharing.search;

public enum SharedEntitySearchContext {
    USE
}
