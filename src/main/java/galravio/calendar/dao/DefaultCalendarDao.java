/*
 * Declares storage for default calendar entries that pair a calendar with a group name, with paged
 * listing, lookup by calendar id and group, a per-calendar count, and two user-and-group lookups
 * that return calendar ids.
 */
package galravio.calendar.dao;

import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.Page;
import galravio.calendar.dto.defcal.DefaultCalendarForm;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.DefaultCalendar;

import java.util.List;
import java.util.Set;

public interface DefaultCalendarDao {
    DefaultCalendar create(DefaultCalendarForm form);

    /**
     * The id is a primitive int, so a null id cannot be passed.
     */
    DefaultCalendar findOne(int id);

    /**
     * Page index, sort column and sort order together select the page.
     */
    Page<DefaultCalendar> findAll(int page, String orderField, String order);

    int countByCalendar(Calendar calendar);

    void delete(DefaultCalendar defaultCalendar);

    DefaultCalendar findByCalendarIdAndGroupName(int calendarId, String groupName);

    List<Integer> findDefaultForGroups(ApplicationUser user, Set<String> groups);

    List<Integer> findAlwaysAddForGroups(ApplicationUser user, Set<String> groups);
}
