/*
 * The two roles, ADMIN and USER, that CalendarDto can hold as its event manager role.
 */
package galravio.calendar.rest.v2;

public enum CalendarRole {
    ADMIN,
    USER;
}
