/*
 * Records that a user key is subscribed to reminders of a Calendar, in table REM_SUB; neither
 * column has a setter.
 */
package galravio.calendar.model;

import net.java.ao.Entity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("REM_SUB")
@Indexes({
        // Composite index over both columns, in user-then-calendar order.
        @Index(name = "user_calendar", methodNames = {"getUserKey", "getCalendar"})
})
public interface CalendarReminderSubscription extends Entity {
    @NotNull
    String getUserKey();

    @NotNull
    Calendar getCalendar();
}
