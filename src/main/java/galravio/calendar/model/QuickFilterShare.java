/*
 * Shares a QuickFilter with a group by name in table QFS, each row pairing one filter with one
 * group.
 */
package galravio.calendar.model;

import net.java.ao.Entity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("QFS")
@Indexes({
        // The index puts the filter first, so all shares of one filter can be found through it.
        @Index(name = "idx_filter_group", methodNames = {"getFilter", "getGroup"})
})
public interface QuickFilterShare extends Entity {
    @NotNull
    QuickFilter getFilter();

    @NotNull
    String getGroup();
}
