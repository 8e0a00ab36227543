/*
 * Marks a Calendar using one required reference column, which has no setter.
 */
package galravio.calendar.model;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface JsmCalendar extends Entity {
    @NotNull
    Calendar getCalendar();
}
