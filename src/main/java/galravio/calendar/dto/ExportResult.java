/*
 * Carries a user, a time zone, a locale, a calendar name, a set of event field names and a list of
 * calendar events together as one value, fixed at construction and read back only through getters;
 * nothing here checks or transforms them.
 */
package galravio.calendar.dto;

import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.rest.v2.CalendarEventDto;

import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ExportResult {
    private final ApplicationUser user;
    private final ZoneId zoneId;
    private final Locale locale;
    private final String calendarName;
    private final Set<String> eventFields;
    private final List<CalendarEventDto> events;

    public ApplicationUser getUser() {
        return user;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public Set<String> getEventFields() {
        return eventFields;
    }

    public List<CalendarEventDto> getEvents() {
        return events;
    }

    /**
     * The arguments are stored as passed, so null is accepted for any of them and later changes to
     * the caller's set or list show through the getters.
     */
    public ExportResult(ApplicationUser user, ZoneId zoneId, Locale locale, String calendarName, Set<String> eventFields, List<CalendarEventDto> events) {
        this.user = user;
        this.zoneId = zoneId;
        this.locale = locale;
        this.calendarName = calendarName;
        this.eventFields = eventFields;
        this.events = events;
    }
}
