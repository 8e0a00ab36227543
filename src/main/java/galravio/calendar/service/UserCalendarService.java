/*
 * Declares the per-user list of added calendars: finding a user's rows, adding one or the default
 * ones, counting a calendar's users, changing visibility, removing rows and switching Google sync
 * on and off. The lookups that need one existing row for a calendar and user declare GetException.
 */
package galravio.calendar.service;

import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.model.Calendar;
import galravio.calendar.model.UserCalendar;

import java.util.List;

/**
 * The USER_CALENDAR rows: which calendars a user has added, their visibility and Google sync.
 */
public interface UserCalendarService {
    UserCalendar[] find(String userKey);

    UserCalendar get(int calendarId, String userKey) throws GetException;

    UserCalendar addCalendarToUser(String userKey, Calendar calendar, boolean enabled);

    List<UserCalendar> addDefaultCalendars(String userKey, List<Calendar> calendars);

    int getUsersCount(int calendarId);

    void updateCalendarVisibility(int calendarId, String userKey, boolean visible) throws GetException;

    void removeCalendar(ApplicationUser user, Integer calendarId);

    void deleteByCalendar(Calendar calendar);

    UserCalendar[] findGoogleSyncEnabled();

    void enableGoogleCalendarSync(UserCalendar userCalendar, String googleCalendarId);

    void disableGoogleSync(int calendarId, String userKey) throws GetException;
}
