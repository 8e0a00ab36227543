/*
 * Records, in table QFF, whether a user key has a QuickFilter marked as an active favorite.
 */
package galravio.calendar.model;

import net.java.ao.Entity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("QFF")
@Indexes({
    // Composite index for lookups by filter and user key together.
    @Index(name = "idx_filter_user", methodNames = {"getFilter", "getUserKey"})
})
public interface QuickFilterFavorite extends Entity {
    @NotNull
    QuickFilter getFilter();

    @NotNull
    String getUserKey();

    @NotNull
    boolean isActive();

    void setActive(boolean active);
}
