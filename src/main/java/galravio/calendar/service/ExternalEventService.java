/*
 * Declares an on/off switch for external events, whose setter takes the acting user. It also
 * fetches a calendar's events between two instants, rendered in the user's zone, and validates a
 * URL.
 */
package galravio.calendar.service;

import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.external.ValidationResult;
import galravio.calendar.model.Calendar;
import galravio.calendar.rest.v2.CalendarEventDto;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

public interface ExternalEventService {

    boolean isEnabled();

    void setEnabled(ApplicationUser user, boolean enabled);

    List<CalendarEventDto> fetchEvents(Calendar calendar, Instant fromInstant, Instant toInstant, ZoneId userZone);

    ValidationResult validate(String url);
}
