/*
 * Values for the timed notification type in ReminderConfiguration, from minutes up to weeks.
 */
package galravio.calendar.model;

public enum ReminderTimedType {
    MINUTES, HOURS, DAYS, WEEKS
}
