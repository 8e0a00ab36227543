// Stand-in for Jira's SharedEntitySearchParametersBuilder: collects search criteria into SharedEntitySearchParameters.
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.sharing.SharedEntityColumn;

/**
 * Only four criteria can be set here, while Jira's builder can also set description, owner user
 * name, favourite and share-type criteria, which this stub cannot express.
 */
public class SharedEntitySearchParametersBuilder {
    private String name;
    private SharedEntitySearchParameters.TextSearchMode textSearchMode;
    private SharedEntityColumn sortColumn;
    private boolean ascendingSort = true;
    private SharedEntitySearchContext entitySearchContext;

    public SharedEntitySearchParametersBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public SharedEntitySearchParametersBuilder setTextSearchMode(SharedEntitySearchParameters.TextSearchMode textSearchMode) {
        this.textSearchMode = textSearchMode;
        return this;
    }

    public SharedEntitySearchParametersBuilder setSortColumn(SharedEntityColumn sortColumn, boolean ascending) {
        this.sortColumn = sortColumn;
        this.ascendingSort = ascending;
        return this;
    }

    public SharedEntitySearchParametersBuilder setEntitySearchContext(SharedEntitySearchContext entitySearchContext) {
        this.entitySearchContext = entitySearchContext;
        return this;
    }

    public SharedEntitySearchParameters toSearchParameters() {
        return new Parameters(name, textSearchMode, sortColumn, ascendingSort, entitySearchContext);
    }

    private static final class Parameters implements SharedEntitySearchParameters {
        private final String name;
        private final TextSearchMode textSearchMode;
        private final SharedEntityColumn sortColumn;
        private final boolean ascendingSort;
        private final SharedEntitySearchContext entitySearchContext;

        Parameters(String name, TextSearchMode textSearchMode, SharedEntityColumn sortColumn,
                   boolean ascendingSort, SharedEntitySearchContext entitySearchContext) {
            this.name = name;
            this.textSearchMode = textSearchMode;
            this.sortColumn = sortColumn;
            this.ascendingSort = ascendingSort;
            this.entitySearchContext = entitySearchContext;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public TextSearchMode getTextSearchMode() {
            return textSearchMode;
        }

        @Override
        public SharedEntityColumn getSortColumn() {
            return sortColumn;
        }

        @Override
        public boolean isAscendingSort() {
            return ascendingSort;
        }

        @Override
        public SharedEntitySearchContext getEntitySearchContext() {
            return entitySearchContext;
        }
    }
}
