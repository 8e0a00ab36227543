/*
 * Lists the kinds of records a migration handles, from calendars and events to quick filters and
 * reminder subscriptions.
 */
package galravio.calendar.dto.migration;

public enum MigrationEntityType {
    CALENDAR,
    EVENT,
    DELETED_EVENT,
    USER_CALENDAR,
    REMINDER_CONFIGURATION,
    QUICK_FILTER,
    QUICK_FILTER_FAVORITE,
    JSM_CALENDAR,
    DEFAULT_CALENDAR,
    COLOR_CONDITION,
    CALENDAR_REMINDER_SUBSCRIPTION
}
