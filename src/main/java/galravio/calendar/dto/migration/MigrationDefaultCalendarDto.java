/*
 * Copies a default-calendar entry into a flat bean of calendar ID, group name and always-add flag,
 * replacing the calendar object with its ID.
 */
package galravio.calendar.dto.migration;

import galravio.calendar.model.DefaultCalendar;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class MigrationDefaultCalendarDto {
    private long calendarId;
    private String groupName;
    private boolean alwaysAdd;

    /**
     * If the entry's calendar is null, the ID lookup throws a NullPointerException.
     */
    public static MigrationDefaultCalendarDto create(DefaultCalendar defaultCalendar) {
        return new MigrationDefaultCalendarDto(
                defaultCalendar.getCalendar().getID(),
                defaultCalendar.getGroupName(),
                defaultCalendar.getAlwaysAdd()
        );
    }
}
