/*
 * Links Jira calendars with Google Calendar. An OAuth client secret file and per-user tokens are
 * kept under Jira home, and each synced Jira calendar gets its own Google calendar. Each sync run
 * pushes Jira events changed since the last run, then pulls events changed in Google back into
 * custom events or issue date fields. getFlow builds the authorization flow on first use through
 * init, which also sets the shared HTTP transport. Secret-file reads and writes, init and the code
 * exchange all take the one lock. lastGoogleSynced on each user calendar marks where the next run
 * starts.
 */
package galravio.calendar.service.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.thread.OffRequestThreadExecutor;
import com.atlassian.jira.util.thread.OffRequestThreadExecutorImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.google.common.collect.Lists;
import com.google.common.io.BaseEncoding;

import galravio.calendar.dto.event.EditMode;
import galravio.calendar.dto.event.EventForm;
import galravio.calendar.dto.event.RecurrenceType;
import galravio.calendar.dto.google.GoogleClientSecretFileDto;
import galravio.calendar.model.UserCalendar;
import galravio.calendar.rest.v2.CalendarEventDto;
import galravio.calendar.rest.v2.CustomCalendarEventDto;
import galravio.calendar.rest.v2.IssueInfo;
import galravio.calendar.service.CalendarEventService;
import galravio.calendar.service.CustomEventService;
import galravio.calendar.service.GoogleCalendarSyncService;
import galravio.calendar.service.UserCalendarService;
import galravio.calendar.util.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GoogleCalendarSyncServiceImpl implements GoogleCalendarSyncService {
    private static final Logger log = LoggerFactory.getLogger(GoogleCalendarSyncServiceImpl.class);
    private static final String APPLICATION_NAME = "GalraVio Calendar for Jira";
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    /**
     * Directory under Jira home where FileDataStoreFactory keeps stored credentials, keyed by Jira
     * user key.
     */
    private static final String TOKENS_DIRECTORY_PATH = "tokens";
    private static final List<String> SCOPES =
            Lists.newArrayList("https://www.googleapis.com/auth/calendar", "https://www.googleapis.com/auth/calendar.events");
    private static final String CREDENTIALS_FILE = "google_client_secret.json";
    /**
     * Marks custom and recurring events inside the encoded Google event id, so the pull side can
     * tell them apart from issue events after decoding.
     */
    private static final String CALENDAR_EVENT_PREFIX = "CUSTOM_";
    private static final String GOOGLE_EVENT_CONFIRMED_STATUS = "confirmed";
    private static final String GOOGLE_SYNC_REST_URL = "/rest/galravio-calendar/1.0/googleSync";
    private static final String BROWSE_ISSUE_URI = "/browse/";
    private static final String GALRAVIO_CALENDAR_URI = "/secure/GalraVioCalendar.jspa";
    // Set, these point the token server and the Calendar API root at a local replacement of Google.
    private static final String TOKEN_SERVER_PROPERTY = "galravio.google.tokenServerUrl";
    private static final String ROOT_URL_PROPERTY = "galravio.google.rootUrl";

    private final ApplicationProperties applicationProperties;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final TimeZoneManager timeZoneManager;
    private final UserManager userManager;
    private final UserCalendarService userCalendarService;
    private final CalendarEventService calendarEventService;
    private final IssueService issueService;
    private final CustomFieldManager customFieldManager;
    private final DateTimeFormatter dateTimeFormatter;
    private final CustomEventService customEventService;
    private final JiraHome jiraHome;
    /**
     * Reentrant, so updateClientSecrets can call init, which locks again, after releasing its own
     * hold.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Null until init succeeds. getFlow builds it on first use, and afterwards only init called
     * again from updateClientSecrets replaces it.
     */
    private AuthorizationCodeFlow flow;
    /**
     * Set in init together with flow. syncCalendarEvents reads it directly, not through getFlow.
     */
    private NetHttpTransport httpTransport;

    public GoogleCalendarSyncServiceImpl(@ComponentImport final ApplicationProperties applicationProperties,
                                         @ComponentImport final JiraAuthenticationContext jiraAuthenticationContext,
                                         @ComponentImport final TimeZoneManager timeZoneManager,
                                         @ComponentImport final UserManager userManager,
                                         @ComponentImport final IssueService issueService,
                                         @ComponentImport final CustomFieldManager customFieldManager,
                                         @ComponentImport final JiraHome jiraHome,
                                         @ComponentImport final DateTimeFormatter dateTimeFormatter,
                                         final UserCalendarService userCalendarService,
                                         final CalendarEventService calendarEventService,
                                         final CustomEventService customEventService) {
        this.applicationProperties = applicationProperties;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.timeZoneManager = timeZoneManager;
        this.userManager = userManager;
        this.userCalendarService = userCalendarService;
        this.calendarEventService = calendarEventService;
        this.issueService = issueService;
        this.customFieldManager = customFieldManager;
        this.jiraHome = jiraHome;
        this.dateTimeFormatter = dateTimeFormatter;
        this.customEventService = customEventService;
    }

    /**
     * Throws if the secret file is missing or unreadable, leaving flow and httpTransport as they
     * were. Callers such as hasValidClientSecrets turn that failure into false.
     */
    private void init() throws Exception {
        lock.lock();
        try {
            try (InputStream in = new FileInputStream(new File(jiraHome.getHome(), CREDENTIALS_FILE))) {
                // Build the authorization flow with tokens stored in Jira home.
                httpTransport = GoogleNetHttpTransport.newTrustedTransport();
                flow = new GoogleAuthorizationCodeFlow.Builder(
                        httpTransport, JSON_FACTORY, GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(in)), SCOPES)
                        .setDataStoreFactory(new FileDataStoreFactory(new File(jiraHome.getHome(), TOKENS_DIRECTORY_PATH)))
                        .setAccessType("offline")
                        // A local replacement of Google's token server when the property is set.
                        .setTokenServerUrl(new GenericUrl(System.getProperty(TOKEN_SERVER_PROPERTY, GoogleOAuthConstants.TOKEN_SERVER_URL)))
                        .build();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A file with no web section yields an empty DTO rather than null. Otherwise the web section
     * goes through masked() before the DTO is returned. A missing file surfaces as an IOException
     * from readValue.
     */
    @Override
    public GoogleClientSecretFileDto getClientSecrets() throws IOException {
        lock.lock();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            GoogleClientSecretFileDto fileDto =
                    objectMapper.readValue(new File(jiraHome.getHome(), CREDENTIALS_FILE), GoogleClientSecretFileDto.class);
            if (fileDto == null || fileDto.getWeb() == null) {
                return new GoogleClientSecretFileDto();
            }
            fileDto.getWeb().masked();
            return fileDto;
        } finally {
            lock.unlock();
        }
    }

    /**
     * True once the flow can be built. Because the flow is cached, after the first success this no
     * longer rereads the file.
     */
    @Override
    public boolean hasValidClientSecrets() {
        try {
            return getFlow() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The write must come before init, since init reads the same file to rebuild the flow with the
     * new client. The result is then reread through getClientSecrets, so the caller gets the
     * masked form.
     */
    @Override
    public GoogleClientSecretFileDto updateClientSecrets(GoogleClientSecretFileDto googleClientSecretFileDto) throws Exception {
        lock.lock();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.writeValue(new File(jiraHome.getHome(), CREDENTIALS_FILE), googleClientSecretFileDto);
        } finally {
            lock.unlock();
        }
        init();
        return getClientSecrets();
    }

    @Override
    public void deleteGoogleToken(ApplicationUser user) throws Exception {
        // Removes the token stored under the user key. Afterwards hasCredential returns false, so
        // sync skips that user's calendars.
        getFlow().getCredentialDataStore().delete(getUserId(user));
    }

    /**
     * Null covers any failure, including a missing or invalid secret file. The redirect URI set
     * here must match the one sent in authorizeCode's token request.
     */
    @Nullable
    @Override
    public String getAuthorizationUrl() {
        try {
            final AuthorizationCodeRequestUrl authorizationUrl = getFlow().newAuthorizationUrl();
            authorizationUrl.setRedirectUri(getRedirectUri());
            return authorizationUrl.build();
        } catch (Exception e) {
            log.debug("Google Calendar auth url failed", e);
            return null;
        }
    }

    /**
     * Exchanges the one-time code from the OAuth callback for tokens and stores them under the
     * user key. A response without an access token is an error even though the credential was
     * already stored.
     */
    @Override
    public void authorizeCode(ApplicationUser user, String code) throws Exception {
        lock.lock();
        try {
            final TokenResponse response = getFlow().newTokenRequest(code).setRedirectUri(getRedirectUri()).execute();
            final Credential credential = getFlow().createAndStoreCredential(response, getUserId(user));
            if (credential == null || credential.getAccessToken() == null) {
                throw new RuntimeException("Google account credential doesn't have access token");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Any failure while loading, including a flow that can't be built, counts as no credential.
     */
    @Override
    public boolean hasCredential(ApplicationUser user) {
        try {
            final Credential credential = getCredential(user);
            return credential != null && credential.getAccessToken() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With a known Google calendar id and no forceCreate, the existing calendar is renamed and
     * re-zoned to match Jira. A 404 or a missing id creates a new one instead. After creation
     * lastGoogleSynced is cleared, so the next sync lists Google events without updatedMin and
     * calls this method again first. The resulting Google id is then stored through
     * enableGoogleCalendarSync.
     */
    @Override
    public void enableSync(final int calendarId, final ApplicationUser user, final boolean forceCreate) throws Exception {
        final UserCalendar userCalendar = userCalendarService.get(calendarId, user.getKey());

        // The flow's transport: this may be the first call, before the flow was built.
        final Calendar service =
                new Calendar.Builder(getFlow().getTransport(), JSON_FACTORY, getCredential(userCalendar.getUserKey()))
                        .setApplicationName(APPLICATION_NAME)
                        .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Calendar.DEFAULT_ROOT_URL))
                        .build();

        com.google.api.services.calendar.model.Calendar calendar = null;
        if (userCalendar.getGoogleCalendarId() != null && !forceCreate) {
            try {
                calendar = service.calendars().get(userCalendar.getGoogleCalendarId()).execute();
                calendar.setSummary(userCalendar.getCalendar().getName());
                calendar.setTimeZone(timeZoneManager.getTimeZoneforUser(user).getID());
                calendar = service.calendars().update(userCalendar.getGoogleCalendarId(), calendar).execute();
            } catch (GoogleJsonResponseException e) {
                // Recreate the calendar when it is not found; any other error fails the call.
                if (e.getDetails().getCode() == 404) {
                    calendar = createCalendar(userCalendar, service);
                    userCalendar.setLastGoogleSynced(null);
                    userCalendar.save();
                } else {
                    throw e;
                }
            }
        } else {
            calendar = createCalendar(userCalendar, service);
            userCalendar.setLastGoogleSynced(null);
            userCalendar.save();
        }

        if (calendar != null) {
            userCalendarService.enableGoogleCalendarSync(userCalendar, calendar.getId());
        }
    }

    @Override
    public void disableSync(final int calendarId, final ApplicationUser user) {
        try {
            userCalendarService.disableGoogleSync(calendarId, user.getKey());
        } catch (GetException e) {
            log.error("Can't get UserCalendar for calendar={} and user={}", calendarId, user.getKey());
            throw new RuntimeException(e);
        }
    }

    @Override
    public void sync() throws Exception {
        final UserCalendar[] userCalendars = userCalendarService.findGoogleSyncEnabled();
        for (UserCalendar userCalendar : userCalendars) {
            ApplicationUser user = userManager.getUserByKey(userCalendar.getUserKey());
            if (hasCredential(user)) {
                OffRequestThreadExecutor offRequestThreadExecutor = new OffRequestThreadExecutorImpl(jiraAuthenticationContext);
                offRequestThreadExecutor.execute(user, () -> {
                    try {
                        syncCalendarEvents(userCalendar);
                    } catch (Exception e) {
                        log.error("Google Calendar syncing is failed", e);
                    }
                });
            }
        }
    }

    /**
     * Steps run in a fixed order: make sure the Google calendar exists, check whether it was
     * deleted, push changed single events, push changed recurring events, pull Google changes,
     * then stamp lastGoogleSynced. The stamp is written only if the whole run gets through.
     */
    private void syncCalendarEvents(final UserCalendar userCalendar) throws Exception {
        final Calendar service =
                new Calendar.Builder(httpTransport, JSON_FACTORY, getCredential(userCalendar.getUserKey()))
                        .setApplicationName(APPLICATION_NAME)
                        .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Calendar.DEFAULT_ROOT_URL))
                        .build();

        ApplicationUser user = userManager.getUserByKey(userCalendar.getUserKey());

        // Null means never synced or just recreated, so the Google calendar is created or
        // refreshed before anything is pushed into it.
        if (userCalendar.getLastGoogleSynced() == null) {
            enableSync(userCalendar.getCalendar().getID(), user, false);
        }

        try {
            // A calendar deleted in Google turns sync off. Any error from this lookup is
            // swallowed, so it never stops the push and pull below.
            CalendarListEntry calendarListEntry = service.calendarList().get(userCalendar.getGoogleCalendarId()).execute();
            if (calendarListEntry.getDeleted() != null && calendarListEntry.getDeleted()) {
                disableSync(userCalendar.getCalendar().getID(), user);
            }
        } catch (Exception ignore) {
        }
        // Jira events changed since lastGoogleSynced. The same list is used again in the pull step
        // to skip Google events whose Jira side also changed, so on a conflict the Jira change
        // wins.
        List<CalendarEventDto> lastUpdatedEvents = calendarEventService.findLastUpdatedEvents(
                userCalendar.getCalendar().getID(), user, userCalendar.getLastGoogleSynced());

        // Events with neither start nor end are not pushed.
        lastUpdatedEvents.stream().filter(dto -> dto.getStart() != null || dto.getEnd() != null).forEach(dto -> {
            try {
                // The Google id is derived from the Jira id, so the same Jira event always maps to
                // the same Google event. Patch is tried first and a 404 falls back to insert with
                // that chosen id. buildEvent runs again on the insert path over the same object.
                Event event = new Event().setId(encodeEventId(dto));
                try {
                    buildEvent(event, dto);
                    service.events().patch(userCalendar.getGoogleCalendarId(), event.getId(), event).execute();
                } catch (GoogleJsonResponseException e) {
                    if (e.getDetails().getCode() == 404) {
                        // Event doesn't exist in Google Calendar yet, so insert it
                        buildEvent(event, dto);
                        service.events().insert(userCalendar.getGoogleCalendarId(), event).execute();
                    } else {
                        throw e;
                    }
                }
            } catch (GoogleJsonResponseException e) {
                // A 403 or 429 from Google is rethrown out of forEach, which aborts this
                // calendar's run before lastGoogleSynced is saved, so the next run retries from
                // the same point. Any other Google error is logged and skips only this one event.
                if (e.getDetails().getCode() == 403 || e.getDetails().getCode() == 429) {
                    throw new RuntimeException(e);
                }
                log.error("Insert events to Google Calendar", e);
            } catch (IOException e) {
                log.error("Insert events to Google Calendar", e);
            }
        });

        // Recurring events are pushed as a single Google event carrying an RRULE, rather than as
        // expanded occurrences. A 403 or 429 aborts the run here just as for single events.
        List<galravio.calendar.model.Event> lastUpdatedRecurringEvents = calendarEventService.findLastUpdatedRecurringEvents(
                userCalendar.getCalendar().getID(), user, userCalendar.getLastGoogleSynced());

        lastUpdatedRecurringEvents.forEach(ev -> {
            try {
                Event event = new Event().setId(encodeEventId(ev));
                try {
                    buildRecurringEvent(event, ev);
                    service.events().patch(userCalendar.getGoogleCalendarId(), event.getId(), event).execute();
                } catch (GoogleJsonResponseException e) {
                    if (e.getDetails().getCode() == 404) {
                        // Event doesn't exist in Google Calendar yet, so insert it
                        buildRecurringEvent(event, ev);
                        service.events().insert(userCalendar.getGoogleCalendarId(), event).execute();
                    } else {
                        throw e;
                    }
                }
            } catch (GoogleJsonResponseException e) {
                if (e.getDetails().getCode() == 403 || e.getDetails().getCode() == 429) {
                    throw new RuntimeException(e);
                }
                log.error("Insert events to Google Calendar", e);
            } catch (IOException e) {
                log.error("Insert events to Google Calendar", e);
            }
        });

        // 2500 is the largest page Google allows. With no lastGoogleSynced the whole calendar is
        // listed.
        final Calendar.Events.List eventsCall = service.events().list(userCalendar.getGoogleCalendarId()).setMaxResults(2500);
        if (userCalendar.getLastGoogleSynced() != null) {
            eventsCall.setUpdatedMin(new DateTime(userCalendar.getLastGoogleSynced()));
        }

        // Google instants are turned into local dates and times for the EventForm in the user's
        // own zone.
        final ZoneId zoneId = timeZoneManager.getTimeZoneforUser(
                userManager.getUserByKey(userCalendar.getUserKey())).toZoneId();

        // Every page of the list, not only the first.
        List<Event> changedEvents = new ArrayList<>();
        String pageToken = null;
        do {
            Events page = eventsCall.setPageToken(pageToken).execute();
            changedEvents.addAll(page.getItems());
            pageToken = page.getNextPageToken();
        } while (pageToken != null);
        changedEvents.forEach(event -> {
            // Both builders always set a source on pushed events, so an event without one is taken
            // to have been made in Google and is left alone.
            if (event.getSource() == null) {
                return;
            }
            String eventId = null;
            try {
                // The id is upper-cased to undo the lower-casing in encodeEventId. An id that is
                // not valid base32hex throws, which the catch below logs with a null eventId.
                eventId = new String(BaseEncoding
                                .base32Hex()
                                .omitPadding()
                                .decode(event.getId().toUpperCase()),
                        StandardCharsets.UTF_8);
                if (StringUtils.startsWithIgnoreCase(eventId, CALENDAR_EVENT_PREFIX)) {
                    // Recurring events were encoded with the same prefix, so they come back
                    // through this branch and are moved through customEventService like custom
                    // events.
                    final Integer customEventId = Integer.parseInt(StringUtils.substringAfter(eventId, CALENDAR_EVENT_PREFIX.toUpperCase()));
                    // Skipped when the same custom event changed in Jira since the last sync and
                    // was pushed in this run.
                    if (lastUpdatedEvents.stream().anyMatch(dto -> dto.getId().equals(String.valueOf(customEventId)))) {
                        return;
                    }

                    final EventForm eventForm = new EventForm();
                    // EditMode.ALL applies the move to the whole event rather than one occurrence.
                    eventForm.setEditMode(EditMode.ALL);
                    eventForm.setStartDate(Instant.ofEpochMilli(getTime(event.getStart())).atZone(zoneId).toLocalDate());
                    eventForm.setStartTime(Instant.ofEpochMilli(getTime(event.getStart())).atZone(zoneId).toLocalTime());
                    // Moves an all-day end date back one day. An all-day event on day D comes from
                    // Google with end D+1, which becomes D here. A timed end is kept.
                    eventForm.setEndDate(Instant.ofEpochMilli(event.getEnd().getDate() != null ? normalize(getTime(event.getEnd())) : getTime(event.getEnd())).atZone(zoneId).toLocalDate());
                    eventForm.setEndTime(Instant.ofEpochMilli(getTime(event.getEnd())).atZone(zoneId).toLocalTime());
                    // A date-only value on either end makes the event all-day.
                    eventForm.setAllDay(event.getStart().getDate() != null || event.getEnd().getDate() != null);

                    customEventService.moveEvent(user, customEventId, eventForm);
                } else {
                    // The source title holds the issue key written by buildEvent. Custom-event
                    // sources have no title, but those are handled by the prefix branch.
                    if (!StringUtils.isNotEmpty(event.getSource().getTitle())) {
                        return;
                    }
                    final String issueKey = event.getSource().getTitle();
                    if (lastUpdatedEvents.stream().anyMatch(dto -> issueKey.equals(dto.getIssueKey()))) {
                        return;
                    }
                    // The issue is read as the calendar owner. An issue they can't see or that no
                    // longer exists yields null and is skipped.
                    IssueService.IssueResult issueResult = issueService.getIssue(user, issueKey);
                    MutableIssue issue = issueResult.getIssue();
                    if (issue == null) {
                        return;
                    }

                    IssueInputParameters issueInputParams = issueService.newIssueInputParameters();
                    // Skipping the screen check lets date fields that are not on the edit screen
                    // be set. Retaining existing values means fields left unset here keep their
                    // current values.
                    issueInputParams.setSkipScreenCheck(true);
                    issueInputParams.setRetainExistingValuesWhenParameterNotProvided(true, true);
                    String startField = userCalendar.getCalendar().getEventStart();
                    String endField = userCalendar.getCalendar().getEventEnd();

                    DateTimeFormatter datePickerFormat = dateTimeFormatter.forUser(user).withStyle(DateTimeStyle.DATE_PICKER);
                    DateTimeFormatter dateTimePickerFormat = dateTimeFormatter.forUser(user).withStyle(DateTimeStyle.DATE_TIME_PICKER);

                    // Start goes to a custom field, formatted with the picker style that matches a
                    // date-time or date field, or to the due date. Any other start field name is
                    // not written back.
                    if (startField.startsWith("customfield_")) {
                        CustomField cf = customFieldManager.getCustomFieldObject(startField);
                        if (cf.getCustomFieldType() instanceof DateTimeCFType) {
                            issueInputParams.addCustomFieldValue(
                                    cf.getIdAsLong(),
                                    dateTimePickerFormat.format(new Date(getTime(event.getStart()))));
                        } else {
                            issueInputParams.addCustomFieldValue(
                                    cf.getIdAsLong(),
                                    datePickerFormat.format(new Date(getTime(event.getStart()))));
                        }
                    } else if ("duedate".equals(startField)) {
                        issueInputParams.setDueDate(datePickerFormat.format(new Date(getTime(event.getStart()))));
                    }

                    // A date-only end field gets normalize, because Google's all-day end is
                    // exclusive. For example, an event covering day D arrives with end D+1 and is
                    // written as D. Date-time end fields take the instant unchanged.
                    if (StringUtils.startsWith(endField, "customfield_")) {
                        CustomField cf = customFieldManager.getCustomFieldObject(endField);
                        if (cf.getCustomFieldType() instanceof DateTimeCFType) {
                            issueInputParams.addCustomFieldValue(
                                    cf.getIdAsLong(),
                                    dateTimePickerFormat.format(new Date(getTime(event.getEnd()))));
                        } else {
                            issueInputParams.addCustomFieldValue(
                                    cf.getIdAsLong(),
                                    datePickerFormat.format(new Date(normalize(getTime(event.getEnd()), endField, cf))));
                        }
                    } else if ("duedate".equals(endField)) {
                        issueInputParams.setDueDate(datePickerFormat.format(new Date(normalize(getTime(event.getEnd()), endField, null))));
                    }
                    // Validation and update failures are logged rather than thrown, so one bad
                    // issue doesn't stop the other events.
                    IssueService.UpdateValidationResult updateValidationResult =
                            issueService.validateUpdate(user, issue.getId(), issueInputParams);
                    if (updateValidationResult.isValid()) {
                        IssueService.IssueResult updateResult = issueService.update(user, updateValidationResult);
                        if (!updateResult.isValid()) {
                            log.error(CommonUtils.formatErrorCollection(updateResult.getErrorCollection()));
                        }
                    } else {
                        log.error(CommonUtils.formatErrorCollection(updateValidationResult.getErrorCollection()));
                    }
                }
            } catch (Exception e) {
                log.error("Sync custom event[{}] failed", eventId, e);
            }
        });

        // The stamp is taken after the push and pull, so the next run lists only Google changes
        // made after this point.
        userCalendar.setLastGoogleSynced(new Date());
        userCalendar.save();
    }

    /**
     * Google event ids may use only lowercase letters a to v and digits, which is exactly
     * lowercased base32hex without padding. Custom events get the prefix so the pull can tell them
     * from issue events, which are encoded from their id alone.
     */
    private String encodeEventId(CalendarEventDto dto) {
        if (dto instanceof CustomCalendarEventDto) {
            return BaseEncoding
                    .base32Hex()
                    .omitPadding()
                    .encode((CALENDAR_EVENT_PREFIX + dto.getId()).getBytes(StandardCharsets.UTF_8)).toLowerCase();
        } else {
            return BaseEncoding
                    .base32Hex()
                    .omitPadding()
                    .encode((dto.getId()).getBytes(StandardCharsets.UTF_8)).toLowerCase();
        }
    }

    /**
     * Recurring events always take the prefix, sharing the id form of custom events.
     */
    private String encodeEventId(galravio.calendar.model.Event event) {
        return BaseEncoding
                .base32Hex()
                .omitPadding()
                .encode((CALENDAR_EVENT_PREFIX + event.getID()).getBytes(StandardCharsets.UTF_8)).toLowerCase();
    }

    /**
     * Issue events get "KEY: title", a source whose title is the issue key and whose URL is the
     * issue page, and a description built from the issue info. The event is locked when neither
     * the start nor the duration can be edited in Jira.
     */
    private void buildEvent(final Event event, final CalendarEventDto dto) {
        event.setSummary(dto.getIssueKey() + ": " + dto.getTitle())
                .setSource(new Event.Source()
                        .setTitle(dto.getIssueKey())
                        .setUrl(getIssueUrl(dto.getIssueKey())))
                .setLocked(!dto.isStartEditable() && !dto.isDurationEditable())
                .setStatus(GOOGLE_EVENT_CONFIRMED_STATUS);

        if (dto.getIssueInfo() != null) {
            StringBuilder desc = new StringBuilder();
            IssueInfo issueInfo = dto.getIssueInfo();
            if (issueInfo.getStatus() != null) {
                desc.append("Status: ").append(issueInfo.getStatus().getName()).append("\n");
            }
            if (issueInfo.getResolution() != null) {
                desc.append("Resolution: ").append(issueInfo.getResolution()).append("\n");
            }
            if (issueInfo.getAffect() != null) {
                desc.append("Affect: ").append(issueInfo.getAffect()).append("\n");
            }
            if (issueInfo.getFixes() != null) {
                desc.append("Fixes: ").append(issueInfo.getFixes()).append("\n");
            }
            if (issueInfo.getEnvironment() != null) {
                desc.append("Environment: ").append(issueInfo.getEnvironment()).append("\n");
            }
            if (issueInfo.getLabels() != null) {
                desc.append("Labels: ").append(String.join(", ", issueInfo.getLabels())).append("\n");
            }
            if (issueInfo.getFields() != null) {
                // Every field except description is written as "name: value" on its own line.
                // Newlines in a value are dropped and double spaces halved once, so "a  b\nc"
                // becomes "a bc". The description, if present, goes last with its line breaks
                // kept.
                desc.append(
                        issueInfo.getFields().stream().filter(issueInfoField -> !"description".equals(issueInfoField.getKey())).map(
                                issueInfoField -> issueInfoField.getName() + ": " + StringUtils.replace(StringUtils.replace(Objects.toString(
                                        issueInfoField.getValue(), ""), "\n", ""), "  ", " ")
                        ).collect(Collectors.joining("\n"))
                );
                issueInfo.getFields()
                        .stream()
                        .filter(issueInfoField -> "description".equals(issueInfoField.getKey()))
                        .findFirst()
                        .ifPresent(issueInfoField -> desc.append("\nDescription:\n").append(issueInfoField.getValue()));
            }
            event.setDescription(desc.toString());
        }

        // An unparsable string from getEventDateTime propagates as an unchecked exception, which
        // the push loop does not catch.
        if (StringUtils.isNotEmpty(dto.getStart())) {
            event.setStart(getEventDateTime(dto.getStart()));
        }
        if (StringUtils.isNotEmpty(dto.getEnd())) {
            event.setEnd(getEventDateTime(dto.getEnd()));
            // An end earlier than the start is clamped to the start. Below, a missing start or end
            // copies the other; a missing all-day end is the day after the start (Google's end is
            // exclusive).
            if (event.getStart() != null && compare(event.getStart(), event.getEnd()) > 0) {
                event.setEnd(event.getStart());
            }
        }
        if (event.getEnd() == null) {
            // The one-day step is added to the date's millis, and the new date-only DateTime is
            // built with a zero offset.
            event.setEnd(event.getStart() == null || event.getStart().getDate() == null ? event.getStart()
                    : new EventDateTime().setDate(new DateTime(true, event.getStart().getDate().getValue() + TimeUnit.DAYS.toMillis(1), 0)));
        }
        if (event.getStart() == null) {
            event.setStart(event.getEnd());
        }
        // Custom events replace the issue-style summary, description and source. Their source has
        // a calendar URL but no title, so the pull recognises them by id prefix instead.
        if (dto instanceof CustomCalendarEventDto) {
            CustomCalendarEventDto customDto = (CustomCalendarEventDto) dto;
            event.setSummary(dto.getTitle())
                    .setDescription(customDto.getDescription())
                    .setLocation(customDto.getLocation())
                    .setSource(new Event.Source()
                            .setUrl(getCalendarUrl()));
        }
        event.setLocked(!dto.isStartEditable() && !dto.isDurationEditable());
    }

    /**
     * Recurring events are always locked and link to the calendar page. Start and end are epoch
     * millis turned into a date or a timed value according to isAllDay. A missing timed end equals
     * the start, and a missing all-day end is the next day.
     */
    private void buildRecurringEvent(final Event event, final galravio.calendar.model.Event ev) {
        event.setSummary(ev.getName())
                .setDescription(ev.getDescription())
                .setLocation(ev.getLocation())
                .setSource(new Event.Source()
                        .setUrl(getCalendarUrl()))
                .setLocked(true)
                .setStatus(GOOGLE_EVENT_CONFIRMED_STATUS);

        event.setStart(getEventDateTime(ev.getStartDate(), ev.isAllDay()));
        // An all-day end is exclusive in Google: the day after the last day.
        if (ev.getEndDate() != null) {
            event.setEnd(getEventDateTime(ev.getEndDate() + (ev.isAllDay() ? TimeUnit.DAYS.toMillis(1) : 0L), ev.isAllDay()));
        } else {
            event.setEnd(ev.isAllDay() ? getEventDateTime(ev.getStartDate() + TimeUnit.DAYS.toMillis(1), true) : event.getStart());
        }

        // FREQ takes the recurrence type's string form. If weekly days are stored as
        // "MONDAY,WEDNESDAY" with interval 2, each day is cut to two letters, giving BYDAY=MO,WE.
        // COUNT takes precedence over UNTIL when both are set.
        String recurrence = "RRULE" + ":" + "FREQ" + "=" + ev.getRecurrenceType() + ";" + "INTERVAL" + "=" + ev.getRecurrenceInterval();
        if (ev.getRecurrenceType() == RecurrenceType.WEEKLY && ev.getRecurrenceWeekDaysString() != null) {
            recurrence += ";" + "BYDAY" + "=" + Arrays.stream(ev.getRecurrenceWeekDaysString().split(",")).map(s -> s.substring(0, 2)).collect(
                    Collectors.joining(","));
        }
        if (ev.getRecurrenceEndOccurrence() != null) {
            recurrence += ";" + "COUNT" + "=" + ev.getRecurrenceEndOccurrence();
        } else if (ev.getRecurrenceEndDate() != null) {
            // The end date is stored as epoch days and written as the last second of that date in
            // the user's zone, in UTC, so an occurrence late on the end date is kept.
            recurrence += ";" + "UNTIL" + "=" +
                    java.time.format.DateTimeFormatter
                            .ofPattern("yyyyMMdd'T'HHmmss'Z'")
                            .format(java.time.LocalDate.ofEpochDay(ev.getRecurrenceEndDate()).plusDays(1)
                                    .atStartOfDay(timeZoneManager.getLoggedInUserTimeZone().toZoneId()).minusSeconds(1)
                                    .withZoneSameInstant(java.time.ZoneOffset.UTC));
        }

        event.setRecurrence(Collections.singletonList(recurrence));
    }

    /**
     * Only date-only targets, the due date or a DateCFType field, move back a day. cf is passed
     * null only for duedate, where the first test short-circuits before cf is read.
     */
    private long normalize(long dateTime, String field, CustomField cf) {
        return "duedate".equals(field) || cf.getCustomFieldType() instanceof DateCFType ?
                normalize(dateTime) : dateTime;
    }

    /**
     * minusDays on a zoned value keeps the local time of day, so across a daylight-saving change
     * this step is 23 or 25 hours rather than exactly 24.
     */
    private long normalize(long dateTime) {
        // One calendar day back in the user's zone (the sync runs as the user).
        return Instant.ofEpochMilli(dateTime).atZone(timeZoneManager.getLoggedInUserTimeZone().toZoneId()).minusDays(1).toInstant().toEpochMilli();
    }

    /**
     * A timed value gives its instant directly. An event time with neither a date nor a time
     * yields 0, the epoch.
     */
    private long getTime(EventDateTime eventDateTime) {
        if (eventDateTime.getDateTime() != null) {
            return new Date(eventDateTime.getDateTime().getValue()).getTime();
        } else if (eventDateTime.getDate() != null) {
            // A date is the start of that day in the user's zone, the zone it is read in.
            return java.time.LocalDate.parse(eventDateTime.getDate().toStringRfc3339())
                    .atStartOfDay(timeZoneManager.getLoggedInUserTimeZone().toZoneId()).toInstant().toEpochMilli();
        }
        return 0;
    }

    /**
     * LocalDateTime.parse needs ISO form with a 'T', such as "yyyy-MM-ddTHH:mm". Other long
     * strings throw DateTimeParseException.
     */
    private EventDateTime getEventDateTime(final String dateTime) {
        EventDateTime eventDateTime = new EventDateTime();
        // A date-only string such as "yyyy-MM-dd" is 10 characters and becomes an all-day date.
        // Anything longer than 11 characters is taken to include a time: issue events carry an
        // offset, custom events the local time of the user the sync runs as.
        if (dateTime.length() > 11) {
            eventDateTime.setDateTime(dateTime.matches(".*(Z|[+-]\\d\\d:\\d\\d)$") ? new DateTime(dateTime) : new DateTime(
                    Date.from(java.time.LocalDateTime.parse(dateTime).atZone(timeZoneManager.getLoggedInUserTimeZone().toZoneId()).toInstant())));
        } else {
            eventDateTime.setDate(new DateTime(dateTime));
        }
        return eventDateTime;
    }

    /**
     * All-day values become date-only DateTimes with no zone shift. Timed values carry the
     * logged-in user's zone id, which Google needs to expand recurrences correctly.
     */
    private EventDateTime getEventDateTime(final Long time, boolean isAllDay) {
        EventDateTime eventDateTime = new EventDateTime();
        if (isAllDay) {
            eventDateTime.setDate(new DateTime(true, time, null));
        } else {
            eventDateTime.setDateTime(new DateTime(time));
            eventDateTime.setTimeZone(timeZoneManager.getLoggedInUserTimeZone().getID());
        }
        return eventDateTime;
    }

    /**
     * Compares whichever of the two forms each value holds, so a date and a time on the same day
     * compare by their raw millis.
     */
    private int compare(final EventDateTime dt1, final EventDateTime dt2) {
        long t1 = dt1.getDateTime() != null ? dt1.getDateTime().getValue() : dt1.getDate().getValue();
        long t2 = dt2.getDateTime() != null ? dt2.getDateTime().getValue() : dt2.getDate().getValue();
        return Long.compare(t1, t2);
    }

    /**
     * Creates a new secondary calendar named after the Jira calendar, in the owner's zone. The
     * returned object carries the id that Google assigned.
     */
    private com.google.api.services.calendar.model.Calendar createCalendar(
            UserCalendar userCalendar, Calendar service) throws IOException {
        com.google.api.services.calendar.model.Calendar calendar = new com.google.api.services.calendar.model.Calendar();
        calendar.setSummary(userCalendar.getCalendar().getName());
        calendar.setTimeZone(timeZoneManager.getTimeZoneforUser(
                userManager.getUserByKey(userCalendar.getUserKey())).getID());
        return service.calendars().insert(calendar).execute();
    }

    /**
     * The check and the cached return run without the lock. Only init, reached on first use, takes
     * it.
     */
    private AuthorizationCodeFlow getFlow() throws Exception {
        if (flow == null) {
            init();
        }
        return flow;
    }

    /**
     * A missing stored credential comes back as null from loadCredential. A store read error also
     * becomes null, but a failure to build the flow still propagates.
     */
    private Credential getCredential(String userKey) throws Exception {
        try {
            return getFlow().loadCredential(userKey);
        } catch (IOException e) {
            return null;
        }
    }

    private Credential getCredential(ApplicationUser user) throws Exception {
        return getCredential(getUserId(user));
    }

    /**
     * The Jira user key is the credential store key. authorizeCode, deleteGoogleToken and both
     * getCredential forms must agree on it for tokens to be found.
     */
    private String getUserId(ApplicationUser user) {
        return user.getKey();
    }

    /**
     * Must match a redirect URI registered for the Google client. getAuthorizationUrl and
     * authorizeCode both use this value, so the token exchange is accepted.
     */
    private String getRedirectUri() {
        return applicationProperties.getString("jira.baseurl") + GOOGLE_SYNC_REST_URL + "/oauth2callback";
    }

    /**
     * Link stored in the event source, pointing back to the issue page in Jira.
     */
    private String getIssueUrl(final String issueKey) {
        return applicationProperties.getString("jira.baseurl") + BROWSE_ISSUE_URI + issueKey;
    }

    /**
     * Link stored in the source of custom and recurring events, pointing to the calendar page.
     */
    private String getCalendarUrl() {
        return applicationProperties.getString("jira.baseurl") + GALRAVIO_CALENDAR_URI;
    }
}
