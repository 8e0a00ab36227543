/*
 * Manages the calendars offered to service-desk customers and the two switches that show them in a
 * menu and a panel. Every admin operation first checks the SYSTEM_ADMIN global permission and
 * throws SecurityException without it. The customer listing needs no permission but returns
 * nothing unless a helper is available, at least one calendar is stored and the user has an
 * available service desk. The stored calendars are wrapped as fixed, read-only user DTOs, and the
 * switches are read from and written to plugin data.
 */
package galravio.calendar.service.impl;

import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableList;

import galravio.calendar.dao.JsmCalendarDao;
import galravio.calendar.dto.conditions.CustomColorDto;
import galravio.calendar.dto.jsm.JsmCalendarDto;
import galravio.calendar.dto.jsm.JsmCalendarForm;
import galravio.calendar.dto.jsm.JsmConfiguration;
import galravio.calendar.jsm.JsmHelper;
import galravio.calendar.jsm.JsmHelperFactory;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.JsmCalendar;
import galravio.calendar.rest.v2.CalendarDto;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.UserCalendarDto;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.JsmService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.PluginDataService;
import galravio.calendar.util.ValidationException;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JsmServiceImpl implements JsmService {
    private final JsmCalendarDao jsmCalendarDao;
    private final PermissionService permissionService;
    private final JsmHelperFactory jsmHelperFactory;
    private final CalendarService calendarService;
    private final PluginDataService pluginDataService;

    @Autowired
    public JsmServiceImpl(JsmCalendarDao jsmCalendarDao, PermissionService permissionService, JsmHelperFactory jsmHelperFactory, CalendarService calendarService, PluginDataService pluginDataService) {
        this.jsmCalendarDao = jsmCalendarDao;
        this.permissionService = permissionService;
        this.jsmHelperFactory = jsmHelperFactory;
        this.calendarService = calendarService;
        this.pluginDataService = pluginDataService;
    }

    /**
     * Returns an empty list in any of three cases, and otherwise returns one DTO per stored
     * calendar with the same content for every qualifying user.
     */
    @Override
    public List<UserCalendarDto> getCustomerCalendars(ApplicationUser user) {
        // The factory returns an empty Optional when no helper can be obtained, and the method
        // then stops before reading any stored calendars.
        Optional<JsmHelper> jsmHelper = jsmHelperFactory.get();
        if (!jsmHelper.isPresent()) {
            return ImmutableList.of();
        }

        List<Calendar> calendars = jsmCalendarDao.findAll().stream()
                .map(JsmCalendar::getCalendar)
                .collect(Collectors.toList());

        // With no stored calendars the method returns before the per-user service desk check runs.
        if (calendars.size() == 0) {
            return ImmutableList.of();
        }

        // Users without an available service desk see no customer calendars at all, even when
        // calendars are configured.
        if (!jsmHelper.get().hasAvailableServiceDesks(user)) {
            return ImmutableList.of();
        }

        return calendars.stream()
                .map(this::buildUserDto)
                .collect(Collectors.toList());
    }

    @Override
    public List<JsmCalendarDto> getAll(ApplicationUser user) {
        if (!permissionService.hasPermission(user, GlobalPermissionKey.SYSTEM_ADMIN)) {
            throw new SecurityException();
        }

        // Each stored calendar becomes a DTO that carries only its color, name and id.
        return jsmCalendarDao.findAll().stream()
                .map(it -> {
                    JsmCalendarDto result = new JsmCalendarDto();
                    CalendarDto calendarDto = new CalendarDto();
                    calendarDto.setColor(it.getCalendar().getColor());
                    calendarDto.setName(it.getCalendar().getName());
                    calendarDto.setId(it.getCalendar().getID());
                    result.setCalendar(calendarDto);
                    return result;
                })
                .collect(Collectors.toList());
    }

    @Override
    public void addCalendar(ApplicationUser user, JsmCalendarForm jsmCalendarForm) throws GetException {
        if (!permissionService.hasPermission(user, GlobalPermissionKey.SYSTEM_ADMIN)) {
            throw new SecurityException();
        }

        // The limit is checked before saving: with 9 stored calendars the next add succeeds, and
        // with 10 stored it is rejected with a ValidationException.
        if (jsmCalendarDao.countAll() >= 10) {
            throw new ValidationException("Too many calendars");
        }

        // The calendar is resolved through the calendar service with the admin as user, which is
        // where a GetException can arise.
        jsmCalendarDao.save(calendarService.getCalendarObject(user, jsmCalendarForm.getCalendarId()));
    }

    @Override
    public void deleteCalendar(ApplicationUser user, Integer calendarId) {
        if (!permissionService.hasPermission(user, GlobalPermissionKey.SYSTEM_ADMIN)) {
            throw new SecurityException();
        }

        // Removes the entry by calendar id, and the calendar itself is not passed to any delete
        // call here.
        jsmCalendarDao.deleteByCalendar(calendarId);
    }

    @Override
    public JsmConfiguration getConfiguration(ApplicationUser user) {
        if (!permissionService.hasPermission(user, GlobalPermissionKey.SYSTEM_ADMIN)) {
            throw new SecurityException();
        }

        return new JsmConfiguration(pluginDataService.isJsmMenuEnabled(), pluginDataService.isJsmPanelEnabled());
    }

    @Override
    public void setPanelEnabled(ApplicationUser user, boolean enabled) {
        if (!permissionService.hasPermission(user, GlobalPermissionKey.SYSTEM_ADMIN)) {
            throw new SecurityException();
        }

        pluginDataService.setJsmPanelEnabled(enabled);
    }

    @Override
    public void setMenuEnabled(ApplicationUser user, boolean enabled) {
        if (!permissionService.hasPermission(user, GlobalPermissionKey.SYSTEM_ADMIN)) {
            throw new SecurityException();
        }

        pluginDataService.setJsmMenuEnabled(enabled);
    }

    /**
     * Reports enabled when at least one of the panel or menu switches is on.
     */
    @Override
    public boolean isEnabled() {
        return pluginDataService.isJsmPanelEnabled() || pluginDataService.isJsmMenuEnabled();
    }

    /**
     * Customers get a plain USER view of the calendar: it is enabled and valid, while subscribe,
     * delete, export, events and Google sync are all turned off.
     */
    private UserCalendarDto buildUserDto(Calendar calendar) {
        UserCalendarDto result = new UserCalendarDto();
        result.setColor(calendar.getColor());
        result.setName(calendar.getName());
        result.setId(calendar.getID());
        result.setRole(CalendarRole.USER);
        result.setEnabled(true);
        result.setSubscribed(false);
        result.setDeletable(false);
        result.setExportable(false);
        result.setEventsEnabled(false);
        result.setGoogleSyncEnabled(false);
        result.setValid(true);

        // A null conditions array becomes an empty list, so the DTO never carries null for color
        // conditions.
        if (calendar.getColorConditions() != null) {
            result.setColorConditions(Arrays.stream(calendar.getColorConditions())
                    .map(it -> new CustomColorDto(it.getID(), it.getName(), it.getColor()))
                    .collect(Collectors.toList()));
        } else {
            result.setColorConditions(ImmutableList.of());
        }
        
        return result;
    }
}
