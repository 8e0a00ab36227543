/*
 * Adapts an Event to the RecurrenceShape view. The type and interval pass straight through, while
 * the stored week-day text is parsed into a set of DayOfWeek values anew on each call.
 */
package galravio.calendar.dto.event;

import galravio.calendar.model.Event;

import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class RecurrenceShapeEventWrapper implements RecurrenceShape {
    private final Event event;

    public RecurrenceShapeEventWrapper(Event event) {
        this.event = event;
    }

    @Override
    public RecurrenceType getRecurrenceType() {
        return event.getRecurrenceType();
    }

    @Override
    public Long getRecurrenceInterval() {
        return event.getRecurrenceInterval();
    }

    @Override
    public Set<DayOfWeek> getRecurrenceWeekDays() {
        // Expects comma-separated exact enum names, so "MONDAY,FRIDAY" gives {MONDAY, FRIDAY}.
        // DayOfWeek.valueOf throws IllegalArgumentException on spaces or lowercase, and a repeated
        // name collapses in the set.
        return Arrays.stream(event.getRecurrenceWeekDaysString().split(","))
                .map(DayOfWeek::valueOf)
                .collect(Collectors.toSet());
    }
}
