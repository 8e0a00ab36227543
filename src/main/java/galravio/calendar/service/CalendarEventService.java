package galravio.calendar.service;

import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.qf.FilterJoinType;
import galravio.calendar.model.Event;
import galravio.calendar.rest.v2.BacklogDto;
import galravio.calendar.rest.v2.CalendarEventDto;
import galravio.calendar.rest.v2.EventMoveForm;
import galravio.calendar.rest.v2.IssueInfo;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Reads and moves events of one calendar, always addressed by its int id, on behalf of the given
 * user.
 */
public interface CalendarEventService {

    public List<CalendarEventDto> findJsmEvents(int calendarId, String startDate, String endDate, ApplicationUser currentUser)
            throws Exception;

    /**
     * Dates arrive as unparsed strings; quick filters and color conditions are sets of Integer ids,
     * and filterJoinType says how the filters combine.
     */
    public List<CalendarEventDto> findEvents(int calendarId, String start, String end, Set<Integer> filters,
            FilterJoinType filterJoinType, Set<Integer> colorConditions, ApplicationUser user) throws Exception;

    /**
     * Same parameters as the overload above plus the includeIssueInfo flag.
     */
    public List<CalendarEventDto> findEvents(int calendarId, String start, String end, Set<Integer> filters,
            FilterJoinType filterJoinType, Set<Integer> colorConditions, ApplicationUser user, boolean includeIssueInfo) throws Exception;

    public BacklogDto getBacklog(int calendarId, ApplicationUser user, Set<Integer> filterIds, FilterJoinType filterJoinType)
            throws GetException, SearchException;

    /**
     * The cut-off is a java.util.Date here; the custom-event counterpart takes a Long.
     */
    public List<CalendarEventDto> findLastUpdatedEvents(int calendarId, ApplicationUser currentUser, Date since) throws Exception;

    /**
     * Returns model Events, not DTOs.
     */
    public List<Event> findLastUpdatedRecurringEvents(int calendarId, ApplicationUser user, Date after) throws Exception;

    public IssueInfo getEventInfo(ApplicationUser user, int calendarId, long issueId) throws GetException;

    /**
     * eventId is a String, while getEventInfo takes the id as a long.
     */
    public CalendarEventDto moveEvent(ApplicationUser currentUser, int calendarId, String eventId, EventMoveForm form)
            throws Exception;
}
