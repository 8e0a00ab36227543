/*
 * Declares a paged calendar search for a picker, driven by the user, a search term, a zero-based
 * page index and filter flags.
 */
package galravio.calendar.dao;

import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.Page;
import galravio.calendar.rest.v2.CalendarUsageDto;

public interface CalendarPickerDao {
    Page<CalendarUsageDto> findForPicker(ApplicationUser user, String query, int page, boolean hideAdded, boolean onlyAdded, boolean withEventsEnabled, boolean withPopularity);
}
