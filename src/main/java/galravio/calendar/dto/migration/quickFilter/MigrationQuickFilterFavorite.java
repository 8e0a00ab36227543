/*
 * Records one user's favourite entry for a quick filter, keeping the filter's ID, the user key and
 * the active flag. create builds it from the model, and the no-arg constructor with setters lets a
 * JSON mapper rebuild it.
 */
package galravio.calendar.dto.migration.quickFilter;

import galravio.calendar.model.QuickFilterFavorite;

public class MigrationQuickFilterFavorite {
    private Long filterId;
    private String userKey;
    private boolean active;

    public static MigrationQuickFilterFavorite create(QuickFilterFavorite favorite) {
        // Keeps only the linked filter's ID, cast to long and boxed, instead of the filter object
        // itself.
        return new MigrationQuickFilterFavorite((long) favorite.getFilter().getID(), favorite.getUserKey(), favorite.isActive());
    }

    public MigrationQuickFilterFavorite(Long filterId, String userKey, boolean active) {
        this.filterId = filterId;
        this.userKey = userKey;
        this.active = active;
    }

    public MigrationQuickFilterFavorite() {
    }

    public Long getFilterId() {
        return filterId;
    }

    public String getUserKey() {
        return userKey;
    }

    public boolean isActive() {
        return active;
    }

    public void setFilterId(Long filterId) {
        this.filterId = filterId;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
