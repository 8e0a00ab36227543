// Stand-in for Jira's SharedEntitySearchParameters: the criteria of a shared-entity (saved filter) search.
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.sharing.SharedEntityColumn;

public interface SharedEntitySearchParameters {
    enum TextSearchMode {
        WILDCARD
    }

    /** Text the entity name is matched against, or null for any name. */
    String getName();

    TextSearchMode getTextSearchMode();

    SharedEntityColumn getSortColumn();

    boolean isAscendingSort();

    SharedEntitySearchContext getEntitySearchContext();
}
