/*
 * Decides whether imported external calendars are available and turns a fetched external feed into
 * read-only calendar events. A single plugin-wide import flag gates both event fetching and URL
 * validation, and changing it first runs an ADMINISTER global permission check. Both paths call
 * the same fetcher. Problems are reported through the warning service or a validation result
 * rather than by throwing, so callers receive an empty list or a failed result instead.
 */
package galravio.calendar.service.impl;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dto.external.ExternalCalendar;
import galravio.calendar.dto.external.ExternalCalendarEventDto;
import galravio.calendar.dto.external.ValidationResult;
import galravio.calendar.model.Calendar;
import galravio.calendar.rest.v2.CalendarEventDto;
import galravio.calendar.service.ExternalEventService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.PluginDataService;
import galravio.calendar.service.WarningService;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalEventServiceImpl implements ExternalEventService {
    private final ExternalCalendarFetcherServiceImpl externalCalendarFetcherService;
    private final PermissionService permissionService;
    private final PluginDataService pluginDataService;
    private final WarningService warningService;

    @Autowired
    public ExternalEventServiceImpl(ExternalCalendarFetcherServiceImpl externalCalendarFetcherService, PermissionService permissionService, PluginDataService pluginDataService, WarningService warningService) {
        this.externalCalendarFetcherService = externalCalendarFetcherService;
        this.permissionService = permissionService;
        this.pluginDataService = pluginDataService;
        this.warningService = warningService;
    }

    @Override
    public boolean isEnabled() {
        return pluginDataService.isImportEnabled();
    }

    /**
     * The flag applies to all external calendars, so turning it off empties fetchEvents and fails
     * validate for every calendar until it is turned back on.
     */
    @Override
    public void setEnabled(ApplicationUser user, boolean enabled) {
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));

        pluginDataService.setImportEnabled(enabled);
    }

    /**
     * Builds the events of one external calendar for the window from since to until, with start
     * and end strings rendered in zoneId.
     */
    @Override
    public List<CalendarEventDto> fetchEvents(Calendar calendar, Instant since, Instant until, ZoneId zoneId) {
        // When disabled, the caller gets an empty list and a warning instead of an exception, and
        // no fetch is attempted.
        if (!isEnabled()) {
            warningService.setWarning("External calendars are disabled");
            return ImmutableList.of();
        }

        // The calendar's stored source data is what gets fetched, the same input that validate
        // receives as a URL.
        ExternalCalendar result = externalCalendarFetcherService.fetch(calendar.getSourceData());

        if (!result.isSuccessful()) {
            warningService.setWarning("Unable to fetch events for calendar \"" + calendar.getName() + "\": " + result.getError());
            return ImmutableList.of();
        }

        // generateEvents expands each feed entry into its occurrences for the window, so one entry
        // can yield zero or several DTOs.
        return result.getEvents().stream()
                .flatMap(e -> e.generateEvents(since, until))
                .map(event -> {
                    ExternalCalendarEventDto eventDto = new ExternalCalendarEventDto();
                    eventDto.setId(event.getId());
                    // Id and color come from the local calendar, so every event of the feed shares
                    // that calendar's color.
                    eventDto.setCalendarId(calendar.getID());
                    eventDto.setColor(calendar.getColor());
                    eventDto.setType(CalendarEventDto.Type.IMPORTED);
                    // A missing or whitespace-only title such as "   " trims to null and is shown
                    // as "(no title)".
                    String title = StringUtils.trimToNull(event.getTitle());
                    if (title == null) {
                        title = "(no title)";
                    }

                    eventDto.setTitle(title);
                    // Blank description, location and URL become null rather than empty strings.
                    eventDto.setDescription(StringUtils.trimToNull(event.getDescription()));
                    eventDto.setLocation(StringUtils.trimToNull(event.getLocation()));
                    eventDto.setEventUrl(StringUtils.trimToNull(event.getUrl()));
                    eventDto.setAllDay(event.isAllDay());
                    eventDto.setStart(event.formatStart(zoneId));
                    eventDto.setEnd(event.formatEnd(zoneId));
                    eventDto.setAttendees(event.getAttendees());
                    // Imported events cannot be moved or resized because both editable flags are
                    // false.
                    eventDto.setDurationEditable(false);
                    eventDto.setStartEditable(false);

                    return eventDto;
                })
                .collect(Collectors.toList());
    }

    /**
     * Checks a candidate feed URL by fetching it once, and reports the fetcher's success flag and
     * error text unchanged.
     */
    @Override
    public ValidationResult validate(String url) {
        // Returns a failed result without contacting the URL while import is disabled.
        if (!isEnabled()) {
            return new ValidationResult(false, "External calendars are disabled");
        }

        ExternalCalendar result = externalCalendarFetcherService.fetch(url);
        return new ValidationResult(result.isSuccessful(), result.getError());
    }
}
