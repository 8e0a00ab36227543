/*
 * Holds a unique UUID tied to a Calendar and a user key, with a last-used time and an optional
 * event-fields string.
 */
package galravio.calendar.model;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Unique;

public interface ExportSecret extends Entity {
    @Unique
    @NotNull
    String getUuid();

    @NotNull
    Calendar getCalendar();

    @NotNull
    String getUserKey();

    /**
     * Primitive long, so a read never yields null.
     */
    @NotNull
    long getLastUsedDate();

    void setLastUsedDate(long value);

    String getEventFields();

    void setEventFields(String value);
}
