/*
 * Declares operations on custom calendar events: queries over a date range or since a point in
 * time for a calendar as seen through a CalendarRole, lookups by event id or issue id, and writes.
 * Every write method (create, update, move, delete) carries @Transactional, so it runs in one
 * Active Objects transaction. The reads do not carry it.
 */
package galravio.calendar.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.event.EditMode;
import galravio.calendar.dto.event.EventDatesForm;
import galravio.calendar.dto.event.EventDto;
import galravio.calendar.dto.event.EventForm;
import galravio.calendar.dto.event.IssueGlanceDto;
import galravio.calendar.model.Calendar;
import galravio.calendar.rest.v2.CalendarEventDto;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.CustomEventInfo;

import java.time.ZonedDateTime;
import java.util.List;

public interface CustomEventService {

    public List<CalendarEventDto> getEvents(ApplicationUser user, Calendar calendar, CalendarRole role, ZonedDateTime startDate,
            ZonedDateTime endDate);

    /**
     * after is a boxed Long, unlike the ZonedDateTime bounds that getEvents takes.
     */
    public List<CalendarEventDto> getLastUpdatedEvents(ApplicationUser user, Calendar calendar, CalendarRole role, Long after);

    @Transactional
    void createEvent(ApplicationUser user, Calendar calendar, EventForm form);

    /**
     * The same EditMode type also serves as the deleteMode of deleteEvent.
     */
    EventDto getEvent(ApplicationUser user, Integer eventId, EditMode editMode);

    IssueGlanceDto getEventsByIssue(ApplicationUser user, long issueId);

    CustomEventInfo getEventInfo(ApplicationUser user, Integer eventId);

    @Transactional
    void updateEvent(ApplicationUser user, Integer eventId, EventForm form);

    /**
     * Takes only an EventDatesForm, while updateEvent takes a full EventForm.
     */
    @Transactional
    void moveEvent(ApplicationUser user, Integer eventId, EventDatesForm form);

    /**
     * deleteOccurrence is a boxed Long and may be passed as null.
     */
    @Transactional
    void deleteEvent(ApplicationUser user, Integer eventId, EditMode deleteMode, Long deleteOccurrence);
}
