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
    DefaultCalendarDto setAlwaysAdd(ApplicationUser user, int id, boolean alwaysAdd);

    @Transactional
    void delete(ApplicationUser user, int id);

    /**
     * Returns one Page of results, selected by page, orderField and order, not the full list.
     */
    Page<DefaultCalendarDto> getAll(ApplicationUser user, int page, String orderField, String order);
}
