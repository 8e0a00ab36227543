package galravio.calendar.dto.migration;

import galravio.calendar.model.JsmCalendar;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Migration snapshot of a calendar shown in Jira Service Management, which refers to the calendar
 * by ID only.
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class MigrationJsmCalendarDto {
    private long calendarId;

    /**
     * Keeps only the calendar's ID. The row must have a calendar attached.
     */
    public static MigrationJsmCalendarDto create(JsmCalendar jsmCalendar) {
        return new MigrationJsmCalendarDto(jsmCalendar.getCalendar().getID());
    }
}
