/*
 * Lists the four recurrence frequencies: daily, weekly, monthly and yearly.
 */
package galravio.calendar.dto.event;

public enum RecurrenceType {
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY;
}
