/*
 * Reads and writes the reminder configuration row kept per user key. save converts the form's
 * notification settings into millisecond offsets. It then either updates the user's existing row
 * or creates one with the same values under their column names. The timed offset is the value
 * times the unit length, and the all-day offset also depends on the time of day.
 */
package galravio.calendar.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import galravio.calendar.dao.ReminderConfigurationDao;
import galravio.calendar.dto.rem.ReminderConfigurationForm;
import galravio.calendar.model.ReminderConfiguration;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReminderConfigurationDaoImpl implements ReminderConfigurationDao {
    private final ActiveObjects ao;

    @Autowired
    public ReminderConfigurationDaoImpl(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public ReminderConfiguration find(ApplicationUser user) {
        // If several rows share the key, the first returned is used. Null means the user has no
        // configuration yet.
        ReminderConfiguration[] rs = ao.find(ReminderConfiguration.class, Query.select().where("USER_KEY = ?", user.getKey()));
        return rs.length > 0 ? rs[0] : null;
    }

    @Override
    public void save(ApplicationUser user, ReminderConfigurationForm configurationForm) {
        // The existing row is looked up first, so save updates it rather than adding a second row
        // for the user.
        ReminderConfiguration configuration = find(user);

        long aOffset;

        // Stays zero for any type other than DAYS or WEEKS, so the offset reduces to the
        // time-of-day part minus one day. A null type makes the switch throw NullPointerException.
        long aValueCoef = 0;

        switch (configurationForm.getAllDayNotificationType()) {
            case DAYS:
                aValueCoef = TimeUnit.DAYS.toMillis(1);
                break;
            case WEEKS:
                aValueCoef = TimeUnit.DAYS.toMillis(7);
                break;
        }

        // Unit length in ms for the timed value. Types other than the four listed leave it zero,
        // which makes the timed offset zero. Example: 15 in MINUTES gives 15 × 60,000 = 900,000
        // ms.
        long tValueCoef = 0;

        switch (configurationForm.getTimedNotificationType()) {
            case MINUTES:
                tValueCoef = TimeUnit.MINUTES.toMillis(1);
                break;
            case HOURS:
                tValueCoef = TimeUnit.HOURS.toMillis(1);
                break;
            case DAYS:
                tValueCoef = TimeUnit.DAYS.toMillis(1);
                break;
            case WEEKS:
                tValueCoef = TimeUnit.DAYS.toMillis(7);
                break;
        }

        // The all-day time must be ISO local time text such as 09:00 or 09:00:30. Other text makes
        // parse throw DateTimeParseException before anything is stored.
        LocalTime allDayNotificationTime = LocalTime.parse(configurationForm.getAllDayTime(), DateTimeFormatter.ISO_LOCAL_TIME);

        // Offset in ms from the value in days or weeks, minus one day, plus whole minutes left
        // from the notification time to the end of the day. LocalTime.MAX is a nanosecond before
        // midnight, so one nanosecond is added back: 09:00 gives 900 minutes. Example: value 1 in
        // DAYS at 09:00 gives 86,400,000 − 86,400,000 + 900 × 60,000 = 54,000,000 ms.
        aOffset = configurationForm.getAllDayNotificationValue() * aValueCoef -
                TimeUnit.DAYS.toMillis(1) +
                TimeUnit.MINUTES.toMillis(Duration.between(allDayNotificationTime, LocalTime.MAX).plusNanos(1).toMinutes());

        // The offsets are computed once above, so the update and create branches store the same
        // values.
        if(configuration != null) {
            configuration.setAllDayNotificationType(configurationForm.getAllDayNotificationType());
            configuration.setAllDayNotificationValue(configurationForm.getAllDayNotificationValue());
            configuration.setAllDayNotificationTime(configurationForm.getAllDayTime());
            configuration.setAllDayOffset(aOffset);
            configuration.setTimedNotificationType(configurationForm.getTimedNotificationType());
            configuration.setTimedNotificationValue(configurationForm.getTimedNotificationValue());
            configuration.setTimedOffset(configurationForm.getTimedNotificationValue() * tValueCoef);

            // The setters change only the entity in memory; save writes them to the row.
            configuration.save();
        } else {
            // Each DBParam value matches the setter call in the update branch, and the column
            // names must match the entity's mapped columns.
            ao.create(ReminderConfiguration.class,
                    new DBParam("USER_KEY", user.getKey()),
                    new DBParam("A_NOT_T", configurationForm.getAllDayNotificationType()),
                    new DBParam("A_NOT_V", configurationForm.getAllDayNotificationValue()),
                    new DBParam("A_NOT_TIME", configurationForm.getAllDayTime()),
                    new DBParam("A_NOT_O", aOffset),
                    new DBParam("T_NOT_T", configurationForm.getTimedNotificationType()),
                    new DBParam("T_NOT_V", configurationForm.getTimedNotificationValue()),
                    new DBParam("T_NOT_O", configurationForm.getTimedNotificationValue() * tValueCoef));
        }
    }
}
