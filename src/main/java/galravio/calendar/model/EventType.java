/*
 * Defines a named event type with an icon for one Calendar, together with a boolean flag that
 * marks it deleted.
 */
package galravio.calendar.model;

import lombok.NonNull;

import net.java.ao.Entity;

public interface EventType extends Entity {
    @NonNull
    Calendar getCalendar();

    void setCalendar(Calendar calendar);

    @NonNull
    String getName();

    void setName(String name);

    @NonNull
    String getIcon();

    void setIcon(String icon);

    @NonNull
    Boolean isDeleted();

    void setDeleted(Boolean value);
}
