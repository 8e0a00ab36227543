/*
 * Pairs an Event with an occurrence value to record a deleted occurrence; neither column has a
 * setter.
 */
package galravio.calendar.model;

import net.java.ao.Entity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;

@Indexes({
    // Composite index for lookups by event and occurrence together.
    @Index(name = "event-occurr", methodNames = {"getEvent", "getOccurrence"})
})
public interface DeletedEvent extends Entity {

    @NotNull
    Event getEvent();

    @NotNull
    Long getOccurrence();
}
