/*
 * Read-only view of a recurrence's type, interval and weekdays, implemented by RecurrenceForm.
 */
package galravio.calendar.dto.event;

import java.time.DayOfWeek;
import java.util.Set;

public interface RecurrenceShape {
    RecurrenceType getRecurrenceType();
    Long getRecurrenceInterval();
    Set<DayOfWeek> getRecurrenceWeekDays();
}
