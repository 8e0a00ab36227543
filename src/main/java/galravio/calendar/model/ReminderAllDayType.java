/*
 * Values for the all-day notification type in ReminderConfiguration: days or weeks.
 */
package galravio.calendar.model;

public enum ReminderAllDayType {
    DAYS, WEEKS
}
