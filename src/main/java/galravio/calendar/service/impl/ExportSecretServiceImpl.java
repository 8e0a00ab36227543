/*
 * Manages per-user secret export feeds for calendars and serves their events. refreshSecret
 * deletes any secret the user already has for a calendar and stores a new one under a random UUID.
 * getEvents later resolves that UUID from the URL built by buildUrl, checks the license, the
 * global export switch and the host user's permission again, and then loads events within the
 * configured backward and forward month window. The eventFields value is either the sentinel
 * DEFAULT, meaning the calendar's own fields, or a comma-joined override list. Writes to one
 * user's secrets run under a cluster lock named after that user's key, and admin operations check
 * the ADMINISTER global permission first.
 */
package galravio.calendar.service.impl;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dao.ExportSecretDao;
import galravio.calendar.dto.ExportResult;
import galravio.calendar.dto.Page;
import galravio.calendar.dto.qf.FilterJoinType;
import galravio.calendar.dto.secret.ExportDto;
import galravio.calendar.dto.secret.ExportSecretInfo;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.ExportSecret;
import galravio.calendar.rest.v2.CalendarEventDto;
import galravio.calendar.rest.v2.CalendarType;
import galravio.calendar.rest.v2.jira.JiraUser;
import galravio.calendar.service.CalendarEventService;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.ExportSecretService;
import galravio.calendar.service.LicenseService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.PluginDataService;
import galravio.calendar.util.CommonUtils;
import galravio.calendar.util.ValidationException;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportSecretServiceImpl implements ExportSecretService {

    private final ClusterLockService clusterLockService;
    private final ApplicationProperties applicationProperties;
    private final CustomFieldManager customFieldManager;
    private final UserManager userManager;
    private final ExportSecretDao secretRepository;
    private final CalendarService calendarService;
    private final PermissionService permissionService;
    private final CalendarEventService calendarEventService;
    private final LicenseService licenseService;
    private final TimeZoneManager timeZoneManager;
    private final LocaleManager localeManager;
    private final PluginDataService pluginDataService;
    private final I18nResolver i18nResolver;

    @Autowired
    public ExportSecretServiceImpl(@ComponentImport ClusterLockService clusterLockService,
                                   @ComponentImport ApplicationProperties applicationProperties,
                                   @ComponentImport CustomFieldManager customFieldManager,
                                   @ComponentImport UserManager userManager,
                                   ExportSecretDao secretRepository,
                                   CalendarService calendarService,
                                   PermissionService permissionService,
                                   CalendarEventService calendarEventService,
                                   LicenseService licenseService,
                                   @ComponentImport TimeZoneManager timeZoneManager,
                                   @ComponentImport LocaleManager localeManager,
                                   PluginDataService pluginDataService,
                                   @ComponentImport I18nResolver i18nResolver) {
        this.clusterLockService = clusterLockService;
        this.applicationProperties = applicationProperties;
        this.customFieldManager = customFieldManager;
        this.userManager = userManager;
        this.secretRepository = secretRepository;
        this.calendarService = calendarService;
        this.permissionService = permissionService;
        this.calendarEventService = calendarEventService;
        this.licenseService = licenseService;
        this.timeZoneManager = timeZoneManager;
        this.localeManager = localeManager;
        this.pluginDataService = pluginDataService;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Takes no calling user, so the secret alone decides access: it must exist and belong to the
     * requested calendar, and events are then loaded as the user who created it, in that user's
     * time zone and locale.
     */
    @Override
    public ExportResult getEvents(int calendarId, String secretId) throws Exception {
        ExportSecret secret = secretRepository.findOne(secretId);
        if (secret == null) {
            throw new SecurityException("Access denied");
        }
        Calendar calendar = secret.getCalendar();
        // A missing secret and a calendar id mismatch both throw the same Access denied message,
        // so the response does not reveal which check failed.
        if (!Objects.equals(calendar.getID(), calendarId)) {
            throw new SecurityException("Access denied");
        }
        // External calendars are refused even with a matching secret; refreshSecret applies the
        // same check when secrets are created.
        if (calendar.getType() == CalendarType.EXTERNAL) {
            throw new ValidationException("External calendars can't be exported");
        }
        ApplicationUser hostUser = userManager.getUserByKey(secret.getUserKey());
        if (!licenseService.isValidLicense()) {
            throw new SecurityException("Application is not licensed");
        }
        // The host user is null when the stored key no longer resolves; a missing or inactive
        // user, or export switched off globally, falls through to Access denied below.
        if (hostUser != null && hostUser.isActive() && isExportEnabled()) {
            // Permission is checked on every request, against the host user rather than any
            // caller.
            permissionService.checkPermissions(hostUser, ImmutableSet.of(PermissionService.EXPORT));
            ZonedDateTime now = ZonedDateTime.now();
            ZoneId zoneId = timeZoneManager.getTimeZoneforUser(hostUser).toZoneId();
            Locale locale = localeManager.getLocaleFor(hostUser);
            // The window is in whole months around now, passed as yyyy-MM-dd strings: with a
            // backward interval of 3 and a forward interval of 6 the query runs from three months
            // before today to six months after, with empty filter sets.
            List<CalendarEventDto> events = calendarEventService.findEvents(calendar.getID(),
                    now.minusMonths(pluginDataService.getBackwardExportInterval()).format(DateTimeFormatter.ISO_LOCAL_DATE),
                    now.plusMonths(pluginDataService.getForwardExportInterval()).format(DateTimeFormatter.ISO_LOCAL_DATE),
                    ImmutableSet.of(), FilterJoinType.AND, ImmutableSet.of(), hostUser);
            // The use time is recorded only after events have loaded, so a rejected or failing
            // request leaves lastUsedDate unchanged; getAllExports shows this value.
            secret.setLastUsedDate(Instant.now().toEpochMilli());
            secret.save();
            return new ExportResult(hostUser, zoneId, locale, calendar.getName(), getFields(secret, calendar), events);
        }
        throw new SecurityException("Access denied");
    }

    @Override
    public ExportSecretInfo getInfo(ApplicationUser user, int calendarId) throws GetException {
        Calendar calendar = calendarService.getCalendarObject(user, calendarId);
        ExportSecret secret = secretRepository.findByCalendarAndUserKey(calendar, user.getKey());
        // Without a secret there is no URL yet; the info marks export as not set up and lists the
        // calendar's default fields.
        if (secret == null) {
            return new ExportSecretInfo(null, false, false, parseFields(getFields(calendar)));
        } else {
            return buildInfo(secret, calendar);
        }
    }

    /**
     * Removes the calling user's own secret for a calendar that getCalendarObject lets this user
     * load.
     */
    @Override
    public void deleteSecret(ApplicationUser user, int calendarId) throws GetException {
        Calendar calendar = calendarService.getCalendarObject(user, calendarId);
        ExportSecret secret = secretRepository.findByCalendarAndUserKey(calendar, user.getKey());
        secretRepository.delete(secret);
    }

    /**
     * Admin variant for any user's secret; the calendar is loaded without a per-user access check
     * because ADMINISTER has already been checked.
     */
    @Override
    public void deleteSecret(ApplicationUser adminUser, int calendarId, String userKey) throws GetException {
        permissionService.checkPermissions(adminUser, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        Calendar calendar = calendarService.getCalendar(calendarId);
        ExportSecret secret = secretRepository.findByCalendarAndUserKey(calendar, userKey);
        secretRepository.delete(secret);
    }

    /**
     * Admin listing, optionally narrowed by calendar id and user key; each stored secret on the
     * page becomes a DTO, and the repository's paging totals are passed through unchanged.
     */
    @Override
    public Page<ExportDto> getAllExports(ApplicationUser adminUser, int page, Integer calendarId, String userKey) {
        permissionService.checkPermissions(adminUser, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        DateTimeFormatter dateFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
        Page<ExportSecret> result = secretRepository.findAll(page, calendarId, userKey);
        return new Page<>(result.getItems().stream()
                .map(secret -> {
                    String secretUserKey = secret.getUserKey();
                    // A user key that no longer resolves is shown as a placeholder user built from
                    // the raw key, so one stale secret does not fail the whole page.
                    ApplicationUser user = userManager.getUserByKey(secretUserKey);
                    // The last-used time is rendered in the server's default zone with its UTC
                    // offset.
                    return new ExportDto(
                            secret.getCalendar().getID(),
                            secret.getCalendar().getName(),
                            user != null ? JiraUser.fromUser(user) : JiraUser.buildBrokenUser(secretUserKey),
                            dateFormatter.format(Instant.ofEpochMilli(secret.getLastUsedDate()).atZone(ZoneId.systemDefault())));
                })
                .collect(Collectors.toList()), result.isHasNext(), result.getTotal(), result.getPages());
    }

    /**
     * Replaces the user's feed secret with a fresh random UUID, so getEvents no longer matches the
     * previous URL. The per-user cluster lock keeps concurrent refresh, override and reset calls
     * for one user from interleaving between find, delete and create.
     */
    @Override
    public ExportSecretInfo refreshSecret(ApplicationUser user, int calendarId) throws GetException {
        ClusterLock lock = clusterLockService.getLockForName("galravio.calendar.export." + user.getKey());
        lock.lock();
        try {
            Calendar calendar = calendarService.getCalendarObject(user, calendarId);
            if (calendar.getType() == CalendarType.EXTERNAL) {
                throw new ValidationException("External calendars can't be exported");
            }
            String userKey = user.getKey();
            ExportSecret secret = secretRepository.findByCalendarAndUserKey(calendar, userKey);
            String fields;
            // A field override survives a refresh because the old eventFields value is copied into
            // the new secret; a first-time secret starts at DEFAULT.
            if (secret != null) {
                fields = secret.getEventFields();
                secretRepository.delete(secret);
            } else {
                fields = "DEFAULT";
            }
            secret = secretRepository.create(calendar, UUID.randomUUID().toString(), userKey, fields);
            return buildInfo(secret, calendar);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Validation runs before the lock is taken: the set must be non-empty, and every entry must be
     * an allowed built-in event field or a custom field that CommonUtils accepts for display.
     */
    @Override
    public ExportSecretInfo overrideFields(ApplicationUser user, int calendarId, Set<String> fields) throws GetException {
        if (fields == null || fields.size() == 0) {
            throw new ValidationException("eventFields", i18nResolver.getText("galravio.calendar.common.required"));
        }
        for (String field : fields) {
            if (!CalendarServiceImpl.ALLOWED_EVENT_FIELDS.contains(field)
                    && !CommonUtils.isSupportedDisplayField(customFieldManager.getCustomFieldObject(field))) {
                throw new ValidationException("eventFields", "Invalid field: " + field);
            }
        }
        ClusterLock lock = clusterLockService.getLockForName("galravio.calendar.export." + user.getKey());
        lock.lock();
        try {
            Calendar calendar = calendarService.getCalendarObject(user, calendarId);
            String userKey = user.getKey();
            ExportSecret secret = secretRepository.findByCalendarAndUserKey(calendar, userKey);
            // Overrides need an existing secret, so refreshSecret must have run first; otherwise
            // GetException is thrown.
            if (secret == null) {
                throw new GetException();
            }
            // Stored comma-joined in the set's iteration order; getFields later splits it back on
            // commas.
            secret.setEventFields(StringUtils.join(fields, ","));
            secret.save();
            return buildInfo(secret, calendar);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public ExportSecretInfo resetFields(ApplicationUser user, int calendarId) throws GetException {
        ClusterLock lock = clusterLockService.getLockForName("galravio.calendar.export." + user.getKey());
        lock.lock();
        try {
            Calendar calendar = calendarService.getCalendarObject(user, calendarId);
            String userKey = user.getKey();
            ExportSecret secret = secretRepository.findByCalendarAndUserKey(calendar, userKey);
            if (secret == null) {
                throw new GetException();
            }
            // Restores the sentinel, so getFields falls back to the calendar's own fields.
            secret.setEventFields("DEFAULT");
            secret.save();
            return buildInfo(secret, calendar);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isExportEnabled() {
        return pluginDataService.isExportEnabled();
    }

    @Override
    public void setExportEnabled(ApplicationUser user, boolean isEnabled) {
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        pluginDataService.setExportEnabled(isEnabled);
    }

    @Override
    public int getBackwardPeriod() {
        return pluginDataService.getBackwardExportInterval();
    }

    /**
     * Zero or negative values are ignored without an error and leave the stored interval
     * unchanged; setForwardPeriod does the same.
     */
    @Override
    public void setBackwardPeriod(ApplicationUser user, int period) {
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        if (period > 0) {
            pluginDataService.setBackwardExportInterval(period);
        }
    }

    @Override
    public int getForwardPeriod() {
        return pluginDataService.getForwardExportInterval();
    }

    @Override
    public void setForwardPeriod(ApplicationUser user, int period) {
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        if (period > 0) {
            pluginDataService.setForwardExportInterval(period);
        }
    }

    private ExportSecretInfo buildInfo(ExportSecret secret, Calendar calendar) {
        // Any value other than the exact string DEFAULT, null included, counts as an override.
        boolean fieldsOverridden = !Objects.equals("DEFAULT", secret.getEventFields());
        return new ExportSecretInfo(
                buildUrl(calendar.getID(), secret.getUuid()),
                true,
                fieldsOverridden,
                getFields(secret, calendar));
    }

    /**
     * For DEFAULT the calendar's list is used; for null the result is just summary; any other
     * value is used as stored, so status,summary gives the set status and summary.
     */
    private Set<String> getFields(ExportSecret secret, Calendar calendar) {
        String rawFields = secret.getEventFields();
        boolean fieldsOverridden = !Objects.equals("DEFAULT", rawFields);
        String eventFields = getFields(calendar);
        if (fieldsOverridden) {
            if (rawFields == null) {
                eventFields = "summary";
            } else {
                eventFields = rawFields;
            }
        }
        return parseFields(eventFields);
    }

    /**
     * A calendar with no configured fields falls back to status, issuetype, issuekey and summary.
     */
    private String getFields(Calendar calendar) {
        String eventFields = calendar.getEventFields();
        if (eventFields == null) {
            eventFields = "status,issuetype,issuekey,summary";
        }
        return eventFields;
    }

    /**
     * Splits on commas without trimming; duplicates collapse into one entry and first-seen order
     * is kept.
     */
    private Set<String> parseFields(String fields) {
        return ImmutableSet.copyOf(fields.split(","));
    }

    private String buildUrl(int calendarId, String secret) {
        // Yields <base>/rest/galravio-calendar/latest/export/feed/<uuid>/42.ics for calendar 42.
        // This matches the secret and calendar id that getEvents takes.
        return applicationProperties.getString("jira.baseurl") +
                "/rest/galravio-calendar/latest/export/feed/" +
                secret + "/" + calendarId + ".ics";
    }
}
