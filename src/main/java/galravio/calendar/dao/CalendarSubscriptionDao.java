/*
 * Declares subscription records that link a user key to a calendar, plus a lookup that takes a
 * user and candidate calendar ids and returns a set of ids.
 */
package galravio.calendar.dao;

import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.model.Calendar;

import java.util.Set;

public interface CalendarSubscriptionDao {
    void deleteByCalendar(Calendar calendar);

    void delete(String userKey, Integer calendarId);

    void create(String userKey, Calendar calendar);

    Set<Integer> findSubscriptions(ApplicationUser user, Set<Integer> calendarIds);
}
