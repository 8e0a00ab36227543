/*
 * Captures one user's reminder settings as a flat bean, copying the timed and all-day notification
 * type, value and offset, plus the all-day time, field by field from the model. The static create
 * method builds it from a model object, while the Lombok constructors and setters let other code
 * build or fill it without one.
 */
package galravio.calendar.dto.migration;

import galravio.calendar.model.ReminderAllDayType;
import galravio.calendar.model.ReminderConfiguration;
import galravio.calendar.model.ReminderTimedType;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class MigrationReminderConfigurationDto {
    private String userKey;
    private ReminderTimedType timedNotificationType;
    /**
     * The Integer and Long wrapper fields can hold null, so an unset value is carried as null
     * rather than as zero.
     */
    private Integer timedNotificationValue;
    private ReminderAllDayType allDayNotificationType;
    private Integer allDayNotificationValue;
    private String allDayNotificationTime;
    private Long timedOffset;
    private Long allDayOffset;

    public static MigrationReminderConfigurationDto create(ReminderConfiguration reminderConfiguration) {
        // Lombok's all-args constructor takes its parameters in field declaration order, so these
        // arguments must follow that order; reordering the two Long offsets or the two Integer
        // values would compile but swap their data.
        return new MigrationReminderConfigurationDto(
                reminderConfiguration.getUserKey(),
                reminderConfiguration.getTimedNotificationType(),
                reminderConfiguration.getTimedNotificationValue(),
                reminderConfiguration.getAllDayNotificationType(),
                reminderConfiguration.getAllDayNotificationValue(),
                reminderConfiguration.getAllDayNotificationTime(),
                reminderConfiguration.getTimedOffset(),
                reminderConfiguration.getAllDayOffset()
        );
    }
}
