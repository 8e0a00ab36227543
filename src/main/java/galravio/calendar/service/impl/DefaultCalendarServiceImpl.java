/*
 * Lets Jira administrators manage default calendars, each linking a calendar to a group name with
 * an always-add flag. Every public method first runs PermissionService.checkPermissions for the
 * global ADMINISTER permission and then works through DefaultCalendarDao. create validates the
 * form, which includes rejecting a calendar and group pair that already exists. getAll checks the
 * sort direction, maps the client's sort key to a column expression, and converts the DAO page
 * into a page of DTOs.
 */
package galravio.calendar.service.impl;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dao.DefaultCalendarDao;
import galravio.calendar.dto.Page;
import galravio.calendar.dto.defcal.DefaultCalendarDto;
import galravio.calendar.dto.defcal.DefaultCalendarForm;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.DefaultCalendar;
import galravio.calendar.rest.v2.CalendarDto;
import galravio.calendar.service.DefaultCalendarService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.util.ValidationException;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultCalendarServiceImpl implements DefaultCalendarService {
    /**
     * Maps client sort keys to query expressions; getAll rejects any key missing from this map, so
     * only these two expressions reach the DAO.
     */
    private static final Map<String, String> SORT_FIELD_MAP = ImmutableMap.of(
            "calendar", "CAL.NAME",
            "groupName", "GROUP_NAME"
    );

    private final DefaultCalendarDao defaultCalendarRepository;
    private final PermissionService permissionService;
    /**
     * Is an I18nResolver despite its name; it supplies the "common.required" text for validation
     * errors.
     */
    private final I18nResolver i18nHelper;

    @Autowired
    public DefaultCalendarServiceImpl(
            DefaultCalendarDao defaultCalendarRepository,
            PermissionService permissionService,
            I18nResolver i18nHelper
    ) {
        this.defaultCalendarRepository = defaultCalendarRepository;
        this.permissionService = permissionService;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public DefaultCalendarDto create(ApplicationUser user, DefaultCalendarForm form) {
        // The permission check comes before validation, so a caller without admin rights hits it
        // even with an invalid form.
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        validate(form);

        DefaultCalendar result = defaultCalendarRepository.create(form);

        return buildDto(result);
    }

    /**
     * Requires a calendar id and a group name, defaults a missing alwaysAdd to false on the form
     * itself, and then rejects a pair that is already stored.
     */
    private void validate(DefaultCalendarForm form) {
        if (form.getCalendarId() == null) {
            throw new ValidationException(
                    "calendar",
                    i18nHelper.getText("common.required")
            );
        }
        if (form.getGroupName() == null) {
            throw new ValidationException(
                    "group",
                    i18nHelper.getText("common.required")
            );
        }
        if (form.getAlwaysAdd() == null) {
            form.setAlwaysAdd(false);
        }

        // Uniqueness covers the calendar id and group name together, so one calendar may be a
        // default for several groups.
        if (defaultCalendarRepository.findByCalendarIdAndGroupName(form.getCalendarId(), form.getGroupName()) != null) {
            throw new ValidationException("Default calendar already exists");
        }
    }

    @Override
    public DefaultCalendarDto setAlwaysAdd(ApplicationUser user, int id, boolean alwaysAdd) {
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        DefaultCalendar result = defaultCalendarRepository.findOne(id);
        // Only the flag is changed; the calendar and group of an existing default stay as they
        // were.
        result.setAlwaysAdd(alwaysAdd);
        result.save();
        return buildDto(result);
    }

    @Override
    public void delete(ApplicationUser user, int id) {
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        DefaultCalendar defaultCalendar = defaultCalendarRepository.findOne(id);
        defaultCalendarRepository.delete(defaultCalendar);
    }

    @Override
    public Page<DefaultCalendarDto> getAll(ApplicationUser user, int page, String orderField, String order) {
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        // The comparison is exact and case-sensitive, so "asc" or "desc" in lower case is
        // rejected.
        if (!"ASC".equals(order) && !"DESC".equals(order)) {
            throw new ValidationException("Invalid order");
        }
        // For example "calendar" becomes "CAL.NAME", while "name" maps to null and is rejected.
        String actualSortField = SORT_FIELD_MAP.get(orderField);
        if (actualSortField == null) {
            throw new ValidationException("Invalid sort field");
        }

        Page<DefaultCalendar> data = defaultCalendarRepository.findAll(page, actualSortField, order);
        // Only the items are converted; hasNext, total and page count are passed through from the
        // DAO page.
        return new Page<>(
                data.getItems().stream()
                        .map(this::buildDto)
                        .collect(Collectors.toList()),
                data.isHasNext(),
                data.getTotal(),
                data.getPages()
        );
    }

    /**
     * The nested calendar carries only its color, name and id.
     */
    private DefaultCalendarDto buildDto(DefaultCalendar defaultCalendar) {
        DefaultCalendarDto result = new DefaultCalendarDto();

        Calendar calendar = defaultCalendar.getCalendar();
        CalendarDto calendarDto = new CalendarDto();
        calendarDto.setColor(calendar.getColor());
        calendarDto.setName(calendar.getName());
        calendarDto.setId(calendar.getID());

        result.setId(defaultCalendar.getID());
        result.setCalendar(calendarDto);
        result.setAlwaysAdd(defaultCalendar.getAlwaysAdd());
        result.setGroupName(defaultCalendar.getGroupName());

        return result;
    }
}
