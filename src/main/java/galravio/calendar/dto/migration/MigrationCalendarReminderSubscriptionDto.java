/*
 * Turns a reminder subscription into a plain bean holding only the calendar's numeric ID and the
 * user key, so the record no longer points at the calendar object.
 */
package galravio.calendar.dto.migration;

import galravio.calendar.model.CalendarReminderSubscription;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class MigrationCalendarReminderSubscriptionDto {
    private long calendarId;
    private String userKey;

    /**
     * If the subscription's calendar is null, the ID lookup throws a NullPointerException.
     */
    public static MigrationCalendarReminderSubscriptionDto create(CalendarReminderSubscription reminderSubscription) {
        return new MigrationCalendarReminderSubscriptionDto(
                reminderSubscription.getCalendar().getID(),
                reminderSubscription.getUserKey()
        );
    }
}
