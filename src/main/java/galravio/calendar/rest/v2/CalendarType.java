/*
 * Kinds of calendar; CalendarDto.build treats BASIC as always having events enabled.
 */
package galravio.calendar.rest.v2;

public enum CalendarType {
    BASIC,
    FILTER,
    JQL,
    PROJECT,
    RELEASE,
    EXTERNAL;
}
