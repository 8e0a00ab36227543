/*
 * Serves custom calendar events: it reads them for a time window or for an issue, and creates,
 * edits, moves and deletes them under the caller's calendar permissions. A recurring series is one
 * root row plus two kinds of per-occurrence rows keyed by occurrence number: child event rows that
 * override one occurrence (PARENT_ID, PARENT_OCCURRENCE), and deleted-occurrence rows. When
 * occurrences are expanded for display, numbers that have either kind of row are skipped. Writes
 * follow a fixed order: permission check, then validateForm/validateDates, which normalise the
 * form and put the computed start and end instants on it, then issue lookup, then persistence.
 * Edit modes ALL, FOLLOWING and SINGLE change the whole series, split it at an occurrence, or
 * override one occurrence.
 */
package galravio.calendar.service.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.SQLExpressions;

import galravio.calendar.dao.CustomEventDao;
import galravio.calendar.dao.CustomEventTypeDao;
import galravio.calendar.dao.DeletedEventDao;
import galravio.calendar.dao.EventIssueDao;
import galravio.calendar.dao.impl.CustomEventDaoImpl;
import galravio.calendar.dto.event.EditMode;
import galravio.calendar.dto.event.EventDatesForm;
import galravio.calendar.dto.event.EventDto;
import galravio.calendar.dto.event.EventForm;
import galravio.calendar.dto.event.EventJiraIssueDto;
import galravio.calendar.dto.event.EventJiraIssueItemForm;
import galravio.calendar.dto.event.IssueGlanceCalendarEventDto;
import galravio.calendar.dto.event.IssueGlanceDto;
import galravio.calendar.dto.event.RecurrenceEndType;
import galravio.calendar.dto.event.RecurrenceForm;
import galravio.calendar.dto.event.RecurrenceShapeEventWrapper;
import galravio.calendar.dto.event.RecurrenceType;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.Event;
import galravio.calendar.model.EventIssue;
import galravio.calendar.model.EventType;
import galravio.calendar.rest.v2.CalendarDto;
import galravio.calendar.rest.v2.CalendarEventDto;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.CalendarType;
import galravio.calendar.rest.v2.CustomCalendarEventDto;
import galravio.calendar.rest.v2.CustomEventInfo;
import galravio.calendar.rest.v2.EventTypeDto;
import galravio.calendar.rest.v2.jira.JiraUser;
import galravio.calendar.service.CustomEventService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.RecurrenceService;
import galravio.calendar.service.WarningService;
import galravio.calendar.util.DateFormat;
import galravio.calendar.util.Dates;
import galravio.calendar.util.ValidationException;

import io.atlassian.fugue.Pair;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds no state of its own beyond the injected collaborators. Event instants are stored as epoch
 * millis, and all-day events are anchored at midnight UTC.
 */
@Component
public class CustomEventServiceImpl implements CustomEventService {
    /**
     * All-day events are built and read in this zone rather than the user's zone, so the date a
     * user picks stays the same calendar date for every viewer.
     */
    private final static ZoneId UTC = ZoneId.of("UTC");

    /**
     * Holds both root events and the child rows that override single occurrences, which is why the
     * delete and migrate calls take a parent and an occurrence number.
     */
    private final CustomEventDao eventRepository;
    private final EventIssueDao eventIssueRepository;
    /**
     * Marks individual occurrences of a series as deleted, keyed by event and occurrence number.
     */
    private final DeletedEventDao deletedEventRepository;
    private final CustomEventTypeDao eventTypeRepository;
    /**
     * Runs the raw QueryDSL union queries that collect overridden and deleted occurrence numbers.
     */
    private final DatabaseAccessor databaseAccessor;
    /**
     * Supplies the zone in which timed events are read and formatted; all-day events ignore it.
     */
    private final TimeZoneManager timeZoneManager;
    private final UserManager userManager;
    private final I18nResolver i18nHelper;
    private final LocaleManager localeManager;
    private final PermissionService permissionService;
    private final RecurrenceService recurrenceService;
    private final WarningService warningService;
    /**
     * Only the "jira.baseurl" property is read from here, and it is passed into each linked-issue
     * DTO.
     */
    private final ApplicationProperties applicationProperties;
    private final IssueService issueService;

    @Autowired
    public CustomEventServiceImpl(CustomEventDao eventRepository, EventIssueDao eventIssueRepository, DeletedEventDao deletedEventRepository, CustomEventTypeDao eventTypeRepository, DatabaseAccessor databaseAccessor, @ComponentImport TimeZoneManager timeZoneManager, @ComponentImport UserManager userManager, @ComponentImport I18nResolver i18nHelper, @ComponentImport LocaleManager localeManager, PermissionService permissionService, RecurrenceService recurrenceService, WarningService warningService, @ComponentImport ApplicationProperties applicationProperties, @ComponentImport IssueService issueService) {
        this.eventRepository = eventRepository;
        this.eventIssueRepository = eventIssueRepository;
        this.deletedEventRepository = deletedEventRepository;
        this.eventTypeRepository = eventTypeRepository;
        this.databaseAccessor = databaseAccessor;
        this.timeZoneManager = timeZoneManager;
        this.userManager = userManager;
        this.localeManager = localeManager;
        this.permissionService = permissionService;
        this.i18nHelper = i18nHelper;
        this.recurrenceService = recurrenceService;
        this.warningService = warningService;
        this.applicationProperties = applicationProperties;
        this.issueService = issueService;
    }

    /**
     * Returns standalone or override events as they are stored, plus every generated occurrence of
     * recurring series that falls between since and until. Times use the logged-in user's zone,
     * not a zone derived from the user argument. Editability is decided once per call from the
     * role.
     */
    @Override
    public List<CalendarEventDto> getEvents(ApplicationUser user, Calendar calendar, CalendarRole role, ZonedDateTime since, ZonedDateTime until) {
        boolean canEditEvents = permissionService.canManageEvents(role, calendar);
        ZoneId zoneId = timeZoneManager.getLoggedInUserTimeZone().toZoneId();

        // The count runs as its own query before the fetch, and it only raises a warning; this
        // method does not cut the list. 1001 matching events trigger the warning, 1000 do not.
        if (eventRepository.countEvents(calendar, since.toInstant(), until.toInstant()) > 1000) {
            warningService.setWarning("Too many user events were found for calendar \"" + calendar.getName() + "\". Only first 1000 will be displayed.");
        }
        Instant sinceI = since.toInstant(), untilI = until.toInstant();
        // Each recurring root expands through flatMap into zero or more occurrence DTOs, so one
        // database row can yield many entries.
        return Stream.concat(
                eventRepository.findEvents(calendar, sinceI, untilI)
                        .stream().map(it -> buildCalendarEvent(it, user, calendar, canEditEvents, zoneId)),
                eventRepository.findRecurringEvents(calendar, sinceI, untilI)
                    .stream().flatMap(it -> buildCalendarRecurringEvents(it, user, sinceI, untilI, calendar, canEditEvents, zoneId))
        ).collect(Collectors.toList());
    }

    /**
     * Maps whatever rows the DAO returns for the updatedAt value as single events. Recurring roots
     * are not expanded into occurrences on this path.
     */
    @Override
    public List<CalendarEventDto> getLastUpdatedEvents(ApplicationUser user, Calendar calendar, CalendarRole role, Long updatedAt) {
        boolean canEditEvents = permissionService.canManageEvents(role, calendar);
        ZoneId zoneId = timeZoneManager.getLoggedInUserTimeZone().toZoneId();
        return eventRepository.findLastUpdatedEvents(calendar, updatedAt).stream()
                .map(it -> buildCalendarEvent(it, user, calendar, canEditEvents, zoneId))
                .collect(Collectors.toList());
    }

    /**
     * Returns null when the user cannot load the issue. Otherwise it returns the linked events
     * split into upcoming and past lists, keeping only events in calendars where the user holds
     * some role.
     */
    @Override
    public IssueGlanceDto getEventsByIssue(ApplicationUser user, long issueId) {
        IssueService.IssueResult issueResult = issueService.getIssue(user, issueId);
        if (!issueResult.isValid()) {
            return null;
        }
        ZoneId zoneId = timeZoneManager.getTimeZoneforUser(user).toZoneId();
        Instant now = Instant.now();
        // Local midnight of today in the user's zone, as an instant. If now is 15:30 local, this
        // is 00:00 local of the same day.
        Instant localStartOfTheDay = now.atZone(zoneId).truncatedTo(ChronoUnit.DAYS).toInstant();

        List<IssueGlanceCalendarEventDto> futureEvents = Stream.concat(
                eventRepository.findEventsByIssue(localStartOfTheDay, issueId)
                        .stream()
                        .filter(it -> it.isAllDay() || Dates.getInstant(it.getStartDate()).isAfter(now))
                        .filter(it -> permissionService.getRole(user, it.getCalendar()) != null)
                        .map(it -> buildIssueGlanceEvent(it, user, it.getCalendar(), zoneId)),
                eventRepository.findRecurringEventsByIssue(localStartOfTheDay, issueId)
                        .stream()
                        .filter(it -> permissionService.getRole(user, it.getCalendar()) != null)
                        .flatMap(it -> buildClosestRecurringEvents(it, user, now, localStartOfTheDay, it.getCalendar(), zoneId))
        )
                .sorted(Comparator.comparing(IssueGlanceCalendarEventDto::getZonedStart).thenComparing(IssueGlanceCalendarEventDto::getStartTime))
                .collect(Collectors.toList());

        List<IssueGlanceCalendarEventDto> pastEvents = Stream.concat(
                eventRepository.findPastEventsByIssue(now, issueId)
                        .stream()
                        .filter(it -> it.isAllDay() && Dates.getInstant(it.getStartDate()).isBefore(localStartOfTheDay) || !it.isAllDay() && Dates.getInstant(it.getStartDate()).isBefore(now))
                        .filter(it -> permissionService.getRole(user, it.getCalendar()) != null)
                        .map(it -> buildIssueGlanceEvent(it, user, it.getCalendar(), zoneId)),
                eventRepository.findPastRecurringEventsByIssue(now, issueId)
                        .stream()
                        .filter(it -> permissionService.getRole(user, it.getCalendar()) != null)
                        .flatMap(it -> buildLastOccurrencePastEvent(it, user, now, localStartOfTheDay, it.getCalendar(), zoneId))
        )
                .sorted(Comparator.comparing(IssueGlanceCalendarEventDto::getZonedStart).thenComparing(IssueGlanceCalendarEventDto::getStartTime))
                .collect(Collectors.toList());

        // Both lists are empty, not null, when nothing matches.
        return new IssueGlanceDto(futureEvents, pastEvents);
    }

    /**
     * Builds the type from the form's typeId. A null calendar skips the permission check, but
     * validateForm then rejects it because the call is marked as new.
     */
    @Override
    public void createEvent(ApplicationUser user, Calendar calendar, EventForm form) {
        ZoneId zoneId = timeZoneManager.getTimeZoneforUser(user).toZoneId();
        Integer typeId = form.getTypeId();
        EventType type = typeId != null ? eventTypeRepository.findOne(typeId) : null;

        if(calendar != null) {
            CalendarRole role = permissionService.getRole(user, calendar);
            if(!permissionService.canManageEvents(role, calendar)) {
                throw new SecurityException("You can't create events");
            }
        }

        // Besides throwing on bad input, this fills defaults, trims text and sets the start and
        // end instants on the form before the form is handed to create.
        validateForm(true, calendar, type, form, zoneId);

        // Linked issues are resolved before any row is written, so an unknown or inaccessible
        // issue key aborts the save without leaving an event behind.
        List<Issue> issuesFromForm = issuesFromForm(form.getEventIssues(), user);
        Event event = eventRepository.create(form, form.getRecurrence());
        if (!issuesFromForm.isEmpty()) {
            eventIssueRepository.saveIssues(event, issuesFromForm);
        }
    }

    /**
     * Returns the editable form view of an event, so it requires manage permission rather than
     * just view access.
     */
    @Override
    public EventDto getEvent(ApplicationUser user, Integer id, EditMode editMode) {
        ZoneId zoneId = timeZoneManager.getTimeZoneforUser(user).toZoneId();
        Event event = eventRepository.findOne(id);
        if (event == null) {
            throw new RuntimeException("event not found");
        }
        Calendar calendar = event.getCalendar();
        CalendarRole role = permissionService.getRole(user, calendar);
        if (!permissionService.canManageEvents(role, calendar)) {
            throw new SecurityException("You can't view this event");
        }

        return buildEvent(event, user, zoneId, editMode);
    }

    /**
     * Any non-null role is enough to view; whether the result is editable depends separately on
     * manage permission. Dates are formatted in the user's locale.
     */
    @Override
    public CustomEventInfo getEventInfo(ApplicationUser user, Integer id) {
        ZoneId zoneId = timeZoneManager.getTimeZoneforUser(user).toZoneId();
        Event event = eventRepository.findOne(id);
        if (event == null) {
            throw new RuntimeException("event not found");
        }
        Calendar calendar = event.getCalendar();
        CalendarRole role = permissionService.getRole(user, calendar);
        if (role == null) {
            throw new SecurityException("You can't view this event");
        }

        return buildEventInfo(event, user, permissionService.canManageEvents(role, calendar), localeManager.getLocaleFor(user), zoneId);
    }

    /**
     * Changes an event's fields according to the form's edit mode. Permission is checked before
     * validation, so a user without rights gets a SecurityException even for an invalid form.
     */
    @Override
    public void updateEvent(ApplicationUser user, Integer id, EventForm form) {
        ZoneId zoneId = timeZoneManager.getTimeZoneforUser(user).toZoneId();
        Event event = eventRepository.findOne(id);
        if (event == null) {
            throw new RuntimeException("event not found");
        }
        Calendar calendar = event.getCalendar();
        Integer typeId = form.getTypeId();
        EventType type = typeId != null ? eventTypeRepository.findOne(typeId) : null;

        CalendarRole role = permissionService.getRole(user, calendar);
        if (!permissionService.canManageEvents(role, calendar)) {
            throw new SecurityException("You can't change this event");
        }

        validateForm(false, calendar, type, form, zoneId);
        if (form.getEditMode() == null) {
            throw new ValidationException("deleteMode", "required");
        }

        // Only roots or standalone events are edited here. buildEvent reports an override child
        // under its parent's id together with editOccurrence, so edits to a single occurrence
        // arrive through the parent.
        if (event.getParent() != null) {
            throw new ValidationException("Can't delete event with parent");
        }

        List<String> userKeys = form.getUserKeys();
        List<Issue> issuesFromForm = issuesFromForm(form.getEventIssues(), user);

        // Overwrites the root row in place. Every generated occurrence picks up the new values at
        // expansion time.
        if (form.getEditMode() == EditMode.ALL) { // Case 1: we modify all occurrences
            event.setName(form.getName());
            event.setType(type);
            // Users are stored as one comma-joined string of keys, and an empty or missing list is
            // stored as null. buildUsers later splits the string on commas.
            event.setUsers((userKeys != null && userKeys.size() > 0) ? String.join(",", userKeys) : null);
            event.setAllDay(form.getAllDay());
            event.setStartDate(Dates.getMillis(form.getStartDateTime()));
            event.setEndDate(Dates.getMillis(form.getEndDateTime()));
            event.setLocation(form.getLocation());
            event.setDescription(form.getDescription());

            RecurrenceForm recurrence = form.getRecurrence();
            // Without recurrence, occurrence numbers no longer mean anything, so all overrides and
            // deletion markers of the former series are removed.
            if (recurrence == null) { // Case 1.a: we delete recurrence
                event.setRecurrenceType(null);
                event.setRecurrenceInterval(null);
                event.setRecurrenceWeekDaysString(null);
                event.setRecurrenceEndDate(null);
                event.setRecurrenceCalculatedEndDate(null);
                event.setRecurrenceEndOccurrence(null);
                deletedEventRepository.deleteByEvent(event);
                eventRepository.deleteByParent(event);
            } else { // Case 1.b: we modify recurrence
                event.setRecurrenceType(recurrence.getType());
                event.setRecurrenceInterval(recurrence.getInterval());
                if (recurrence.getType() == RecurrenceType.WEEKLY) {
                    // Weekdays are stored as enum names joined by commas, for example
                    // "MONDAY,FRIDAY". buildRecurrenceForm parses them back with
                    // DayOfWeek.valueOf.
                    event.setRecurrenceWeekDaysString(recurrence.getWeekDays().stream().map(Enum::name).collect(Collectors.joining(",")));
                } else {
                    event.setRecurrenceWeekDaysString(null);
                }
                // The end date is kept as an epoch day and the calculated end as epoch millis,
                // matching how buildRecurrenceForm reads them back.
                event.setRecurrenceEndDate(Dates.getEpochDay(recurrence.getEndDate()));
                event.setRecurrenceEndOccurrence(recurrence.getEndAfter());
                event.setRecurrenceCalculatedEndDate(Dates.getMillis(recurrence.getCalculatedEndDate()));

                // When an occurrence is being edited, its own override and deletion marker are
                // cleared, so that occurrence shows the new series values again.
                if (form.getEditOccurrence() != null) {
                    deletedEventRepository.deleteByEventAndOccurrence(event, form.getEditOccurrence());
                    eventRepository.deleteByParentAndOccurrence(event, form.getEditOccurrence());
                }
            }
            // Stamps the change time in epoch millis before the save.
            event.setUpdatedAt(System.currentTimeMillis());

            event.save();

            // With an empty issue list saveIssues is not called, so this path leaves the stored
            // links untouched.
            if(!issuesFromForm.isEmpty()) {
                eventIssueRepository.saveIssues(event, issuesFromForm);
            }
        } else if (form.getEditMode() == EditMode.FOLLOWING) { // Case 2: we modify this and following occurrences
            // The form becomes a new event carrying the form's recurrence. The original series is
            // then cut off just before the edited occurrence.
            Event child = eventRepository.create(form, form.getRecurrence());
            if(!issuesFromForm.isEmpty()) {
                eventIssueRepository.saveIssues(child, issuesFromForm);
            }
            setLastOccurrence(event, form.getEditOccurrence(), child);
        } else if (form.getEditMode() == EditMode.SINGLE) { // Case 3: we modifying just one occurrence
            // An existing override for the occurrence is removed first, so each occurrence keeps
            // at most one child row.
            eventRepository.deleteByParentAndOccurrence(event, form.getEditOccurrence());
            // The override child has no recurrence and points back to the root and the occurrence
            // number. Expansion then skips that number and shows this row instead.
            Event child = eventRepository.create(form, null, ImmutableMap.of("PARENT_ID", event.getID(), "PARENT_OCCURRENCE", form.getEditOccurrence()));
            if(!issuesFromForm.isEmpty()) {
                eventIssueRepository.saveIssues(child, issuesFromForm);
            }
        }
    }

    /**
     * Changes only the all-day flag and the start and end of an event, using the same three edit
     * modes as updateEvent.
     */
    @Override
    public void moveEvent(ApplicationUser user, Integer id, EventDatesForm form) {
        ZoneId zoneId = timeZoneManager.getTimeZoneforUser(user).toZoneId();
        Event event = eventRepository.findOne(id);
        if (event == null) {
            throw new RuntimeException("event not found");
        }
        Calendar calendar = event.getCalendar();
        CalendarRole role = permissionService.getRole(user, calendar);
        if (!permissionService.canManageEvents(role, calendar)) {
            throw new SecurityException("You can't change this event");
        }
        // validateDates unboxes allDay, so it is set to a value before that call.
        if (form.getAllDay() == null) {
            form.setAllDay(false);
        }
        validateDates(form, zoneId);
        if (form.getEditMode() == null) {
            throw new ValidationException("deleteMode", "required");
        }

        if (event.getParent() != null) {
            throw new ValidationException("Can't delete event with parent");
        }

        if (form.getEditMode() == EditMode.ALL) { // Case 1: we modify all occurrences
            event.setAllDay(form.getAllDay());
            event.setStartDate(Dates.getMillis(form.getStartDateTime()));
            event.setEndDate(Dates.getMillis(form.getEndDateTime()));
            event.setUpdatedAt(System.currentTimeMillis());
            event.save();
        } else if (form.getEditMode() == EditMode.FOLLOWING) { // Case 2: we modify this and following occurrences
            // The new series has to cover only the occurrences that are left. A series of 10 moved
            // from occurrence 4 gives the child 10 - 4 + 1 = 7, while setLastOccurrence keeps 3 on
            // the original. A series with no count limit stays unlimited.
            Long endOccurrence = event.getRecurrenceEndOccurrence();
            Map<String, Object> values = new HashMap<>();
            values.put("ALL_DAY", form.getAllDay());
            values.put("START_DATE", Dates.getMillis(form.getStartDateTime()));
            values.put("END_DATE", Dates.getMillis(form.getEndDateTime()));
            values.put("REC_END_OCCUR", endOccurrence != null ? endOccurrence - form.getEditOccurrence() + 1 : null);
            // Copies the root with the new dates and count. setLastOccurrence then truncates the
            // original and hands its later overrides to the copy.
            Event child = eventRepository.duplicate(event, true, values);
            setLastOccurrence(event, form.getEditOccurrence(), child);
        } else if (form.getEditMode() == EditMode.SINGLE) { // Case 3: we modifying just one occurrence
            // Clears any earlier override for this occurrence before a new child is written for
            // it.
            eventRepository.deleteByParentAndOccurrence(event, form.getEditOccurrence());
            Map<String, Object> values = new HashMap<>();
            values.put("PARENT_ID", event.getID());
            values.put("PARENT_OCCURRENCE", form.getEditOccurrence());
            values.put("ALL_DAY", form.getAllDay());
            values.put("START_DATE", Dates.getMillis(form.getStartDateTime()));
            values.put("END_DATE", Dates.getMillis(form.getEndDateTime()));
            eventRepository.duplicate(event, false, values);
        }
    }

    /**
     * Removes a whole event or part of a series. deleteOccurrence is required for FOLLOWING and
     * SINGLE, and editing rights are checked before any of the argument checks.
     */
    @Override
    public void deleteEvent(ApplicationUser user, Integer id, EditMode deleteMode, Long deleteOccurrence) {
        Event event = eventRepository.findOne(id);
        if (event == null) {
            throw new RuntimeException("event not found");
        }
        Calendar calendar = event.getCalendar();
        CalendarRole role = permissionService.getRole(user, calendar);
        if (!permissionService.canManageEvents(role, calendar)) {
            throw new SecurityException("You can't change this event");
        }

        if (deleteMode == null) {
            throw new ValidationException("deleteMode", "required");
        }

        if (deleteMode != EditMode.ALL && deleteOccurrence == null) {
            throw new ValidationException("deleteOccurrence", "required");
        }

        if (event.getParent() != null) {
            throw new ValidationException("Can't delete event with parent");
        }

        // A non-recurring event is removed entirely whatever mode is passed. The dependent rows
        // (deletion markers, override children, issue links) go before the event row itself.
        if (event.getRecurrenceType() == null || (deleteMode == EditMode.ALL)) {
            deletedEventRepository.deleteByEvent(event);
            eventRepository.deleteByParent(event);
            eventIssueRepository.deleteByEvent(event);
            eventRepository.delete(event);
        } else if (deleteMode == EditMode.FOLLOWING) {
            // Passing null as the target means later overrides and deletion markers are dropped
            // rather than moved.
            setLastOccurrence(event, deleteOccurrence, null);
        } else if (deleteMode == EditMode.SINGLE) {
            eventRepository.deleteByParentAndOccurrence(event, deleteOccurrence);
            // The override is dropped and a deletion marker is written, so expansion skips this
            // occurrence from now on.
            deletedEventRepository.create(event, deleteOccurrence);
        }
    }

    /**
     * Ends the series just before occurrence, so it keeps occurrences 1 to occurrence - 1. For
     * occurrence 5 it keeps 4 and recomputes the calculated end date from that count. occurrence
     * is a primitive long, so callers must pass a non-null Long; deleteEvent and validateDates
     * check this for the modes that reach here.
     */
    private void setLastOccurrence(Event event, long occurrence, Event migrateTo) {
        // Clearing the end date makes the count the one active limit, so buildRecurrenceForm
        // reports the end type as OCCURRENCE afterwards.
        event.setRecurrenceEndDate(null);
        event.setRecurrenceEndOccurrence(occurrence - 1);
        event.setRecurrenceCalculatedEndDate(recurrenceService.calculateEndDate(
                new RecurrenceShapeEventWrapper(event), occurrence - 1, Dates.getInstant(event.getStartDate()), Dates.getInstant(event.getEndDate())
                ).toEpochMilli()
        );
        event.setUpdatedAt(System.currentTimeMillis());
        event.save();

        // Later overrides and deletion markers are moved only when the target is itself a series;
        // otherwise no series could own them and they are deleted. In updateEvent's FOLLOWING
        // branch, a form without recurrence leads to the delete path.
        if (migrateTo != null && migrateTo.getRecurrenceType() != null) {
            // The rows for the split occurrence itself are removed first, because the target
            // series starts afresh at that point.
            eventRepository.deleteByParentAndOccurrence(event, occurrence);
            deletedEventRepository.deleteByEventAndOccurrence(event, occurrence);
            eventRepository.migrateLaterOccurrences(event, migrateTo, occurrence);
            deletedEventRepository.migrateLaterOccurrences(event, migrateTo, occurrence);
        } else {
            eventRepository.deleteLaterOccurrences(event, occurrence);
            deletedEventRepository.deleteLaterOccurrences(event, occurrence);
        }
    }

    /**
     * Checks run in a fixed order, so the first failing field is the one reported. Besides
     * validating, the method changes the form: it defaults allDay, trims location and description
     * to null, and sets the start and end instants.
     */
    private void validateForm(boolean isNew, Calendar calendar, EventType type, EventForm form, ZoneId zoneId) {
        if (isNew) {
            if (form.getCalendarId() == null || calendar == null) {
                throw new ValidationException("calendar", i18nHelper.getText("galravio.calendar.common.required"));
            }
            // Calendars of type BASIC accept events even when their events-enabled flag is off.
            if (!calendar.getEventsEnabled() && calendar.getType() != CalendarType.BASIC) {
                throw new ValidationException("User events are not enabled for this calendar");
            }
        }

        if(form.getEventIssues() != null) {
            for (EventJiraIssueItemForm eventIssue : form.getEventIssues()) {
                if(eventIssue.getIssueKey() == null) {
                    throw new ValidationException("issues", i18nHelper.getText("galravio.calendar.event.error.eventIssueEmptyKey"));
                }
            }
        }

        if (form.getAllDay() == null) {
            form.setAllDay(false);
        }

        // isEmpty only rejects null or "", so a name made only of spaces passes. The name is also
        // not trimmed, so its length counts any spaces.
        if(StringUtils.isEmpty(form.getName())) {
            throw new ValidationException("name", i18nHelper.getText("galravio.calendar.common.required"));
        }

        if (form.getName().length() > 200) {
            throw new ValidationException("name", i18nHelper.getText("galravio.calendar.common.valueTooLong"));
        }

        // Trimming happens before the length check, so surrounding spaces do not count toward the
        // 200-character limit, and a blank location is stored as null.
        form.setLocation(StringUtils.trimToNull(form.getLocation()));

        if (form.getLocation() != null && form.getLocation().length() > 200) {
            throw new ValidationException("location", i18nHelper.getText("galravio.calendar.common.valueTooLong"));
        }

        // Same trim-to-null rule as location, with a limit of 4096 characters.
        form.setDescription(StringUtils.trimToNull(form.getDescription()));

        if (form.getDescription() != null && form.getDescription().length() > 4096) {
            throw new ValidationException("description", i18nHelper.getText("galravio.calendar.common.valueTooLong"));
        }

        if (form.getTypeId() == null || type == null) {
            throw new ValidationException("type", i18nHelper.getText("galravio.calendar.common.required"));
        }

        // A type must belong to the event's own calendar. On update that calendar comes from the
        // stored event, so the type cannot be swapped for one from another calendar.
        if (!type.getCalendar().equals(calendar)) {
            throw new ValidationException("type", i18nHelper.getText("galravio.calendar.common.incorrectValue"));
        }

        List<String> userKeys = form.getUserKeys();
        if (userKeys != null) {
            // Up to 10 user keys are allowed, and each must resolve to an existing user. Duplicate
            // keys are not collapsed.
            if (userKeys.size() > 10) {
                throw new ValidationException("users", i18nHelper.getText("galravio.calendar.event.error.tooManyUsers"));
            }
            for (String userKey : userKeys) {
                if (userManager.getUserByKey(userKey) == null) {
                    throw new ValidationException("users", "Can't find user for key \"" + userKey + "\"");
                }
            }
        }

        validateDates(form, zoneId);

        // Recurrence is checked last, when the form already carries the computed instants.
        if (form.getRecurrence() != null) {
            recurrenceService.validate(form, zoneId);
        }
    }

    /**
     * Turns the form's local dates and times into start and end instants and checks that the range
     * is well ordered. It also requires an edit mode and, for FOLLOWING and SINGLE, a positive
     * occurrence number.
     */
    private void validateDates(EventDatesForm form, ZoneId zoneId) {
        Boolean allDay = form.getAllDay();
        LocalTime startTime, endTime;
        // allDay is unboxed here, so it must be non-null. validateForm and moveEvent default it to
        // false before calling.
        if (allDay) {
            // All-day events use midnight for both ends, and that midnight is read in UTC further
            // down.
            startTime = LocalTime.MIN;
            endTime = LocalTime.MIN;
        } else {
            startTime = form.getStartTime();
            endTime = form.getEndTime();
        }

        LocalDate startDate = form.getStartDate();
        LocalDate endDate = form.getEndDate();

        if (startDate == null) {
            throw new ValidationException("startDate", i18nHelper.getText("galravio.calendar.common.required"));
        } else if (allDay && Objects.equals(startDate, endDate)) {
            // For All-day events end date should be null if it's equal to start date
            endDate = null;
        }
        // A timed event without an end date has no end, and any end time given is ignored. An end
        // time is required only when an end date is present.
        if (!allDay) { // validate time
            if (startTime == null) {
                throw new ValidationException("startTime", i18nHelper.getText("galravio.calendar.common.required"));
            } else if (endDate != null && endTime == null) { // We have end date but no end time
                throw new ValidationException("endTime", i18nHelper.getText("galravio.calendar.common.required"));
            }
        }

        Instant startDateTime = startDate.atTime(startTime).atZone(allDay ? UTC : zoneId).toInstant();
        Instant endDateTime = endDate != null ? endDate.atTime(endTime).atZone(allDay ? UTC : zoneId).toInstant() : null;
        // The end must be strictly after the start. 10:00 to 10:00 on the same day is rejected,
        // and so is an all-day range whose end date is before its start date.
        if (endDateTime != null && endDateTime.compareTo(startDateTime) <= 0) {
            throw new ValidationException("endDate", i18nHelper.getText("galravio.calendar.event.error.startBeforeEnd"));
        }

        form.setStartDateTime(startDateTime);
        form.setEndDateTime(endDateTime);

        // Edit mode is required even for creation, because createEvent reaches this through
        // validateForm. Occurrence numbers start at 1, so 0 and negative values are rejected.
        if (form.getEditMode() == null) {
            throw new ValidationException("editMode", i18nHelper.getText("common.required"));
        } else if (form.getEditMode() == EditMode.FOLLOWING || form.getEditMode() == EditMode.SINGLE) {
            if (form.getEditOccurrence() == null) {
                throw new ValidationException("editOccurrence", i18nHelper.getText("common.required"));
            } else if (form.getEditOccurrence() <= 0) {
                throw new ValidationException("editOccurrence", i18nHelper.getText("common.incorrectValue"));
            }
        }
    }

    /**
     * Builds the read-only issue-panel entry for a stored event. The date is read in UTC for
     * all-day events and in the user's zone otherwise, and the time text is either "start - end"
     * or the uppercased all-day label.
     */
    private IssueGlanceCalendarEventDto buildIssueGlanceEvent(Event event, ApplicationUser user, Calendar calendar, ZoneId zoneId) {
        IssueGlanceCalendarEventDto result = buildCalendarEvent(event, user, calendar, false, zoneId, new IssueGlanceCalendarEventDto());
        result.setCalendarName(calendar.getName());
        result.setZonedStart(Dates.getDateFormatter(DateFormat.ISO)
                .format(Dates.getInstant(event.getStartDate()).atZone(event.isAllDay() ? UTC : zoneId).toLocalDate()));

        if(!event.isAllDay()) {
            result.setTimeString(Dates.getInstant(event.getStartDate()).atZone(zoneId).toLocalTime().format(Dates.getZonedTimeFormatter()) + (event.getEndDate() != null ? " - " + Dates.getInstant(event.getEndDate()).atZone(zoneId).toLocalTime().format(Dates.getZonedTimeFormatter()) : ""));
        } else {
            result.setTimeString(i18nHelper.getText("galravio.calendar.allDay").toUpperCase());
        }
        // The start time is read in the user's zone even for all-day events, where it serves only
        // as the secondary sort key.
        result.setStartTime(Dates.getInstant(event.getStartDate()).atZone(zoneId).toLocalTime());
        return result;
    }

    /**
     * Builds the issue-panel entry for one generated occurrence. The occurrence start plus the
     * series' stored duration gives the end, and an open-ended series gets no end.
     */
    private IssueGlanceCalendarEventDto buildIssueGlanceEvent(Event event, ApplicationUser user, Calendar calendar, ZoneId zoneId, Pair<ZonedDateTime, Long> occurrence) {
        Duration duration = event.getEndDate() != null ? Duration.between(Dates.getInstant(event.getStartDate()), Dates.getInstant(event.getEndDate())) : null;

        IssueGlanceCalendarEventDto eventSkeleton = buildCalendarEvent(event, user, calendar, false, zoneId, new IssueGlanceCalendarEventDto());
        Instant start = occurrence.left().toInstant();
        // Generated ids join the root id and the occurrence number, for example "42$3" for
        // occurrence 3 of event 42.
        eventSkeleton.setId(event.getID() + "$" + occurrence.right());
        eventSkeleton.setParentId(event.getID());
        eventSkeleton.setGenerated(true);
        eventSkeleton.setGeneratedOccurrence(occurrence.right());
        eventSkeleton.setRecurring(true);
        fillDates(eventSkeleton, start, duration != null ? start.plus(duration) : null, event.isAllDay(), zoneId, true);

        eventSkeleton.setZonedStart(Dates.getDateFormatter(DateFormat.ISO)
                .format(start.atZone(event.isAllDay() ? UTC : zoneId).toLocalDate()));
        eventSkeleton.setCalendarName(calendar.getName());
        // The time text and start time come from the series' stored start and end, not from the
        // occurrence instant.
        if(!event.isAllDay()) {
            eventSkeleton.setTimeString(Dates.getInstant(event.getStartDate()).atZone(zoneId).toLocalTime().format(Dates.getZonedTimeFormatter()) + (event.getEndDate() != null ? " - " + Dates.getInstant(event.getEndDate()).atZone(zoneId).toLocalTime().format(Dates.getZonedTimeFormatter()) : ""));
        } else {
            eventSkeleton.setTimeString(i18nHelper.getText("galravio.calendar.allDay").toUpperCase());
        }
        eventSkeleton.setStartTime(Dates.getInstant(event.getStartDate()).atZone(zoneId).toLocalTime());
        return eventSkeleton;
    }

    /**
     * Returns the next occurrence of the series that has not been overridden or deleted, or
     * nothing. All-day series search from local midnight, so today's all-day occurrence still
     * counts as upcoming; timed series search from now.
     */
    private Stream<IssueGlanceCalendarEventDto> buildClosestRecurringEvents(Event event, ApplicationUser user, Instant now, Instant startOfTheDay, Calendar calendar, ZoneId zoneId) {
        Set<Long> overriddenOccurrences = getOverriddenOccurrences(event);
        Instant since = event.isAllDay() ? startOfTheDay : now;
        Pair<ZonedDateTime, Long> closestOccurrence = recurrenceService.getClosestOccurrence(event, since, zoneId, overriddenOccurrences);

        if(closestOccurrence == null) {
            return Stream.empty();
        }
        return Stream.of(buildIssueGlanceEvent(event, user, calendar, zoneId, closestOccurrence));
    }

    /**
     * Returns the series' last occurrence that is neither overridden nor deleted, but only if it
     * has already passed.
     */
    private Stream<IssueGlanceCalendarEventDto> buildLastOccurrencePastEvent(Event event, ApplicationUser user, Instant now, Instant startOfTheDay, Calendar calendar, ZoneId zoneId) {
        Set<Long> overriddenOccurrences = getOverriddenOccurrences(event);
        Pair<ZonedDateTime, Long> lastOccurrence = recurrenceService.getLastOccurrence(event, zoneId, overriddenOccurrences);
        // For all-day series the occurrence must fall before today's local midnight; for timed
        // series it must fall before now. Each half of the condition is true automatically for the
        // other kind of event.
        if(lastOccurrence != null &&
                (
                    (!event.isAllDay() || lastOccurrence.left().isBefore(startOfTheDay.atZone(zoneId)))
                    && (event.isAllDay() || lastOccurrence.left().isBefore(now.atZone(zoneId)))
                )
        ) {
            return Stream.of(buildIssueGlanceEvent(event, user, calendar, zoneId, lastOccurrence));
        }
        return Stream.empty();
    }

    /**
     * Builds the edit form for an event. For an override child the result is reported under the
     * parent's id together with the occurrence number, so a save goes back through the parent.
     */
    private EventDto buildEvent(Event event, ApplicationUser user, ZoneId zoneId, EditMode editMode) {
        EventDto result = new EventDto();
        result.setId(event.getID());
        result.setName(event.getName());
        result.setCalendar(CalendarDto.build(event.getCalendar()));
        result.setType(EventTypeDto.build(event.getType()));
        result.setLocation(event.getLocation());
        result.setDescription(event.getDescription());

        fillFormDates(event, result, zoneId);

        String usersString = event.getUsers();
        if (usersString != null) {
            result.setUsers(buildUsers(Lists.newArrayList(usersString.split(","))));
        }

        result.setIssues(buildIssues(event, user));

        if (event.getRecurrenceType() != null) {
            result.setRecurrence(buildRecurrenceForm(event));
        }

        Event parent = event.getParent();
        if (parent != null) {
            result.setId(parent.getID());
            result.setEditOccurrence(event.getParentOccurrence());

            // For SINGLE the child's own dates are kept and no recurrence is shown. FOLLOWING also
            // shows the parent's recurrence, and ALL also replaces the dates with the parent's.
            if (editMode != EditMode.SINGLE) {
                result.setRecurrence(buildRecurrenceForm(parent));

                if (editMode == EditMode.ALL) {
                    fillFormDates(parent, result, zoneId);
                }
            }
        }

        // Called last, after whichever dates were chosen have been set.
        result.formatDates();
        return result;
    }

    /**
     * All-day dates are read in UTC so that stored midnight UTC shows as the intended date, and
     * their times are left unset. A missing end leaves the end fields empty.
     */
    private void fillFormDates(Event event, EventDto result, ZoneId zoneId) {
        Boolean allDay = event.isAllDay();
        result.setAllDay(allDay);

        if (allDay) {
            zoneId = UTC;
        }

        ZonedDateTime startDateTime = Dates.getInstant(event.getStartDate()).atZone(zoneId);
        result.setStartDate(startDateTime.toLocalDate());
        if (!allDay) {
            result.setStartTime(startDateTime.toLocalTime());
        }

        Instant endInstant = Dates.getInstant(event.getEndDate());
        if (endInstant != null) {
            ZonedDateTime endDateTime = endInstant.atZone(zoneId);
            result.setEndDate(endDateTime.toLocalDate());
            if (!allDay) {
                result.setEndTime(endDateTime.toLocalTime());
            }
        }
    }

    /**
     * Returns null for a non-recurring event. When several end settings are present, an end date
     * wins over an occurrence count, and NEVER applies when neither is set.
     */
    private RecurrenceForm buildRecurrenceForm(Event event) {
        if(event.getRecurrenceType() == null) return null;
        RecurrenceForm recurrence = new RecurrenceForm();
        recurrence.setType(event.getRecurrenceType());
        recurrence.setInterval(event.getRecurrenceInterval());
        if (event.getRecurrenceType() == RecurrenceType.WEEKLY) {
            // Reverses the comma-joined enum names written in updateEvent. A WEEKLY row is
            // expected to carry a weekday string.
            recurrence.setWeekDays(
                    Arrays.stream(event.getRecurrenceWeekDaysString().split(",")).map(DayOfWeek::valueOf).collect(Collectors.toSet()));
        }
        if (event.getRecurrenceEndDate() != null) {
            recurrence.setEndType(RecurrenceEndType.DATE);
            recurrence.setEndDate(LocalDate.ofEpochDay(event.getRecurrenceEndDate()));
        } else if (event.getRecurrenceEndOccurrence() != null) {
            recurrence.setEndType(RecurrenceEndType.OCCURRENCE);
            recurrence.setEndAfter(event.getRecurrenceEndOccurrence());
        } else {
            recurrence.setEndType(RecurrenceEndType.NEVER);
        }
        return recurrence;
    }

    /**
     * Uses the plain event DTO type for calendar views.
     */
    private CustomCalendarEventDto buildCalendarEvent(Event event, ApplicationUser user, Calendar calendar, boolean editable, ZoneId zoneId) {
        return buildCalendarEvent(event, user, calendar, editable, zoneId, new CustomCalendarEventDto());
    }

    /**
     * Fills the fields shared by calendar and issue-panel DTOs into the DTO passed in and returns
     * it. The one editable flag drives start, duration and general editability. The call on the
     * event's type assumes a type is set, which validateForm requires on every save.
     */
    private <T extends CustomCalendarEventDto> T buildCalendarEvent(Event event, ApplicationUser user, Calendar calendar, boolean editable, ZoneId zoneId, T dto) {
        fillDates(dto, Dates.getInstant(event.getStartDate()), Dates.getInstant(event.getEndDate()), event.isAllDay(), zoneId);

        dto.setStartEditable(editable);
        dto.setDurationEditable(editable);
        dto.setEditable(editable);
        dto.setCalendarId(calendar.getID());
        dto.setId(String.valueOf(event.getID()));
        dto.setIcon(event.getType().getIcon());
        dto.setOriginalId(String.valueOf(event.getID()));
        dto.setTitle(event.getName());
        dto.setColor(calendar.getColor());
        dto.setAllDay(event.isAllDay());
        dto.setType(CalendarEventDto.Type.EVENT);
        dto.setLocation(event.getLocation());
        dto.setDescription(event.getDescription());

        // An override child is flagged as recurring and carries its parent and occurrence, so the
        // client can treat it as part of the series.
        if (event.getParent() != null) {
            dto.setRecurring(true);
            dto.setParentId(event.getParent().getID());
            dto.setGeneratedOccurrence(event.getParentOccurrence());
        }

        if(event.getUsers() != null) {
            dto.setUsers(buildUsers(Lists.newArrayList(event.getUsers().split(","))));
        }
        dto.setIssues(buildIssues(event, user));
        return dto;
    }

    /**
     * Builds the view-only summary with localized date strings. All-day dates are formatted as
     * dates in UTC, and timed ones as date-times in the user's zone.
     */
    private CustomEventInfo buildEventInfo(Event event, ApplicationUser user, boolean editable, Locale locale, ZoneId zoneId) {
        CustomEventInfo result = new CustomEventInfo();
        result.setId(event.getID());
        result.setName(event.getName());
        result.setType(EventTypeDto.build(event.getType()));
        result.setAllDay(event.isAllDay());
        result.setCalendar(CalendarDto.build(event.getCalendar()));
        result.setEditable(editable);
        result.setLocation(event.getLocation());
        result.setDescription(event.getDescription());
        if(event.getUsers() != null) {
            result.setUsers(buildUsers(Lists.newArrayList(event.getUsers().split(","))));
        }
        if(event.getIssues() != null) {
            result.setIssues(buildIssues(event, user));
        }

        Instant startInstant = Dates.getInstant(event.getStartDate());
        Instant endInstant = Dates.getInstant(event.getEndDate());
        if(event.isAllDay()) {
            DateTimeFormatter formatter = Dates.getDateFormatter(DateFormat.LOCALIZED).withLocale(locale);
            result.setStartDate(formatter.format(startInstant.atZone(UTC).toLocalDate()));
            if(endInstant != null) {
                result.setEndDate(formatter.format(endInstant.atZone(UTC).toLocalDate()));
            }
        } else {
            DateTimeFormatter formatter = Dates.getZonedDateTimeFormatter(DateFormat.LOCALIZED).withLocale(locale).withZone(zoneId);
            result.setStartDate(formatter.format(startInstant.atZone(zoneId)));
            if(endInstant != null) {
                result.setEndDate(formatter.format(endInstant.atZone(zoneId)));
            }
        }
        return result;
    }

    /**
     * A key that no longer resolves to a user becomes a broken-user entry instead of failing, so
     * events with stale keys still render.
     */
    private List<JiraUser> buildUsers(List<String> keys) {
        List<JiraUser> list = new ArrayList<>();
        for (String key : keys) {
            ApplicationUser userByKey = userManager.getUserByKey(key);
            if (userByKey == null) {
                list.add(JiraUser.buildBrokenUser(key));
            } else {
                list.add(JiraUser.fromUser(userByKey));
            }
        }
        return list;
    }

    /**
     * Loads each linked issue as the viewing user. An issue that is invalid or missing for that
     * user becomes a placeholder that keeps the issue id and shows a "not loaded" message.
     */
    private List<EventJiraIssueDto> buildIssues(Event event, ApplicationUser user) {
        List<EventJiraIssueDto> result = new ArrayList<>();
        for (EventIssue eventIssue : event.getIssues()) {
            IssueService.IssueResult issueResult = issueService.getIssue(user, eventIssue.getIssueId());
            if (issueResult.getIssue() != null && issueResult.isValid()) {
                result.add(new EventJiraIssueDto(eventIssue.getIssueId(), issueResult.getIssue(), applicationProperties.getString("jira.baseurl")));
            } else {
                result.add(new EventJiraIssueDto(eventIssue.getIssueId(), i18nHelper.getText("galravio.calendar.common.issue.notLoaded")));
            }
        }
        return result;
    }

    /**
     * Turns the form's issue keys into issues loaded as the user and returns an empty list for
     * null. The first key that cannot be loaded aborts the whole save: an invalid result reports
     * no access, and a valid result with no issue reports not found.
     */
    private List<Issue> issuesFromForm(List<EventJiraIssueItemForm> formItems, ApplicationUser user) {
        if(formItems == null) {
            return new ArrayList<>();
        }

        List<Issue> result = new ArrayList<>();
        for(EventJiraIssueItemForm formItem : formItems) {
            IssueService.IssueResult issueResult = issueService.getIssue(user, formItem.getIssueKey());
            if(issueResult.isValid()) {
                MutableIssue issue = issueResult.getIssue();
                if(issue != null) {
                    result.add(issue);
                } else {
                    throw new ValidationException("issues", i18nHelper.getText("galravio.calendar.event.error.issueNotFoundByKey", formItem.getIssueKey()));
                }
            } else {
                throw new ValidationException("issues", i18nHelper.getText("galravio.calendar.event.error.issueNoAccess", formItem.getIssueKey()));
            }
        }

        return result;
    }

    /**
     * Expands one series into DTOs for the occurrences that fall between since and until.
     * Occurrences already overridden by a child row or marked deleted are left out.
     */
    private Stream<CustomCalendarEventDto> buildCalendarRecurringEvents(Event event, ApplicationUser user, Instant since, Instant until, Calendar calendar, boolean editable, ZoneId zoneId) {
        List<Pair<ZonedDateTime, Long>> occurrences = recurrenceService.getOccurrences(event, since, until, zoneId);
        Set<Long> occurrenceNumbers = occurrences.stream().map(Pair::right).collect(Collectors.toSet());
        // if no occurrences, no need to fetch overridden occurrences
        if(occurrences.isEmpty()) {
            return Stream.empty();
        }

        NumberPath<Long> occ = Expressions.numberPath(Long.class, "occ");
        // Collects occurrence numbers that have an override child or a deletion marker, limited to
        // this window's occurrences, as a single union query. The read has nothing to undo, hence
        // OnRollback.NOOP.
        Set<Long> overriddenOccurrences = new HashSet<>(databaseAccessor.run(connection ->
                connection
                        .select(occ)
                        .from(SQLExpressions.union(
                                SQLExpressions.select(CustomEventDaoImpl.EVENT.PARENT_OCCURRENCE.as("occ"))
                                        .from(CustomEventDaoImpl.EVENT)
                                        .where(
                                                CustomEventDaoImpl.EVENT.PARENT_ID.eq(event.getID()),
                                                CustomEventDaoImpl.EVENT.PARENT_OCCURRENCE.in(occurrenceNumbers)),
                                SQLExpressions.select(CustomEventDaoImpl.DELETED_EVENT.OCCURRENCE.as("occ"))
                                        .from(CustomEventDaoImpl.DELETED_EVENT)
                                        .where(CustomEventDaoImpl.DELETED_EVENT.EVENT_ID.eq(event.getID()),
                                                CustomEventDaoImpl.DELETED_EVENT.OCCURRENCE.in(occurrenceNumbers))
                        ).as("union")
                )
                        .fetch(), OnRollback.NOOP)
        );

        // The shared fields are built once and copied for each occurrence, so issues and users are
        // loaded once per series rather than once per occurrence.
        CustomCalendarEventDto eventSkeleton = buildCalendarEvent(event, user, calendar, editable, zoneId);
        // Each occurrence keeps the series' stored length, and a series without an end produces
        // occurrences without an end.
        Duration duration = event.getEndDate() != null ? Duration.between(Dates.getInstant(event.getStartDate()), Dates.getInstant(event.getEndDate())) : null;
        return occurrences.stream()
                .filter(pair -> !overriddenOccurrences.contains(pair.right()))
                .map(pair -> {
                    CustomCalendarEventDto result = eventSkeleton.copy();
                    Instant start = pair.left().toInstant();
                    result.setId(event.getID() + "$" + pair.right());
                    result.setParentId(event.getID());
                    result.setGenerated(true);
                    result.setGeneratedOccurrence(pair.right());
                    result.setRecurring(true);
                    fillDates(result, start, duration != null ? start.plus(duration) : null, event.isAllDay(), zoneId, true);
                    return result;
                });
    }

    /**
     * Plain events need only the start and end values, not the separate edit and display strings.
     */
    private void fillDates(CustomCalendarEventDto dto, Instant start, Instant end, boolean allDay, ZoneId zoneId) {
        fillDates(dto, start, end, allDay, zoneId, false);
    }

    /**
     * Writes start and end in the form the calendar view uses. With addEditDates it also writes
     * the split edit fields and the localized display strings used for generated occurrences.
     */
    private void fillDates(CustomCalendarEventDto dto, Instant start, Instant end, boolean allDay, ZoneId zoneId, boolean addEditDates) {
        if(allDay) {
            DateTimeFormatter displayDateFormatter = Dates.getDateFormatter(DateFormat.LOCALIZED);
            ZonedDateTime zonedStart = start.atZone(UTC);
            dto.setStart(zonedStart.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE));
            if(addEditDates) {
                dto.setEditStartDate(zonedStart.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE));
                dto.setStartString(zonedStart.toLocalDate().format(displayDateFormatter));
            }
            if(end != null) {
                ZonedDateTime zonedEnd = end.atZone(UTC);
                // The all-day end is sent one day later, so an event stored as ending on the 5th
                // goes out with end the 6th, while editEndDate keeps the 5th. endString below also
                // shows the later day.
                dto.setEnd(zonedEnd.plus(1, ChronoUnit.DAYS).toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE));
                if(addEditDates) {
                    dto.setEditEndDate(zonedEnd.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE));
                    dto.setEndString(zonedEnd.plus(1, ChronoUnit.DAYS).toLocalDate().format(displayDateFormatter));
                }
            }
        } else {
            DateTimeFormatter displayDateFormatter = Dates.getZonedDateTimeFormatter(DateFormat.LOCALIZED).withZone(zoneId);
            ZonedDateTime zonedStart = start.atZone(zoneId);
            // Timed values are local date-times in the user's zone with no offset attached.
            dto.setStart(zonedStart.toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            if(addEditDates) {
                dto.setEditStartDate(zonedStart.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE));
                dto.setEditStartTime(zonedStart.toLocalTime().format(Dates.ISO_LOCAL_HH_MM));
                dto.setStartString(zonedStart.format(displayDateFormatter));
            }
            if(end != null) {
                ZonedDateTime zonedEnd = end.atZone(zoneId);
                dto.setEnd(zonedEnd.toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                if(addEditDates) {
                    dto.setEditEndDate(zonedEnd.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE));
                    dto.setEditEndTime(zonedEnd.toLocalTime().format(Dates.ISO_LOCAL_HH_MM));
                    dto.setEndString(zonedEnd.format(displayDateFormatter));
                }
            }
        }
    }

    /**
     * Returns every overridden or deleted occurrence number of the series, with no window filter,
     * because the closest-occurrence and last-occurrence searches can reach any occurrence.
     */
    private Set<Long> getOverriddenOccurrences(Event event) {
        NumberPath<Long> occ = Expressions.numberPath(Long.class, "occ");
        return new HashSet<>(
                databaseAccessor.run(
                        connection -> connection
                                .select(occ)
                                .from(SQLExpressions.union(
                                        SQLExpressions.select(CustomEventDaoImpl.EVENT.PARENT_OCCURRENCE.as("occ"))
                                                .from(CustomEventDaoImpl.EVENT)
                                                .where(CustomEventDaoImpl.EVENT.PARENT_ID.eq(event.getID())),
                                        SQLExpressions.select(CustomEventDaoImpl.DELETED_EVENT.OCCURRENCE.as("occ"))
                                                .from(CustomEventDaoImpl.DELETED_EVENT)
                                                .where(CustomEventDaoImpl.DELETED_EVENT.EVENT_ID.eq(event.getID()))
                                ).as("union")
                        )
                                .fetch(), OnRollback.NOOP
                )
        );
    }
}
