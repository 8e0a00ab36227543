/*
 * Emails calendar event reminders to users who subscribed to a calendar, and reads and validates
 * each user's reminder settings. `processReminders` checks the license, then runs four passes over
 * the window from `since` to `until`: single timed events, single all-day events, recurring timed
 * events and recurring all-day events. Each pass queries subscriptions joined to calendars, events
 * and the user's reminder configuration, which is left-joined so defaults apply. It groups the
 * rows per user in a `UserData`, batch-loads calendars and events through ActiveObjects and drops
 * calendars the user has no role for. It then emails each due reminder through `sendNotification`;
 * recurring passes first expand occurrences and skip overridden or deleted ones.
 */
package galravio.calendar.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.Expressions;

import galravio.calendar.dao.CalendarSubscriptionDao;
import galravio.calendar.dao.ReminderConfigurationDao;
import galravio.calendar.dto.rem.ReminderConfigurationDto;
import galravio.calendar.dto.rem.ReminderConfigurationForm;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.Event;
import galravio.calendar.model.ReminderAllDayType;
import galravio.calendar.model.ReminderConfiguration;
import galravio.calendar.model.ReminderTimedType;
import galravio.calendar.model.querydsl.QCalendar;
import galravio.calendar.model.querydsl.QDeletedEvent;
import galravio.calendar.model.querydsl.QEvent;
import galravio.calendar.model.querydsl.QReminderConfiguration;
import galravio.calendar.model.querydsl.QReminderSubscription;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.EmailService;
import galravio.calendar.service.LicenseService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.RecurrenceService;
import galravio.calendar.service.ReminderService;
import galravio.calendar.util.DateFormat;
import galravio.calendar.util.Dates;
import galravio.calendar.util.ValidationException;

import io.atlassian.fugue.Pair;

import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.querydsl.core.types.dsl.Expressions.allOf;
import static com.querydsl.core.types.dsl.Expressions.anyOf;
import static com.querydsl.core.types.dsl.Expressions.asNumber;
import static com.querydsl.sql.SQLExpressions.select;
import static com.querydsl.sql.SQLExpressions.union;
import static java.time.Instant.ofEpochMilli;
import static java.time.temporal.ChronoUnit.HOURS;

@Component
public class ReminderServiceImpl implements ReminderService {
    /**
     * QueryDSL table paths shared by every query in this class; being static, one instance of each
     * serves all passes.
     */
    private static final QEvent EVENT = new QEvent();
    private static final QDeletedEvent DELETED_EVENT = new QDeletedEvent();
    private static final QCalendar CALENDAR = new QCalendar();
    private static final QReminderSubscription CALENDAR_REMINDER_SUBSCRIPTION = new QReminderSubscription();
    private static final QReminderConfiguration REMINDER_CONFIGURATION = new QReminderConfiguration();
    /**
     * Offset used when a user has no configuration row, both in the SQL coalesce and in
     * `processResultSet`; 15 hours before an all-day event starting at 00:00 gives 09:00 the day
     * before, matching the defaults `getConfiguration` reports.
     */
    private static final long DEFAULT_ALL_DAY_OFFSET = TimeUnit.HOURS.toMillis(15);
    /**
     * Timed-event default of 10 minutes, matching the 10 MINUTES default that `getConfiguration`
     * reports.
     */
    private static final long DEFAULT_TIMED_OFFSET = TimeUnit.MINUTES.toMillis(10);

    private final Logger logger = LoggerFactory.getLogger(ReminderServiceImpl.class);
    private final ReminderConfigurationDao reminderConfigurationRepository;
    private final CalendarSubscriptionDao calendarSubscriptionRepository;

    private final RecurrenceService recurrenceService;
    private final PermissionService permissionService;
    private final CalendarService calendarService;
    private final EmailService emailService;
    private final IssueService issueService;
    private final I18nResolver i18nHelper;
    private final DatabaseAccessor databaseAccessor;
    private final UserManager userManager;
    private final ActiveObjects ao;
    private final LicenseService licenseService;
    private final TimeZoneManager timeZoneManager;
    private final LocaleManager localeManager;
    private final TemplateRenderer templateRenderer;
    private final ApplicationProperties applicationProperties;

    @Autowired
    public ReminderServiceImpl(ReminderConfigurationDao reminderConfigurationRepository, CalendarSubscriptionDao calendarSubscriptionRepository,
                               RecurrenceService recurrenceService, PermissionService permissionService, CalendarService calendarService,
                               EmailService emailService,
                               @ComponentImport IssueService issueService,
                               @ComponentImport I18nResolver i18nHelper,
                               DatabaseAccessor databaseAccessor,
                               @ComponentImport UserManager userManager,
                               @ComponentImport ActiveObjects ao,
                               LicenseService licenseService,
                               @ComponentImport TimeZoneManager timeZoneManager,
                               @ComponentImport LocaleManager localeManager,
                               @ComponentImport TemplateRenderer templateRenderer,
                               @ComponentImport ApplicationProperties applicationProperties) {
        this.reminderConfigurationRepository = reminderConfigurationRepository;
        this.calendarSubscriptionRepository = calendarSubscriptionRepository;
        this.recurrenceService = recurrenceService;
        this.permissionService = permissionService;
        this.calendarService = calendarService;
        this.emailService = emailService;
        this.issueService = issueService;
        this.i18nHelper = i18nHelper;
        this.databaseAccessor = databaseAccessor;
        this.userManager = userManager;
        this.ao = ao;
        this.licenseService = licenseService;
        this.timeZoneManager = timeZoneManager;
        this.localeManager = localeManager;
        this.templateRenderer = templateRenderer;
        this.applicationProperties = applicationProperties;
    }

    /**
     * With no stored row the result carries defaults: 1 day at 09:00 for all-day events and 10
     * minutes for timed events; warnings are always an empty list.
     */
    @Override
    public ReminderConfigurationDto getConfiguration(ApplicationUser user) {
        ReminderConfigurationDto result = new ReminderConfigurationDto();
        ReminderConfiguration configuration = reminderConfigurationRepository.find(user);
        result.setAllDayNotificationType(configuration != null ? configuration.getAllDayNotificationType() : ReminderAllDayType.DAYS);
        result.setAllDayNotificationValue(configuration != null ? configuration.getAllDayNotificationValue().intValue() : 1);
        result.setAllDayTime(configuration != null ? configuration.getAllDayNotificationTime() : LocalTime.of(9, 0).format(Dates.ISO_LOCAL_HH_MM));
        result.setTimedNotificationType(configuration != null ? configuration.getTimedNotificationType() : ReminderTimedType.MINUTES);
        result.setTimedNotificationValue(configuration != null ? configuration.getTimedNotificationValue().intValue() : 10);
        result.setWarnings(new ArrayList<>());
        return result;
    }

    @Override
    public void updateConfiguration(ApplicationUser user, ReminderConfigurationForm form) {
        if (user == null) {
            return;
        }
        // Required fields are checked in order and the first missing one throws, keyed "allDay" or
        // "timed" so the caller can attach the message to the right form section.
        if (form.getAllDayNotificationType() == null) {
            throw new ValidationException("allDay", i18nHelper.getText("galravio.calendar.common.required"));
        }
        if (form.getAllDayNotificationValue() == null) {
            throw new ValidationException("allDay", i18nHelper.getText("galravio.calendar.common.required"));
        }
        if (form.getAllDayTime() == null) {
            throw new ValidationException("allDay", i18nHelper.getText("galravio.calendar.common.required"));
        }
        if (form.getTimedNotificationType() == null) {
            throw new ValidationException("timed", i18nHelper.getText("galravio.calendar.common.required"));
        }
        if (form.getTimedNotificationValue() == null) {
            throw new ValidationException("timed", i18nHelper.getText("galravio.calendar.common.required"));
        }
        // The time must parse as ISO local time, so "09:00" passes but "9:00" fails with the
        // parser's message under the "allDayTime" key; the parsed value is discarded and the
        // form's string is saved.
        try {
            LocalTime.parse(form.getAllDayTime(), DateTimeFormatter.ISO_LOCAL_TIME);
        } catch (Exception e) {
            throw new ValidationException("allDayTime", e.getMessage());
        }

        // A type not covered by the switch leaves the limit at 0, so only values of 0 or less
        // pass; for DAYS, 28 passes and 29 is rejected.
        int allDayMaxValue = 0;
        switch (form.getAllDayNotificationType()) {
            case DAYS:
                allDayMaxValue = 28;
                break;
            case WEEKS:
                allDayMaxValue = 4;
                break;
        }
        if (form.getAllDayNotificationValue() > allDayMaxValue) {
            throw new ValidationException("allDay", i18nHelper.getText("galravio.calendar.common.incorrectValue"));
        }

        // Limits per unit: 60 minutes, 24 hours, 28 days or 4 weeks; as above, an unlisted type
        // keeps the limit at 0.
        int timedMaxValue = 0;
        switch (form.getTimedNotificationType()) {
            case MINUTES:
                timedMaxValue = 60;
                break;
            case HOURS:
                timedMaxValue = 24;
                break;
            case DAYS:
                timedMaxValue = 28;
                break;
            case WEEKS:
                timedMaxValue = 4;
                break;
        }
        if (form.getTimedNotificationValue() > timedMaxValue) {
            throw new ValidationException("timed", i18nHelper.getText("galravio.calendar.common.incorrectValue"));
        }

        // Reached only when every check passed, so nothing is saved for an invalid form.
        reminderConfigurationRepository.save(user, form);
    }

    /**
     * Loading the calendar may throw `GetException`; a user with no role on it gets no
     * subscription and no error.
     */
    @Override
    public void subscribe(ApplicationUser user, Integer calendarId) throws GetException {
        Calendar calendar = calendarService.getCalendar(calendarId);
        if (permissionService.getRole(user, calendar) == null) {
            return;
        }
        calendarSubscriptionRepository.create(user.getKey(), calendar);
    }

    /**
     * Unlike `subscribe`, no permission check is made; the row is removed by user key and calendar
     * id.
     */
    @Override
    public void unsubscribe(ApplicationUser user, Integer calendarId) {
        calendarSubscriptionRepository.delete(user.getKey(), calendarId);
    }

    /**
     * An exception from a pass's query or batch load is not caught inside that pass, so it ends
     * this call and skips the later passes; errors for a single user are logged inside each pass
     * and do not stop the other users.
     */
    @Override
    public void processReminders(Instant since, Instant until) throws Exception {
        if (!isActiveLicense()) {
            return;
        }

        processTimedEvents(since, until);
        processAllDayEvents(since, until);
        processRecurringTimedEvents(since, until);
        processRecurringAllDayEvents(since, until);
    }

    /**
     * Expands recurring timed master events (no `PARENT_ID`) into occurrences whose reminder time
     * falls in the window, and sends one email per due occurrence.
     */
    private void processRecurringTimedEvents(Instant since, Instant until) {
        // One row per subscription and matching master event, with the user's timed offset or null
        // when there is no configuration. The recurrence-end filter keeps series with no
        // calculated end, or whose calculated end is no earlier than since minus 14 hours plus the
        // event length (when an end date exists) plus the offset. This drops series that ended
        // before the window prior to expansion.
        List<Tuple> resultSet = databaseAccessor.run(connection ->
                connection.select(EVENT.ID, EVENT.CALENDAR_ID, REMINDER_CONFIGURATION.TIMED_OFFSET, CALENDAR_REMINDER_SUBSCRIPTION.USER_KEY)
                        .from(CALENDAR_REMINDER_SUBSCRIPTION)
                        .join(CALENDAR).on(CALENDAR.ID.eq(CALENDAR_REMINDER_SUBSCRIPTION.CALENDAR_ID))
                        .join(EVENT).on(EVENT.CALENDAR_ID.eq(CALENDAR.ID))
                        .leftJoin(REMINDER_CONFIGURATION).on(REMINDER_CONFIGURATION.USER_KEY.eq(CALENDAR_REMINDER_SUBSCRIPTION.USER_KEY))
                        .where(EVENT.ALL_DAY.isFalse(),
                                EVENT.REC_TYPE.isNotNull(),
                                EVENT.PARENT_ID.isNull(),
                                anyOf(
                                        EVENT.START_DATE.goe(asNumber(since.toEpochMilli()).add(REMINDER_CONFIGURATION.TIMED_OFFSET.coalesce(DEFAULT_TIMED_OFFSET))),
                                        EVENT.START_DATE.loe(asNumber(until.toEpochMilli()).add(REMINDER_CONFIGURATION.TIMED_OFFSET.coalesce(DEFAULT_TIMED_OFFSET)))
                                ),
                                anyOf(
                                        EVENT.REC_CALC_END_DATE.isNull(),
                                        allOf(
                                                EVENT.END_DATE.isNotNull(),
                                                EVENT.REC_CALC_END_DATE.goe(
                                                        asNumber(since.toEpochMilli() - TimeUnit.HOURS.toMillis(14))
                                                                .add(EVENT.END_DATE.subtract(EVENT.START_DATE))
                                                                .add(REMINDER_CONFIGURATION.TIMED_OFFSET.coalesce(DEFAULT_TIMED_OFFSET))
                                                )
                                        ),
                                        allOf(
                                                EVENT.END_DATE.isNull(),
                                                EVENT.REC_CALC_END_DATE.goe(
                                                        asNumber(since.toEpochMilli() - TimeUnit.HOURS.toMillis(14))
                                                                .add(REMINDER_CONFIGURATION.TIMED_OFFSET.coalesce(DEFAULT_TIMED_OFFSET))
                                                )
                                        )
                                )
                        )
                        .fetch(), OnRollback.NOOP);

        // Groups rows into one `UserData` per known user, holding that user's offset and
        // calendar-to-event pairs.
        Map<ApplicationUser, UserData> userData = processResultSet(resultSet, REMINDER_CONFIGURATION.TIMED_OFFSET, DEFAULT_TIMED_OFFSET);

        // Loads every calendar named in the rows in one call; `distinct` keeps `toMap` from
        // failing on repeated ids, and an empty result set gives an empty map.
        Map<Integer, Calendar> allCalendars = Arrays.stream(ao.get(Calendar.class, resultSet.stream()
                .map(row -> row.get(EVENT.CALENDAR_ID))
                .distinct()
                .toArray(Integer[]::new)))
                .collect(Collectors.toMap(Calendar::getID, Function.identity()));

        // Same batch load for events, so the per-user loop below reads from memory instead of
        // querying per row.
        Map<Integer, Event> allEvents = Arrays.stream(ao.get(Event.class, resultSet.stream()
                .map(row -> row.get(EVENT.ID))
                .distinct()
                .toArray(Integer[]::new)))
                .collect(Collectors.toMap(Event::getID, Function.identity()));

        // Each user is handled in its own try, so a failure for one user is logged and the rest
        // still get their reminders; inactive users are skipped.
        userData.forEach((user, data) -> {
            try {
                if (!user.isActive()) {
                    return;
                }

                // The user's zone drives occurrence expansion and how the start and end are shown
                // in the email.
                ZoneId zoneId = timeZoneManager.getTimeZoneforUser(user).toZoneId();
                // Must run before the loop below because it removes from `data.events` the
                // calendars the user may no longer see.
                processPermissions(user, data, allCalendars);

                data.events.forEach((calendar, eventId) -> {
                    Event event = allEvents.get(eventId);

                    // Searches starts in the window shifted forward by the offset, because a start
                    // there gives a reminder inside the window; with a 10-minute offset and a
                    // 09:00–09:05 window, occurrences starting 09:10–09:15 are returned.
                    List<Pair<ZonedDateTime, Long>> occurrences = recurrenceService.getOccurrences(event,
                            since.plus(data.offset),
                            until.plus(data.offset),
                            zoneId);

                    Set<Long> occurrenceNumbers = occurrences.stream().map(Pair::right).collect(Collectors.toSet());
                    // Skipping empty results avoids the overrides query, which needs at least one
                    // occurrence number for its `IN` lists.
                    if (occurrences.size() > 0) {
                        // Occurrence numbers that have their own child event or a deleted-event
                        // record; those occurrences are not reminded of from the master series.
                        Set<Long> overriddenOccurrences = findOverriddenOccurrences(eventId, occurrenceNumbers);
                        // The master's length is added to each occurrence start to build its end;
                        // with no end date the email shows no end.
                        Duration duration = event.getEndDate() != null ? Duration.ofMillis(event.getEndDate() - event.getStartDate()) : null;

                        for (Pair<ZonedDateTime, Long> occurrence : occurrences) {
                            if (overriddenOccurrences.contains(occurrence.right())) {
                                continue;
                            }

                            // Same instant, shown in the user's zone.
                            ZonedDateTime start = occurrence.left().withZoneSameInstant(zoneId);
                            Instant reminderTime = start.minus(data.offset).toInstant();

                            // A reminder is sent when `since` ≤ reminder time < `until`: equal to
                            // `since` is included, equal to `until` is not, so a reminder at
                            // exactly 09:05 is not sent for a 09:00–09:05 window.
                            if ((reminderTime.isAfter(since) && reminderTime.isBefore(until)) || reminderTime.equals(since)) {
                                sendNotification(user, event, start, duration != null ? start.plus(duration) : null);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                logger.warn("unable to process event", e);
            }
        });
    }

    /**
     * All-day counterpart of the recurring timed pass, using the all-day offset and treating
     * occurrence starts as wall-clock dates moved into the user's zone.
     */
    private void processRecurringAllDayEvents(Instant since, Instant until) {
        // Same shape as the recurring timed query, but the start bound is shifted back by 12 hours
        // and the all-day offset is used.
        List<Tuple> resultSet = databaseAccessor.run(connection ->
                connection.select(EVENT.ID, EVENT.CALENDAR_ID, REMINDER_CONFIGURATION.ALL_DAY_OFFSET, CALENDAR_REMINDER_SUBSCRIPTION.USER_KEY)
                        .from(CALENDAR_REMINDER_SUBSCRIPTION)
                        .join(CALENDAR).on(CALENDAR.ID.eq(CALENDAR_REMINDER_SUBSCRIPTION.CALENDAR_ID))
                        .join(EVENT).on(EVENT.CALENDAR_ID.eq(CALENDAR.ID))
                        .leftJoin(REMINDER_CONFIGURATION).on(REMINDER_CONFIGURATION.USER_KEY.eq(CALENDAR_REMINDER_SUBSCRIPTION.USER_KEY))
                        .where(EVENT.ALL_DAY.isTrue(),
                                EVENT.REC_TYPE.isNotNull(),
                                EVENT.PARENT_ID.isNull(),
                                anyOf(
                                        EVENT.START_DATE.goe(asNumber(since.toEpochMilli() - TimeUnit.HOURS.toMillis(12)).add(REMINDER_CONFIGURATION.ALL_DAY_OFFSET.coalesce(DEFAULT_ALL_DAY_OFFSET))),
                                        EVENT.START_DATE.loe(asNumber(until.toEpochMilli() - TimeUnit.HOURS.toMillis(12)).add(REMINDER_CONFIGURATION.ALL_DAY_OFFSET.coalesce(DEFAULT_ALL_DAY_OFFSET))))
                                ,
                                anyOf(
                                        EVENT.REC_CALC_END_DATE.isNull(),
                                        allOf(
                                                EVENT.END_DATE.isNotNull(),
                                                EVENT.REC_CALC_END_DATE.goe(
                                                        asNumber(since.toEpochMilli() - TimeUnit.HOURS.toMillis(14))
                                                                .add(EVENT.END_DATE.subtract(EVENT.START_DATE))
                                                                .add(REMINDER_CONFIGURATION.ALL_DAY_OFFSET.coalesce(DEFAULT_ALL_DAY_OFFSET))
                                                )
                                        ),
                                        allOf(
                                                EVENT.END_DATE.isNull(),
                                                EVENT.REC_CALC_END_DATE.goe(
                                                        asNumber(since.toEpochMilli() - TimeUnit.HOURS.toMillis(14))
                                                                .add(REMINDER_CONFIGURATION.ALL_DAY_OFFSET.coalesce(DEFAULT_ALL_DAY_OFFSET))
                                                )
                                        )
                                )
                        )
                        .fetch(), OnRollback.NOOP);

        Map<ApplicationUser, UserData> userData = processResultSet(resultSet, REMINDER_CONFIGURATION.ALL_DAY_OFFSET, DEFAULT_ALL_DAY_OFFSET);

        Map<Integer, Calendar> allCalendars = Arrays.stream(ao.get(Calendar.class, resultSet.stream()
                .map(row -> row.get(EVENT.CALENDAR_ID))
                .distinct()
                .toArray(Integer[]::new)))
                .collect(Collectors.toMap(Calendar::getID, Function.identity()));

        Map<Integer, Event> allEvents = Arrays.stream(ao.get(Event.class, resultSet.stream()
                .map(row -> row.get(EVENT.ID))
                .distinct()
                .toArray(Integer[]::new)))
                .collect(Collectors.toMap(Event::getID, Function.identity()));

        userData.forEach((user, data) -> {
            try {
                if (!user.isActive()) {
                    return;
                }

                ZoneId zoneId = timeZoneManager.getTimeZoneforUser(user).toZoneId();
                processPermissions(user, data, allCalendars);

                data.events.forEach((calendar, eventId) -> {
                    Event event = allEvents.get(eventId);

                    // The search range is widened by 12 hours before and 14 hours after, because
                    // the re-zoning below moves instants; the exact reminder-time test further
                    // down still decides what is sent.
                    List<Pair<ZonedDateTime, Long>> occurrences = recurrenceService.getOccurrences(event,
                            since.plus(data.offset).minus(12, HOURS),
                            until.plus(data.offset).plus(14, HOURS),
                            zoneId);

                    Set<Long> occurrenceNumbers = occurrences.stream().map(Pair::right).collect(Collectors.toSet());
                    if (occurrences.size() > 0) {
                        Set<Long> overriddenOccurrences = findOverriddenOccurrences(eventId, occurrenceNumbers);
                        Duration duration = event.getEndDate() != null ? Duration.ofMillis(event.getEndDate() - event.getStartDate()) : null;

                        for (Pair<ZonedDateTime, Long> occurrence : occurrences) {
                            if (overriddenOccurrences.contains(occurrence.right())) {
                                continue;
                            }

                            // Keeps the occurrence's local date and time but places it in the
                            // user's zone; 00:00 in UTC becomes 00:00 in a UTC+2 zone, which is
                            // two hours earlier as an instant.
                            Instant start = occurrence.left().withZoneSameLocal(zoneId).toInstant();
                            Instant reminderTime = start.minus(data.offset);

                            // Same inclusive-since, exclusive-until test as the timed pass, now
                            // applied to the re-zoned start.
                            if ((reminderTime.isAfter(since) && reminderTime.isBefore(until)) || reminderTime.equals(since)) {
                                // The end is the re-zoned start plus the master's length, shown in
                                // the user's zone.
                                sendNotification(user, event, start.atZone(zoneId), duration != null ? start.plus(duration).atZone(zoneId) : null);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                logger.warn("unable to process event", e);
            }
        });
    }

    /**
     * Handles non-recurring timed events, where the SQL alone decides which events are due, so no
     * time check is repeated in Java.
     */
    private void processTimedEvents(Instant since, Instant until) {
        // Keeps starts with since + offset ≤ start < until + offset, which is the same as since ≤
        // reminder time < until; with the 10-minute default and a 09:00–09:05 window, starts from
        // 09:10 up to but not including 09:15 match.
        List<Tuple> resultSet = databaseAccessor.run(connection ->
                connection.select(EVENT.ID, EVENT.CALENDAR_ID, REMINDER_CONFIGURATION.TIMED_OFFSET, CALENDAR_REMINDER_SUBSCRIPTION.USER_KEY)
                        .from(CALENDAR_REMINDER_SUBSCRIPTION)
                        .join(CALENDAR).on(CALENDAR.ID.eq(CALENDAR_REMINDER_SUBSCRIPTION.CALENDAR_ID))
                        .join(EVENT).on(EVENT.CALENDAR_ID.eq(CALENDAR.ID))
                        .leftJoin(REMINDER_CONFIGURATION).on(REMINDER_CONFIGURATION.USER_KEY.eq(CALENDAR_REMINDER_SUBSCRIPTION.USER_KEY))
                        .where(EVENT.ALL_DAY.isFalse(),
                                EVENT.REC_TYPE.isNull(),
                                EVENT.START_DATE.goe(asNumber(since.toEpochMilli()).add(REMINDER_CONFIGURATION.TIMED_OFFSET.coalesce(DEFAULT_TIMED_OFFSET))),
                                EVENT.START_DATE.lt(asNumber(until.toEpochMilli()).add(REMINDER_CONFIGURATION.TIMED_OFFSET.coalesce(DEFAULT_TIMED_OFFSET))))
                        .fetch(), OnRollback.NOOP);

        Map<ApplicationUser, UserData> userData = processResultSet(resultSet, REMINDER_CONFIGURATION.TIMED_OFFSET, DEFAULT_TIMED_OFFSET);

        Map<Integer, Calendar> allCalendars = Arrays.stream(ao.get(Calendar.class, resultSet.stream()
                .map(row -> row.get(EVENT.CALENDAR_ID))
                .distinct()
                .toArray(Integer[]::new)))
                .collect(Collectors.toMap(Calendar::getID, Function.identity()));

        Map<Integer, Event> allEvents = Arrays.stream(ao.get(Event.class, resultSet.stream()
                .map(row -> row.get(EVENT.ID))
                .distinct()
                .toArray(Integer[]::new)))
                .collect(Collectors.toMap(Event::getID, Function.identity()));

        userData.forEach((user, data) -> {
            try {
                if (!user.isActive()) {
                    return;
                }

                ZoneId zoneId = timeZoneManager.getTimeZoneforUser(user).toZoneId();
                processPermissions(user, data, allCalendars);

                data.events.forEach((calendar, eventId) -> {
                    Event event = allEvents.get(eventId);
                    // Stored epoch milliseconds are shown in the user's zone.
                    sendNotification(user, event,
                            ofEpochMilli(event.getStartDate()).atZone(zoneId),
                            event.getEndDate() != null ? ofEpochMilli(event.getEndDate()).atZone(zoneId) : null);
                });
            } catch (Exception e) {
                logger.warn("unable to process event", e);
            }
        });
    }

    /**
     * Non-recurring all-day events: SQL picks a widened candidate range, then Java applies the
     * exact reminder-time test after moving the date into the user's zone.
     */
    private void processAllDayEvents(Instant since, Instant until) {
        // `between` is inclusive at both ends; the bounds are since − 12 h + offset and until + 14
        // h + offset, so some candidates are later rejected by the Java check.
        List<Tuple> resultSet = databaseAccessor.run(connection ->
                connection.select(EVENT.ID, EVENT.CALENDAR_ID, REMINDER_CONFIGURATION.ALL_DAY_OFFSET, CALENDAR_REMINDER_SUBSCRIPTION.USER_KEY)
                        .from(CALENDAR_REMINDER_SUBSCRIPTION)
                        .join(CALENDAR).on(CALENDAR.ID.eq(CALENDAR_REMINDER_SUBSCRIPTION.CALENDAR_ID))
                        .join(EVENT).on(EVENT.CALENDAR_ID.eq(CALENDAR.ID))
                        .leftJoin(REMINDER_CONFIGURATION).on(REMINDER_CONFIGURATION.USER_KEY.eq(CALENDAR_REMINDER_SUBSCRIPTION.USER_KEY))
                        .where(EVENT.ALL_DAY.isTrue(),
                                EVENT.REC_TYPE.isNull(),
                                EVENT.START_DATE.between(
                                        asNumber(since.toEpochMilli() - TimeUnit.HOURS.toMillis(12)).add(REMINDER_CONFIGURATION.ALL_DAY_OFFSET.coalesce(DEFAULT_ALL_DAY_OFFSET)),
                                        asNumber(until.toEpochMilli() + TimeUnit.HOURS.toMillis(14)).add(REMINDER_CONFIGURATION.ALL_DAY_OFFSET.coalesce(DEFAULT_ALL_DAY_OFFSET))))
                        .fetch(), OnRollback.NOOP);

        Map<ApplicationUser, UserData> userEvents = processResultSet(resultSet, REMINDER_CONFIGURATION.ALL_DAY_OFFSET, DEFAULT_ALL_DAY_OFFSET);

        Map<Integer, Calendar> allCalendars = Arrays.stream(ao.get(Calendar.class, resultSet.stream()
                .map(row -> row.get(EVENT.CALENDAR_ID))
                .distinct()
                .toArray(Integer[]::new)))
                .collect(Collectors.toMap(Calendar::getID, Function.identity()));

        Map<Integer, Event> allEvents = Arrays.stream(ao.get(Event.class, resultSet.stream()
                .map(row -> row.get(EVENT.ID))
                .distinct()
                .toArray(Integer[]::new)))
                .collect(Collectors.toMap(Event::getID, Function.identity()));

        userEvents.forEach((user, data) -> {
            try {
                if (!user.isActive()) {
                    return;
                }

                ZoneId zoneId = timeZoneManager.getTimeZoneforUser(user).toZoneId();
                processPermissions(user, data, allCalendars);

                data.events.forEach((calendar, eventId) -> {
                    Event event = allEvents.get(eventId);
                    // all-day start dates are read as UTC wall time and moved to the same local time in the user's zone
                    Instant start = ofEpochMilli(event.getStartDate()).atZone(Dates.UTC_TZ).withZoneSameLocal(zoneId).toInstant();
                    // For a UTC+2 user, an event stored at 00:00 UTC starts at 22:00 UTC the day
                    // before; minus the 15-hour default gives 07:00 UTC, which is 09:00 local the
                    // day before.
                    Instant reminderTime = start.minus(data.offset);

                    if ((reminderTime.isAfter(since) && reminderTime.isBefore(until)) || reminderTime.equals(since)) {
                        sendNotification(user, event,
                                start.atZone(zoneId),
                                event.getEndDate() != null ? ofEpochMilli(event.getEndDate()).atZone(Dates.UTC_TZ).withZoneSameLocal(zoneId) : null);
                    }
                });
            } catch (Exception e) {
                logger.warn("unable to process event", e);
            }
        });
    }

    /**
     * Rows whose user key no longer resolves to a user are dropped. The offset is taken from the
     * first row seen for each user, and a null offset (no configuration row) falls back to
     * `defaultOffset`.
     */
    private Map<ApplicationUser, UserData> processResultSet(List<Tuple> resultSet, Path<Long> offsetField, long defaultOffset) {
        Map<ApplicationUser, UserData> result = new HashMap<>();
        for (Tuple record : resultSet) {
            String userKey = record.get(CALENDAR_REMINDER_SUBSCRIPTION.USER_KEY);
            ApplicationUser user = userManager.getUserByKey(userKey);
            if (user == null) {
                continue;
            }

            UserData userData = result.get(user);
            if (userData == null) {
                Long offset = record.get(offsetField);
                userData = new UserData(offset != null ? offset : defaultOffset);
                result.put(user, userData);
            }

            // `HashMultimap` ignores a repeated calendar and event pair, so one event is reminded
            // of once per user even if rows repeat.
            userData.events.put(record.get(EVENT.CALENDAR_ID), record.get(EVENT.ID));
        }
        return result;
    }

    /**
     * Removes, in place, every calendar on which the user has no role, together with all its
     * events.
     */
    private void processPermissions(ApplicationUser user, UserData data, Map<Integer, Calendar> allCalendars) {
        // The keys are copied to a list first because `removeAll` below changes the multimap whose
        // keys view is being read. `keys()` repeats a calendar once per event, so one calendar may
        // be checked several times; a second `removeAll` on it changes nothing.
        List<Calendar> calendars = data.events.keys().stream()
                .map(allCalendars::get)
                .collect(Collectors.toList());
        for (Calendar calendar : calendars) {
            if (permissionService.getRole(user, calendar) == null) {
                data.events.removeAll(calendar.getID());
            }
        }
    }

    /**
     * Returns which of the given occurrence numbers of a master event have been replaced by a
     * child event or deleted; callers pass only non-empty sets.
     */
    private Set<Long> findOverriddenOccurrences(Integer eventId, Set<Long> occurrenceNumbers) {
        // Both halves of the union alias their column to "occ" so the outer select over the
        // derived table "union" can name it.
        Path<Long> occ = Expressions.path(Long.class, "occ");
        List<Long> result = databaseAccessor.run(connection ->
                connection.select(occ)
                        .from(
                                union(
                                        select(EVENT.PARENT_OCCURRENCE.as(occ)).from(EVENT).where(EVENT.PARENT_ID.eq(eventId), EVENT.PARENT_OCCURRENCE.in(occurrenceNumbers)),
                                        select(DELETED_EVENT.OCCURRENCE.as(occ)).from(DELETED_EVENT).where(DELETED_EVENT.EVENT_ID.eq(eventId), DELETED_EVENT.OCCURRENCE.in(occurrenceNumbers)))
                                        .as("union")
                        )
                        .fetch(), OnRollback.NOOP);
        // SQL `UNION` already drops duplicates; the set gives constant-time lookups while the
        // caller loops over occurrences.
        return new HashSet<>(result);
    }

    /**
     * Renders the reminder template for one event and emails it to the user; failures while
     * rendering or sending are logged, not thrown.
     */
    private void sendNotification(ApplicationUser user, Event event, ZonedDateTime start, ZonedDateTime end) {
        Locale locale = localeManager.getLocaleFor(user);
        boolean allDay = event.isAllDay();
        // All-day events show only a date, while timed events show date, time and zone, each
        // localized to the user's locale.
        DateTimeFormatter formatter = (allDay
                ? Dates.getDateFormatter(DateFormat.LOCALIZED)
                : Dates.getZonedDateTimeFormatter(DateFormat.LOCALIZED)).withLocale(locale);
        List<Issue> jiraIssues;
        // Linked issues are fetched as this user, and results with no issue are dropped. An
        // exception thrown here is outside the try below and reaches the caller's per-user catch.
        if (event.getIssues() != null && event.getIssues().length > 0) {
            jiraIssues = Arrays.stream(event.getIssues())
                    .map(ei -> issueService.getIssue(user, ei.getIssueId()).getIssue())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else {
            jiraIssues = new ArrayList<>();
        }
        // Base URL passed to the template as "host", alongside the formatted start and end, the
        // event, linked issues and the i18n resolver.
        String host = applicationProperties.getString("jira.baseurl");

        Map<String, Object> ctx = new HashMap<>();
        ctx.put("locale", locale);
        ctx.put("i18n", i18nHelper);
        ctx.put("event", event);
        ctx.put("start", formatter.format(start));
        ctx.put("end", end != null ? formatter.format(end) : null);
        ctx.put("host", host);
        ctx.put("issues", jiraIssues);

        StringWriter stringWriter = new StringWriter();
        // The subject is "Reminder for: " plus the event name, " @ " and the formatted start.
        try {
            templateRenderer.render("galravio/calendar/reminder.vm", ctx, stringWriter);
            emailService.sendNotification(user.getEmailAddress(), "Reminder for: " + event.getName() + " @ " + formatter.format(start), stringWriter.toString());
        } catch (Exception e) {
            logger.error("unable to render email template", e);
        }
    }

    private boolean isActiveLicense() {
        return licenseService.isValidLicense();
    }

    /**
     * Per-user state for one pass: the reminder offset and the calendar id to event id pairs still
     * to be processed.
     */
    private static class UserData {
        private final Duration offset;
        /**
         * Keyed by calendar id so `processPermissions` can drop a whole calendar's events with one
         * `removeAll`.
         */
        private final Multimap<Integer, Integer> events = HashMultimap.create();

        /**
         * Converts the offset from milliseconds; `processResultSet` substitutes the default before
         * calling, so the value passed is never null.
         */
        private UserData(Long offset) {
            this.offset = Duration.ofMillis(offset);
        }
    }
}
