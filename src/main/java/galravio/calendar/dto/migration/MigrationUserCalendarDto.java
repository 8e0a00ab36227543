/*
 * Flattens a user's per-calendar entry into user key, calendar ID, display name and enabled flag,
 * dropping the calendar object for its ID.
 */
package galravio.calendar.dto.migration;

import galravio.calendar.model.UserCalendar;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class MigrationUserCalendarDto {
    private String userKey;
    private long calendarId;
    private String name;
    private boolean enabled;

    public static MigrationUserCalendarDto create(UserCalendar userCalendar) {
        // The arguments follow field declaration order because the Lombok all-args constructor
        // takes them in that order.
        return new MigrationUserCalendarDto(
                userCalendar.getUserKey(),
                userCalendar.getCalendar().getID(),
                userCalendar.getName(),
                userCalendar.isEnabled()
        );
    }
}
