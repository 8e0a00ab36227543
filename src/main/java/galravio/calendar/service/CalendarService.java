/*
 * Declares the calendar operations callers use: lookups by id, the user's calendar list, adding
 * existing calendars to that list, stats, and creating, updating and deleting calendars. Adding,
 * creating, updating and deleting are marked @Transactional, so each runs in one Active Objects
 * transaction.
 */
package galravio.calendar.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.model.Calendar;
import galravio.calendar.rest.v2.CalendarConfigDto;
import galravio.calendar.rest.v2.CalendarDto;
import galravio.calendar.rest.v2.CalendarStats;
import galravio.calendar.rest.v2.UserCalendarDto;
import galravio.calendar.rest.v2.form.AddCalendarsForm;
import galravio.calendar.rest.v2.form.CalendarForm;

import java.util.Collection;
import java.util.List;

/**
 * Calendars and the user's list of them.
 */
public interface CalendarService {
    /**
     * Without a user this returns the stored entity; the overload taking a user returns a
     * CalendarConfigDto instead.
     */
    Calendar getCalendar(int id) throws GetException;

    Calendar getCalendarObject(ApplicationUser user, int id) throws GetException;

    CalendarConfigDto getCalendar(ApplicationUser user, int id) throws GetException;

    List<CalendarDto> getUserCalendars(ApplicationUser user);

    List<UserCalendarDto> findCalendars(ApplicationUser user, Collection<Integer> calendarIds);

    CalendarDto getViewCalendar(ApplicationUser user, int id) throws GetException;

    /**
     * The ids to add come from calendarsForm.getCalendars().
     */
    @Transactional
    List<UserCalendarDto> addCalendarsToUser(ApplicationUser user, AddCalendarsForm calendarsForm) throws GetException;

    CalendarStats getCalendarStats(ApplicationUser user, int calendarId) throws GetException;

    @Transactional
    CalendarConfigDto createCalendar(ApplicationUser user, CalendarForm calendarForm) throws GetException;

    @Transactional
    CalendarConfigDto updateCalendar(ApplicationUser user, int id, CalendarForm calendarForm) throws GetException;

    @Transactional
    void deleteCalendar(ApplicationUser user, int calendarId) throws GetException;

    /**
     * Here calendarId comes before user, the reverse of the other methods, and no GetException is
     * declared.
     */
    void updateCalendarVisibility(int calendarId, ApplicationUser user, boolean visible);
}
