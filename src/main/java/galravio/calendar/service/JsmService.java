/*
 * Declares JSM calendar support: calendars for a customer, all configured JSM calendars, and
 * adding or deleting one. It also reads the configuration and switches the panel and menu on or
 * off. isEnabled is the only method that takes no user.
 */
package galravio.calendar.service;

import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.jsm.JsmCalendarDto;
import galravio.calendar.dto.jsm.JsmCalendarForm;
import galravio.calendar.dto.jsm.JsmConfiguration;
import galravio.calendar.rest.v2.UserCalendarDto;

import java.util.List;

public interface JsmService {

    List<UserCalendarDto> getCustomerCalendars(ApplicationUser user);

    List<JsmCalendarDto> getAll(ApplicationUser user);

    /**
     * addCalendar is the only method here that declares GetException.
     */
    void addCalendar(ApplicationUser user, JsmCalendarForm form) throws GetException;

    void deleteCalendar(ApplicationUser user, Integer calendarId);

    JsmConfiguration getConfiguration(ApplicationUser user);

    void setPanelEnabled(ApplicationUser user, boolean enabled);

    void setMenuEnabled(ApplicationUser user, boolean enabled);

    boolean isEnabled();
}
