/*
 * Holds reminder settings per user key in table REM_CONF, split into a timed group and an all-day
 * group. Each group pairs a type enum with an integer value and an offset, and the all-day group
 * adds a time string.
 */
package galravio.calendar.model;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("REM_CONF")
public interface ReminderConfiguration extends Entity {
    /**
     * Unique but not required, and it has no mutator, so it is fixed when the row is created.
     */
    @Unique
    @Accessor("USER_KEY")
    String getUserKey();

    /**
     * Column names are abbreviated: T_ columns hold timed settings and A_ columns all-day ones,
     * and each mutator must name the same column as its accessor.
     */
    @NotNull
    @Accessor("T_NOT_T")
    ReminderTimedType getTimedNotificationType();

    @Mutator("T_NOT_T")
    void setTimedNotificationType(ReminderTimedType value);

    @NotNull
    @Accessor("T_NOT_V")
    Integer getTimedNotificationValue();

    @Mutator("T_NOT_V")
    void setTimedNotificationValue(Integer value);

    @NotNull
    @Accessor("A_NOT_T")
    ReminderAllDayType getAllDayNotificationType();

    @Mutator("A_NOT_T")
    void setAllDayNotificationType(ReminderAllDayType value);

    @NotNull
    @Accessor("A_NOT_V")
    Integer getAllDayNotificationValue();

    @Mutator("A_NOT_V")
    void setAllDayNotificationValue(Integer value);

    @NotNull
    @Accessor("A_NOT_TIME")
    String getAllDayNotificationTime();

    @Mutator("A_NOT_TIME")
    void setAllDayNotificationTime(String value);

    @NotNull
    @Accessor("T_NOT_O")
    Long getTimedOffset();

    @Mutator("T_NOT_O")
    void setTimedOffset(Long value);

    @NotNull
    @Accessor("A_NOT_O")
    Long getAllDayOffset();

    @Mutator("A_NOT_O")
    void setAllDayOffset(Long value);
}
