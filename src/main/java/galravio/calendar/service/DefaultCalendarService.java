package galravio.calendar.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.Page;
import galravio.calendar.dto.defcal.DefaultCalendarDto;
import galravio.calendar.dto.defcal.DefaultCalendarForm;

public interface DefaultCalendarService {

    @Transactional
    DefaultCalendarDto create(ApplicationUser user, DefaultCalendarForm form);

    @Transactional
    DefaultCalendarDto setAlwaysAdd(ApplicationUser user, int calendarId, boolean alwaysAdd);

    /**
     * Despite its name, calendar is the int id.
     */
    @Transactional
    void delete(ApplicationUser user, int calendar);

    /**
     * Returns one Page of results, selected by page, filter and sort, not the full list.
     */
    Page<DefaultCalendarDto> getAll(ApplicationUser user, int page, String filter, String sort);
}
