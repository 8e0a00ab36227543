/*
 * Builds calendar event lists from calendar definitions. Issue events come from a JQL search
 * assembled from the calendar's project, saved filter or JQL source, narrowed by quick filters and
 * a date-window clause, then converted one issue at a time into DTOs with display fields and
 * colors. Custom, external and version events come from other services and are appended after the
 * issue events. Each public finder first checks the caller's calendar role, or service-desk access
 * on the read-only path, and then branches on the calendar type. moveEvent writes a dragged or
 * resized event's new dates back to the issue through IssueService validate-then-update, then
 * rebuilds the event from the reloaded issue. State is limited to the injected services and a base
 * URL read once at construction, and no method assigns any field of this object.
 */
package galravio.calendar.service.impl;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.UserField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.ConditionBuilder;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import galravio.calendar.dao.ColorConditionsDao;
import galravio.calendar.dao.CustomEventDao;
import galravio.calendar.dao.JsmCalendarDao;
import galravio.calendar.dao.QuickFilterDao;
import galravio.calendar.dto.qf.FilterJoinType;
import galravio.calendar.jsm.JsmHelper;
import galravio.calendar.jsm.JsmHelperFactory;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.ColorCondition;
import galravio.calendar.model.ColorConditionShape;
import galravio.calendar.model.Event;
import galravio.calendar.model.QuickFilter;
import galravio.calendar.rest.v2.BacklogDto;
import galravio.calendar.rest.v2.BacklogEventDto;
import galravio.calendar.rest.v2.CalendarEventDto;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.CalendarType;
import galravio.calendar.rest.v2.CustomCalendarEventDto;
import galravio.calendar.rest.v2.DisplayFieldValues;
import galravio.calendar.rest.v2.EventMoveForm;
import galravio.calendar.rest.v2.IssueInfo;
import galravio.calendar.rest.v2.IssueInfoField;
import galravio.calendar.rest.v2.MultiTextFieldValue;
import galravio.calendar.rest.v2.TextFieldValue;
import galravio.calendar.rest.v2.UserFieldValue;
import galravio.calendar.rest.v2.jira.JiraEpicLink;
import galravio.calendar.rest.v2.jira.JiraField;
import galravio.calendar.rest.v2.jira.JiraIssueType;
import galravio.calendar.rest.v2.jira.JiraPriority;
import galravio.calendar.rest.v2.jira.JiraStatus;
import galravio.calendar.rest.v2.jira.JiraUser;
import galravio.calendar.rest.v2.jira.JiraVersion;
import galravio.calendar.service.CalendarEventService;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.CustomEventService;
import galravio.calendar.service.ExternalEventService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.PluginDataService;
import galravio.calendar.service.WarningService;
import galravio.calendar.util.CommonUtils;
import galravio.calendar.util.Dates;
import galravio.calendar.util.ValidationException;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CalendarEventServiceImpl implements CalendarEventService {
    private static final Logger log = LoggerFactory.getLogger(CalendarEventServiceImpl.class);

    /**
     * Keys of the four built-in date fields that retrieveDateByField can read; any other
     * non-custom field id is rejected there. Created, updated and resolution date also count as
     * neither draggable nor resizable, so events bound to them cannot be moved.
     */
    public static final String CREATED_DATE_KEY = "created";
    public static final String UPDATED_DATE_KEY = "updated";
    public static final String RESOLVED_DATE_KEY = "resolutiondate";
    public static final String DUE_DATE_KEY = "duedate";

    /**
     * Read once in the constructor from the jira.baseurl application property. It prefixes issue
     * browse links and is passed to the priority and issue-type converters, so a changed property
     * is seen only after this component is rebuilt.
     */
    private final String baseUrl;
    private final FieldScreenRendererFactory fieldScreenRendererFactory;
    private final CustomFieldManager customFieldManager;
    private final FieldLayoutManager fieldLayoutManager;
    private final DoubleConverter doubleConverter;
    private final IssueService issueService;
    private final SearchRequestService searchRequestService;
    private final SearchService searchService;
    private final ProjectService projectService;
    private final VersionService versionService;
    private final GroupManager groupManager;
    private final FieldManager fieldManager;
    private final TimeZoneManager timeZoneManager;
    private final DateTimeFormatter dateTimeFormatter;
    private final CalendarService calendarService;
    private final CustomEventService customEventService;
    private final ExternalEventService externalEventService;
    private final PermissionService permissionService;
    private final WarningService warningService;
    private final QuickFilterDao quickFilterDao;
    private final ColorConditionsDao colorConditionsDao;
    private final PluginDataService pluginDataService;
    private final JsmHelperFactory jsmHelperFactory;
    private final JsmCalendarDao jsmCalendarDao;
    private final CustomEventDao eventDao;

    /**
     * Spring supplies the Jira components marked ComponentImport and the plugin's own services;
     * apart from storing them, the only work here is the base URL lookup at the end.
     */
    @Autowired
    public CalendarEventServiceImpl(
            @ComponentImport FieldScreenRendererFactory fieldScreenRendererFactory,
            @ComponentImport CustomFieldManager customFieldManager,
            @ComponentImport FieldLayoutManager fieldLayoutManager,
            @ComponentImport IssueService issueService,
            @ComponentImport DoubleConverter doubleConverter,
            @ComponentImport SearchRequestService searchRequestService,
            @ComponentImport SearchService searchService,
            @ComponentImport ProjectService projectService,
            @ComponentImport VersionService versionService,
            @ComponentImport GroupManager groupManager,
            @ComponentImport FieldManager fieldManager,
            @ComponentImport TimeZoneManager timeZoneManager,
            @ComponentImport DateTimeFormatter dateTimeFormatter,
            CalendarService calendarService,
            CustomEventService customEventService,
            ExternalEventService externalEventService,
            PermissionService permissionService,
            WarningService warningService,
            QuickFilterDao quickFilterDao,
            ColorConditionsDao colorConditionsDao,
            PluginDataService pluginDataService,
            JsmHelperFactory jsmHelperFactory,
            JsmCalendarDao jsmCalendarDao,
            CustomEventDao eventDao
    ) {
        this.fieldScreenRendererFactory = fieldScreenRendererFactory;
        this.customFieldManager = customFieldManager;
        this.fieldLayoutManager = fieldLayoutManager;
        this.doubleConverter = doubleConverter;
        this.issueService = issueService;
        this.searchRequestService = searchRequestService;
        this.searchService = searchService;
        this.projectService = projectService;
        this.versionService = versionService;
        this.groupManager = groupManager;
        this.fieldManager = fieldManager;
        this.timeZoneManager = timeZoneManager;
        this.dateTimeFormatter = dateTimeFormatter;
        this.calendarService = calendarService;
        this.customEventService = customEventService;
        this.externalEventService = externalEventService;
        this.permissionService = permissionService;
        this.warningService = warningService;
        this.quickFilterDao = quickFilterDao;
        this.colorConditionsDao = colorConditionsDao;
        this.pluginDataService = pluginDataService;
        this.jsmHelperFactory = jsmHelperFactory;
        this.jsmCalendarDao = jsmCalendarDao;
        this.eventDao = eventDao;
        this.baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    }

    /**
     * Read-only feed for service-desk users. Access needs an active user, a present JsmHelper that
     * reports available service desks for that user, and the calendar being registered in
     * JsmCalendarDao; otherwise SecurityException. Issue events are added only when the user also
     * has Jira access, and quick filters, personal color conditions and issue info are never
     * applied.
     */
    @Override
    public List<CalendarEventDto> findJsmEvents(int calendarId, String start, String end,
            ApplicationUser user) throws Exception {
        Calendar calendar = calendarService.getCalendar(calendarId);
        Optional<JsmHelper> jsmHelper = jsmHelperFactory.get();
        if (user == null || !user.isActive() || !jsmHelper.isPresent() || !jsmHelper.get()
                .hasAvailableServiceDesks(user) || !jsmCalendarDao.exists(calendar)) {
            throw new SecurityException("You can't access this calendar");
        }
        boolean hasJiraAccess = this.permissionService.hasJiraAccessPermission(user);
        // The user's own zone turns the yyyy-MM-dd strings into day bounds: start at 00:00 and end
        // at LocalTime.MAX of the end day, so both days are wholly included.
        ZoneId zoneId = this.timeZoneManager.getTimeZoneforUser(user).toZoneId();
        CalendarType type = calendar.getType();
        // External calendars return here, so their events never pass through the scrubbing loop at
        // the end of this method.
        if (type == CalendarType.EXTERNAL) {
            return this.externalEventService.fetchEvents(calendar, LocalDate
                            .parse(start, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                            .atTime(LocalTime.MIN).atZone(zoneId).toInstant(),
                    LocalDate.parse(end, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                            .atTime(LocalTime.MAX).atZone(zoneId).toInstant(), zoneId);
        }
        // Issue searches use java.util.Date values parsed in the logged-in user's zone, which need
        // not be the zone of the user argument that the other event sources use.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(this.timeZoneManager.getLoggedInUserTimeZone());

        List<CalendarEventDto> result = new ArrayList<>();

        if (hasJiraAccess) {
            Date startDate = dateFormat.parse(start);
            Date endDate = dateFormat.parse(end);

            // Only issue-backed calendar types search issues. The empty quick-filter and
            // color-condition lists mean the plain calendar query and calendar-defined colors
            // only.
            if (type == CalendarType.PROJECT || type == CalendarType.FILTER || type == CalendarType.JQL) {
                result.addAll(getEvents(
                        calendar,
                        calendar.getEventStart(),
                        calendar.getEventEnd(),
                        startDate,
                        endDate,
                        ImmutableList.of(),
                        FilterJoinType.AND,
                        ImmutableList.of(),
                        user,
                        false
                ));
            }

        }

        // Custom events are requested with the USER role, not with a role looked up for this user.
        if (calendar.getType() == CalendarType.BASIC || calendar.getEventsEnabled()) {
            result.addAll(this.customEventService.getEvents(
                    user,
                    calendar,
                    CalendarRole.USER,
                    LocalDate.parse(start, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                            .atTime(LocalTime.MIN).atZone(zoneId),
                    LocalDate.parse(end, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                            .atTime(LocalTime.MAX).atZone(zoneId)
            ));
        }

        // Project calendars show versions unless withVersion is explicitly false; null counts as
        // enabled. Both bounds use LocalTime.MIN and then toLocalDate, so they are simply the
        // parsed days.
        if (calendar.getType() == CalendarType.PROJECT && (calendar.getWithVersion() == null ||
                Boolean.TRUE.equals(calendar.getWithVersion()))) {
            result.addAll(getVersionEvents(user, calendar,
                    LocalDate.parse(start, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                            .atTime(LocalTime.MIN).atZone(zoneId).toLocalDate(),
                    LocalDate.parse(end, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                            .atTime(LocalTime.MIN).atZone(zoneId).toLocalDate()));
        }
        // Nothing returned here can be dragged or resized. Custom events also lose editability,
        // attendees, linked issues, description and location, and issue events lose assignee,
        // reporter and user-type custom field values from their display fields.
        for (CalendarEventDto event : result) {
            event.setDurationEditable(false);
            event.setStartEditable(false);
            if (event instanceof CustomCalendarEventDto) {
                CustomCalendarEventDto customEvent = (CustomCalendarEventDto) event;
                customEvent.setEditable(false);
                customEvent.setUsers(ImmutableList.of());
                customEvent.setIssues(ImmutableList.of());
                customEvent.setDescription(null);
                customEvent.setLocation(null);
            } else if (event.getDisplayFields() != null) {
                event.getDisplayFields().setAssignee(null);
                event.getDisplayFields().setReporter(null);
                event.getDisplayFields().setCustomUsers(ImmutableList.of());
            }
        }
        return result;
    }

    /**
     * Convenience overload that never attaches per-issue IssueInfo.
     */
    @Override
    public List<CalendarEventDto> findEvents(int calendarId, String start, String end, Set<Integer> filters,
                                             FilterJoinType filterJoinType, Set<Integer> conditions,
                                             ApplicationUser user) throws Exception {
        return this.findEvents(calendarId, start, end, filters, filterJoinType, conditions, user, false);
    }

    /**
     * Main feed for a date window; a null role means no access and throws SecurityException. Once
     * any quick filter resolves, only issue events can satisfy it, so external calendars return an
     * empty list and custom events are skipped, while project calendars still get their version
     * events.
     */
    @Override
    public List<CalendarEventDto> findEvents(int calendarId, String start, String end, Set<Integer> filters,
                                             FilterJoinType filterJoinType, Set<Integer> conditions,
                                             ApplicationUser user, boolean includeIssueInfo) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("findEvents with params. calendarId={}, start={}, end={}, user={}, includeIssueInfo={}",
                    calendarId, start, end, user.toString(), includeIssueInfo);
        }
        Calendar calendar = this.calendarService.getCalendar(calendarId);
        CalendarRole role = this.permissionService.getRole(user, calendar);
        if (role == null) {
            throw new SecurityException("You can't access this calendar");
        }
        // A null id set skips the lookup; otherwise findApplicable gets the ids with the user's
        // key and group names, and an empty non-null set still queries the DAO.
        List<QuickFilter> activeFilters = filters != null
                ? this.quickFilterDao.findApplicable(filters, user.getKey(), groupManager.getGroupNamesForUser(user))
                : ImmutableList.of();
        // Unlike the quick-filter lookup, an empty set skips the DAO call just as null does; the
        // DAO is given the user's key along with the ids.
        List<ColorCondition> activeConditions = (conditions != null && !conditions.isEmpty())
                ? this.colorConditionsDao.findByIdsForUser(conditions, user.getKey())
                : ImmutableList.of();
        boolean skipNonIssueCalendars = activeFilters.size() > 0;
        ZoneId zoneId = this.timeZoneManager.getTimeZoneforUser(user).toZoneId();
        CalendarType type = calendar.getType();
        if (type == CalendarType.EXTERNAL) {
            if (skipNonIssueCalendars) {
                return ImmutableList.of();
            }
            return this.externalEventService.fetchEvents(calendar, LocalDate
                            .parse(start, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                            .atTime(LocalTime.MIN).atZone(zoneId).toInstant(),
                    LocalDate.parse(end, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                            .atTime(LocalTime.MAX).atZone(zoneId).toInstant(), zoneId);
        }
        // Both strings are parsed before the type check, so a malformed date throws ParseException
        // even for a BASIC calendar that never searches issues.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(this.timeZoneManager.getLoggedInUserTimeZone());

        List<CalendarEventDto> result = new ArrayList<>();

        Date startDate = dateFormat.parse(start);
        Date endDate = dateFormat.parse(end);

        if (type == CalendarType.PROJECT || type == CalendarType.FILTER || type == CalendarType.JQL) {
            result.addAll(getEvents(
                    calendar,
                    calendar.getEventStart(),
                    calendar.getEventEnd(),
                    startDate,
                    endDate,
                    activeFilters,
                    filterJoinType,
                    activeConditions,
                    user,
                    includeIssueInfo
            ));
        }

        // Here the role actually held by the user is passed to the custom event service, unlike
        // the service-desk path.
        if ((calendar.getType() == CalendarType.BASIC || calendar.getEventsEnabled()) && !skipNonIssueCalendars) {
            result.addAll(this.customEventService.getEvents(
                    user,
                    calendar,
                    role,
                    LocalDate.parse(start, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                            .atTime(LocalTime.MIN).atZone(zoneId),
                    LocalDate.parse(end, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                            .atTime(LocalTime.MAX).atZone(zoneId)
            ));
        }

        if (calendar.getType() == CalendarType.PROJECT && (calendar.getWithVersion() == null ||
                Boolean.TRUE.equals(calendar.getWithVersion()))) {
            result.addAll(getVersionEvents(user, calendar,
                    LocalDate.parse(start, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                            .atTime(LocalTime.MIN).atZone(zoneId).toLocalDate(),
                    LocalDate.parse(end, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                            .atTime(LocalTime.MIN).atZone(zoneId).toLocalDate()));
        }
        return result;
    }

    /**
     * Lists issues that can be placed on the calendar: those in the calendar's source whose start
     * field is empty and that are unresolved, most recently updated first, at most one page of
     * 100. A null source gives both flags false; a start field of created, updated or resolution
     * date sets only the first flag. The second flag tells whether any fetched issue was dropped
     * by the filters below, and the count is the search total before that filtering.
     */
    @Override
    public BacklogDto getBacklog(int calendarId, ApplicationUser user, Set<Integer> filters,
                                 FilterJoinType filterJoinType) throws GetException, SearchException {
        Calendar calendar = this.calendarService.getCalendarObject(user, calendarId);
        JqlClauseBuilder baseQuery = buildBaseQuery(user, calendar);
        if (baseQuery == null) {
            return new BacklogDto(false, false, ImmutableList.of(), 0);
        }

        if (isDateFieldNotDraggable(calendar.getEventStart())) {
            return new BacklogDto(true, false, ImmutableList.of(), 0);
        }

        List<QuickFilter> activeFilters = filters != null
                ? this.quickFilterDao.findApplicable(filters, user.getKey(), groupManager.getGroupNamesForUser(user))
                : ImmutableList.of();

        // The query reads (source AND start IS EMPTY AND unresolved), wrapped by wrapWithFilters
        // into one group that is ANDed with the quick filters, then ordered by updated date
        // descending.
        Query query = JqlQueryBuilder.newBuilder(
                wrapWithFilters(
                        user,
                        addFieldClause(calendar.getEventStart(), baseQuery.and()).isEmpty().and().unresolved(),
                        activeFilters,
                        filterJoinType
                ).buildQuery()
        ).orderBy()
                .updatedDate(SortOrder.DESC)
                .buildQuery();
        SearchResults<Issue> searchResult = this.searchService.search(
                user,
                query,
                PagerFilter.newPageAlignedFilter(0, 100)
        );

        // An issue stays only if the user may edit it and the start field is shown for it on the
        // issue's edit screen, which means one renderer lookup per fetched issue.
        List<BacklogEventDto> editableIssues = searchResult.getResults().stream()
                .filter(it -> issueService.isEditable(it, user))
                .filter(it -> this.fieldScreenRendererFactory.getFieldScreenRenderer(it,
                        IssueOperations.EDIT_ISSUE_OPERATION).getFieldScreenRenderLayoutItem(
                        this.fieldManager.getOrderableField(calendar.getEventStart())
                ).isShow(it))
                .map(issue -> {
                    return new BacklogEventDto(
                            issue.getId(),
                            issue.getKey(),
                            issue.getSummary(),
                            issue.getAssignee() != null ? JiraUser.fromUser(issue.getAssignee()) : null,
                            JiraPriority.fromPriority(baseUrl, issue.getPriority()),
                            JiraIssueType.fromIssueType(baseUrl, issue.getIssueType()),
                            JiraStatus.fromStatus(issue.getStatus())
                    );
                })
                .collect(Collectors.toList());

        return new BacklogDto(false, editableIssues.size() != searchResult.getResults().size(),
                editableIssues, searchResult.getTotal());
    }

    /**
     * Incremental refresh: issue events updated after lastUpdated, with no date window, plus
     * custom events changed since that time in epoch milliseconds. A null lastUpdated means every
     * issue with a start value, and 0 for custom events. Quick filters and personal color
     * conditions are not applied.
     */
    @Override
    public List<CalendarEventDto> findLastUpdatedEvents(int calendarId, ApplicationUser user, Date lastUpdated) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("findEvents with params. calendarId={}, lastUpdated={}, user={}", calendarId, lastUpdated,
                    user.toString());
        }
        Calendar calendar = this.calendarService.getCalendar(calendarId);
        CalendarRole role = this.permissionService.getRole(user, calendar);
        if (role == null) {
            throw new SecurityException("You can't access this calendar");
        }
        CalendarType type = calendar.getType();
        List<CalendarEventDto> result = new ArrayList<>();
        if (type == CalendarType.PROJECT || type == CalendarType.FILTER || type == CalendarType.JQL) {
            result.addAll(getEvents(
                    calendar,
                    calendar.getEventStart(),
                    calendar.getEventEnd(),
                    user,
                    lastUpdated
            ));
        }
        if (calendar.getType() == CalendarType.BASIC || calendar.getEventsEnabled()) {
            result.addAll(this.customEventService.getLastUpdatedEvents(
                    user,
                    calendar,
                    role,
                    lastUpdated != null ? lastUpdated.getTime() : 0L
            ));
        }
        return result;
    }

    /**
     * Returns raw Event models rather than DTOs, for recurring custom events changed since
     * lastUpdated, or since 0 when it is null. Calendars other than BASIC that have custom events
     * disabled yield an empty list.
     */
    @Override
    public List<Event> findLastUpdatedRecurringEvents(int calendarId, ApplicationUser user, Date lastUpdated) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("findLastUpdatedRecurringEvents with params. calendarId={}, lastUpdated={}, user={}", calendarId,
                    lastUpdated, user.toString());
        }
        Calendar calendar = this.calendarService.getCalendar(calendarId);
        CalendarRole role = this.permissionService.getRole(user, calendar);
        if (role == null) {
            throw new SecurityException("You can't access this calendar");
        }
        List<Event> result = new ArrayList<>();
        if (calendar.getType() == CalendarType.BASIC || calendar.getEventsEnabled()) {
            result.addAll(
                    eventDao.findLastUpdatedRecurringEvents(calendar, lastUpdated != null ? lastUpdated.getTime() : 0L)
            );
        }
        return result;
    }

    /**
     * Detail popup for one issue, given by numeric id, after the calendar role check. The issue is
     * fetched with the user's permissions and formatted against this calendar's start and end
     * fields.
     */
    @Override
    public IssueInfo getEventInfo(ApplicationUser user, int calendarId, long eventId) throws GetException {
        Calendar calendar = this.calendarService.getCalendar(calendarId);
        CalendarRole role = this.permissionService.getRole(user, calendar);
        if (role == null) {
            throw new SecurityException("You can't access this calendar");
        }
        IssueService.IssueResult issueResult = this.issueService.getIssue(user, eventId);
        MutableIssue issue = issueResult.getIssue();
        return getEventInfo(calendar, issue, user);
    }

    /**
     * Window overload: a calendar without source data, or with a source that does not parse into a
     * clause, is logged and yields an empty mutable list; otherwise quick filters wrap the base
     * clause before the date-window search.
     */
    private List<CalendarEventDto> getEvents(Calendar calendar, String startField, String endField, Date startTime,
                                             Date endTime, List<QuickFilter> filters, FilterJoinType filterJoinType,
                                             List<ColorCondition> conditions,
                                             ApplicationUser user,
                                             boolean includeIssueInfo) throws SearchException {
        if (calendar.getSourceData() == null) {
            log.error("data source is empty for calendar {}", calendar.getID());
            return new ArrayList<>(0);
        }
        JqlClauseBuilder baseQuery = buildBaseQuery(user, calendar);
        if (baseQuery == null) {
            log.error("unable to parse data source \"{}\" with type {}", calendar.getSourceData(), calendar.getType());
            return new ArrayList<>(0);
        }
        JqlClauseBuilder jqlBuilder = wrapWithFilters(user, baseQuery, filters, filterJoinType);
        return getEvents(calendar, jqlBuilder, startField, endField, startTime, endTime, user, includeIssueInfo,
                conditions);
    }

    /**
     * Incremental overload with the same source checks. Quick filters are never applied; the empty
     * list makes wrapWithFilters return the base builder unchanged, so its null join type is never
     * read.
     */
    private List<CalendarEventDto> getEvents(Calendar calendar, String startField, String endField,
                                             ApplicationUser user, Date lastUpdated) throws SearchException {
        if (calendar.getSourceData() == null) {
            log.error("data source is empty for calendar {}", calendar.getID());
            return new ArrayList<>(0);
        }
        JqlClauseBuilder baseQuery = buildBaseQuery(user, calendar);
        if (baseQuery == null) {
            log.error("unable to parse data source \"{}\" with type {}", calendar.getSourceData(), calendar.getType());
            return new ArrayList<>(0);
        }
        return getEvents(calendar, wrapWithFilters(user, baseQuery, Collections.emptyList(), null),
                startField, endField, user, lastUpdated);
    }

    /**
     * Maps the source data to a JQL clause builder. FILTER loads a saved filter by numeric id
     * through the user's service context, JQL parses the stored text as that user, and PROJECT
     * restricts to a numeric project id. Null means no usable source: no filter returned, invalid
     * JQL, or another type such as BASIC or EXTERNAL. Non-numeric FILTER or PROJECT data throws
     * NumberFormatException from Long.parseLong.
     */
    private JqlClauseBuilder buildBaseQuery(ApplicationUser user, Calendar calendar) {
        switch (calendar.getType()) {
            case FILTER:
                long filterId = Long.parseLong(calendar.getSourceData());
                JiraServiceContext jsCtx = new JiraServiceContextImpl(user);
                SearchRequest filter = this.searchRequestService.getFilter(jsCtx, filterId);
                if (filter != null) {
                    return JqlQueryBuilder.newClauseBuilder(filter.getQuery());
                }
                break;
            case JQL:
                SearchService.ParseResult parseResult = this.searchService.parseQuery(user,
                        calendar.getSourceData());
                if (parseResult.isValid()) {
                    return JqlQueryBuilder.newClauseBuilder(parseResult.getQuery());
                }
                break;
            case PROJECT:
                return JqlQueryBuilder.newClauseBuilder().project(Long.parseLong(calendar.getSourceData()));
        }

        return null;
    }

    /**
     * Builds (base) AND ((q1) join (q2) ...), where join is OR only for FilterJoinType OR, and AND
     * for AND or null. Each quick filter is parsed as the user, and invalid ones are logged and
     * left out. The counter advances only for valid filters: with q1 invalid and q2, q3 valid
     * under OR, the result is (base) AND ((q2) OR (q3)), with no leading join.
     */
    private JqlClauseBuilder wrapWithFilters(ApplicationUser user, JqlClauseBuilder builder,
                                              List<QuickFilter> filters, FilterJoinType filterJoinType) {
        // With no filters the same builder comes back, so callers keep appending clauses to it.
        if (filters.size() == 0) {
            return builder;
        }

        // The base clause is copied into its own parentheses, so an OR inside the source JQL
        // cannot bind across the AND that joins it to the filter group.
        JqlClauseBuilder newBuilder = JqlQueryBuilder.newClauseBuilder()
                .sub()
                .addClause(builder.buildClause())
                .endsub()
                .and()
                .sub();

        int i = 0;
        for (QuickFilter filter : filters) {
            SearchService.ParseResult parseResult = this.searchService.parseQuery(user, filter.getQuery());
            if (parseResult.isValid()) {
                if (i++ > 0) {
                    if (filterJoinType == null || filterJoinType == FilterJoinType.AND) {
                        newBuilder.and();
                    } else {
                        newBuilder.or();
                    }
                }


                newBuilder.sub()
                        .addClause(parseResult.getQuery().getWhereClause())
                        .endsub();
            } else {
                log.error("Invalid quick filter query {}: {}", filter.getID(), filter.getQuery());
            }
        }

        return newBuilder.endsub();
    }

    /**
     * Appends to the caller's builder: AND start IS NOT EMPTY AND (start in [from, to] OR end in
     * [from, to] OR (start <= from AND end >= to)); without an end field only the start range
     * remains. Bounds use the user's ISO date style, so matching is by whole days. For a window
     * from day 1 to day 30, an issue from day -5 to day 45 matches only the third branch, and one
     * from day 28 to day 40 matches the first.
     */
    private List<CalendarEventDto> getEvents(Calendar calendar, JqlClauseBuilder jqlBuilder, String startField,
                                             String endField, Date startTime, Date endTime, ApplicationUser user,
                                             boolean includeIssueInfo, List<ColorCondition> conditions)
            throws SearchException {
        List<CalendarEventDto> result = new ArrayList<>();

        // Custom field ids are resolved up front, so a missing field fails the whole request with
        // ValidationException instead of failing each issue. Built-in keys keep null here and are
        // read by name later.
        CustomField startCF = null;
        if (startField.startsWith("customfield_")) {
            startCF = this.customFieldManager.getCustomFieldObject(startField);
            if (startCF == null) {
                throw new ValidationException("Field with id \"" + startField + "\" doesn't exist");
            }
        }

        CustomField endCF = null;
        if (StringUtils.isNotEmpty(endField) && endField.startsWith("customfield_")) {
            endCF = this.customFieldManager.getCustomFieldObject(endField);
            if (endCF == null) {
                throw new ValidationException("Field with id \"" + endField + "\" doesn't exist");
            }
        }

        DateTimeFormatter userDateFormat = this.dateTimeFormatter.forUser(user)
                .withStyle(DateTimeStyle.ISO_8601_DATE);

        jqlBuilder
                .and();
        addNotEmptyCondition(startField, jqlBuilder);

        jqlBuilder.and()
                .sub();

        addDateCondition(startField, startTime, endTime, jqlBuilder, userDateFormat);
        if (StringUtils.isNotEmpty(endField)) {
            jqlBuilder.or();
            addDateCondition(endField, startTime, endTime, jqlBuilder, userDateFormat);
            jqlBuilder.or();
            addStartLessCondition(startField, startTime, jqlBuilder, userDateFormat);
            jqlBuilder.and();
            addEndGreaterCondition(endField, endTime, jqlBuilder, userDateFormat);
        }

        jqlBuilder
                .endsub();

        SearchResults<Issue> searchResults = this.searchService.search(
                user,
                JqlQueryBuilder.newBuilder(jqlBuilder.buildQuery())
                        .orderBy()
                        .add(startField, SortOrder.ASC)
                        .buildQuery(),
                PagerFilter.newPageAlignedFilter(0, this.pluginDataService.getIssueLimit())
        );

        // Only the first page, up to getIssueLimit, comes back. When the total is larger, a
        // warning naming the calendar and the limit is recorded through WarningService, and the
        // remaining issues are absent from the result.
        List<Issue> issues = searchResults.getResults();
        if (searchResults.getTotal() > issues.size()) {
            this.warningService.setWarning("Too many issue events were found for calendar \"" +
                    calendar.getName() + "\". Only first " + this.pluginDataService.getIssueLimit() +
                    " will be displayed.");
        }

        // Comma-separated field ids shown on the event tile; null falls back to status, issue
        // type, key and summary. Entries are not trimmed, so a space after a comma becomes part of
        // the id, and duplicate ids collapse in the set.
        String eventFields = calendar.getEventFields();
        if (eventFields == null) {
            eventFields = "status,issuetype,issuekey,summary";
        }
        Set<String> showFields = ImmutableSet.copyOf(eventFields.split(","));

        // A failure while building one issue is logged with its key and only that issue is
        // dropped; a null from buildEvent means that issue had neither date.
        for (Issue issue : issues) {
            try {
                CalendarEventDto event = buildEvent(calendar, user, issue, includeIssueInfo, showFields, 
                        startField, startCF, endField, endCF, conditions);
                if (event != null) {
                    result.add(event);
                }
            } catch (Exception e) {
                log.error(String.format("Error while trying to translate issue %s to event", issue.getKey()), e);
            }
        }

        return result;
    }
    
    /**
     * Same field checks as the window search but with no date clause: only updated after
     * lastUpdated when it is given, and a non-empty start field. Every event here carries
     * IssueInfo and uses only the calendar's own color conditions.
     */
    private List<CalendarEventDto> getEvents(Calendar calendar, JqlClauseBuilder jqlBuilder, String startField,
                                             String endField, ApplicationUser user, Date lastUpdated)
            throws SearchException {
        List<CalendarEventDto> result = new ArrayList<>();

        CustomField startCF = null;
        if (startField.startsWith("customfield_")) {
            startCF = this.customFieldManager.getCustomFieldObject(startField);
            if (startCF == null) {
                throw new ValidationException("Field with id \"" + startField + "\" doesn't exist");
            }
        }

        CustomField endCF = null;
        if (StringUtils.isNotEmpty(endField) && endField.startsWith("customfield_")) {
            endCF = this.customFieldManager.getCustomFieldObject(endField);
            if (endCF == null) {
                throw new ValidationException("Field with id \"" + endField + "\" doesn't exist");
            }
        }

        if (lastUpdated != null) {
            jqlBuilder.and().updatedAfter(lastUpdated);
        }

        jqlBuilder.and();
        addNotEmptyCondition(startField, jqlBuilder);

        SearchResults<Issue> searchResults = this.searchService.search(
                user,
                JqlQueryBuilder.newBuilder(jqlBuilder.buildQuery())
                        .orderBy()
                        .add(startField, SortOrder.ASC)
                        .buildQuery(),
                PagerFilter.newPageAlignedFilter(0, this.pluginDataService.getIssueLimit())
        );

        List<Issue> issues = searchResults.getResults();
        if (searchResults.getTotal() > issues.size()) {
            this.warningService.setWarning("Too many issue events were found for calendar \"" +
                    calendar.getName() + "\". Only first " + this.pluginDataService.getIssueLimit() +
                    " will be displayed.");
        }

        String eventFields = calendar.getEventFields();
        if (eventFields == null) {
            eventFields = "status,issuetype,issuekey,summary";
        }
        Set<String> showFields = ImmutableSet.copyOf(eventFields.split(","));

        for (Issue issue : issues) {
            try {
                CalendarEventDto event = buildEvent(calendar, user, issue, true, showFields,
                        startField, startCF, endField, endCF, Collections.emptyList());
                if (event != null) {
                    result.add(event);
                }
            } catch (Exception e) {
                log.error(String.format("Error while trying to translate issue %s to event", issue.getKey()), e);
            }
        }

        return result;
    }
    
    /**
     * Turns one issue into a CalendarEventDto: dates from the configured fields, editability
     * flags, optional IssueInfo, the chosen display fields and a color. Returns null when the
     * calendar or the issue is null, or when both dates are empty. Callers resolve custom field
     * ids first, so startCF and endCF are null only for built-in keys.
     */
    private CalendarEventDto buildEvent(Calendar calendar, ApplicationUser user, Issue issue, boolean includeIssueInfo, 
                                        Set<String> showFields, String startField, CustomField startCF,
                                        String endField, CustomField endCF, List<ColorCondition> conditions) {
        if (calendar == null || issue == null) return null;
        Date startDate = startCF == null ? retrieveDateByField(issue, startField) :
                retrieveDateByField(issue, startCF);
        
        Date endDate = null;
        if (StringUtils.isNotEmpty(endField)) {
            endDate = endCF == null ? retrieveDateByField(issue, endField) :
                    retrieveDateByField(issue, endCF);
        }
        // All-day holds only when both fields are date-only (the due date, or a custom field not
        // of a date-time type), or when the start is date-only and there is no end field.
        boolean isAllDay = isAllDayEvent(startCF, endCF, startField, endField);

        boolean dateFieldsIsDraggable = isDateFieldsDraggable(startField, endField);

        CalendarEventDto event = new CalendarEventDto();
        event.setCalendarId(calendar.getID());
        // The id joins calendar id and issue key, so calendar 7 with issue ABC-12 gives 7-ABC-12.
        // originalId keeps the numeric issue id, one of the two forms moveEvent accepts.
        event.setId(calendar.getID() + "-" + issue.getKey());
        event.setOriginalId(String.valueOf(issue.getId()));
        event.setIssueKey(issue.getKey());
        event.setTitle(issue.getSummary());
        event.setColor(calendar.getColor());
        event.setDisplayUserEventFieldsAsText(calendar.getDisplayUserEventFieldsAsText());
        event.setType(CalendarEventDto.Type.ISSUE);
        event.setAllDay(isAllDay);

        // Checked only after the fields above are set. When just the end has a value, the event is
        // still returned, but with no start or end, since both are written inside the start branch
        // below.
        if (startDate == null && endDate == null) {
            log.error("Event " + issue.getKey() + " doesn't contain startDate and endDate");
            return null;
        }

        ZoneId zoneId = this.timeZoneManager.getTimeZoneforUser(user).toZoneId();
        // isStartDate marks a date-only start. isEndDate marks a date-only end, and it also holds
        // when there is no end field at all (endCF and endField both null); an empty but non-null
        // endField counts as a timed end.
        boolean isStartDate = startField.equals(DUE_DATE_KEY)
                || ((startCF != null) && startCF.getCustomFieldType() instanceof DateCFType);
        boolean isEndDate = (endField != null && endField.equals(DUE_DATE_KEY))
                || ((endCF != null) && endCF.getCustomFieldType() instanceof DateCFType)
                || (endCF == null && endField == null);
        // Both fields date-only give plain ISO dates. A date-only start with a timed end gives
        // midnight of that day in the user's zone, with offset. Timed values are written at their
        // own instant in the user's zone, with offset.
        if (startDate != null) {
            if (isStartDate) {
                // The day of a date-only value is read in the zone that getFieldTimeZone picks for
                // the field, not in the user's zone. It is placed in the user's zone only when an
                // offset is needed.
                LocalDate localDate = startDate.toInstant().atZone(getFieldTimeZone(startCF)).toLocalDate();
                if (isEndDate) {
                    event.setStart(localDate.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE));
                } else {
                    event.setStart(localDate.atStartOfDay(zoneId)
                            .format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                }
            } else {
                event.setStart(startDate.toInstant().atZone(zoneId)
                        .format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            }

            if (endDate != null) {
                if (isEndDate) {
                    // One day is added because the end sent here is exclusive: an end field
                    // holding day 5 becomes day 6, so an event starting on day 3 covers days 3, 4
                    // and 5. moveEvent reverses this by asking parseDate to step a midnight end
                    // back one day.
                    LocalDate localDate = endDate.toInstant().atZone(getFieldTimeZone(endCF))
                            .toLocalDate().plusDays(1);
                    if (isStartDate) {
                        event.setEnd(localDate.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE));
                    } else {
                        event.setEnd(localDate.atTime(LocalTime.MIN).atZone(zoneId)
                                .format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                    }
                } else {
                    event.setEnd(endDate.toInstant().atZone(zoneId).format(
                            java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                }
            }
        }

        // Dragging needs a start field other than created, updated or resolution date, an end
        // field that is movable or absent, and permission to edit the issue. Resizing also needs
        // both dates, so events with no end field never resize.
        event.setStartEditable(dateFieldsIsDraggable && this.issueService.isEditable(issue, user));
        event.setDurationEditable(this.isDateFieldResizable(endField) && startDate != null && endDate != null &&
                this.issueService.isEditable(issue, user));

        // IssueInfo is built only on request, since it resolves the fields again and renders HTML
        // for the displayed fields.
        if (includeIssueInfo) {
            event.setIssueInfo(getEventInfo(calendar, issue, user));
        }
        
        DisplayFieldValues displayFields = new DisplayFieldValues();
        // Known ids map to built-in issue data. Parent fields are filled only for issues with a
        // parent, and labels and components only when non-empty. Any other id is looked up as a
        // custom field.
        for (String fieldId : showFields) {
            if ("issuekey".equals(fieldId)) {
                displayFields.setKey(issue.getKey());
            } else if ("summary".equals(fieldId)) {
                displayFields.setSummary(issue.getSummary());
            } else if ("issuetype".equals(fieldId)) {
                displayFields.setIssueType(JiraIssueType.fromIssueType(baseUrl, issue.getIssueType()));
            } else if ("priority".equals(fieldId)) {
                displayFields.setPriority(JiraPriority.fromPriority(baseUrl, issue.getPriority()));
            } else if ("status".equals(fieldId)) {
                displayFields.setStatus(JiraStatus.fromStatus(issue.getStatus()));
            } else if ("assignee".equals(fieldId)) {
                displayFields.setAssignee(JiraUser.fromUser(issue.getAssignee()));
            } else if ("reporter".equals(fieldId)) {
                displayFields.setReporter(JiraUser.fromUser(issue.getReporter()));
            } else if ("parentIssueType".equals(fieldId)) {
                Issue parent = issue.getParentObject();
                if (parent != null) {
                    displayFields.setParentIssueType(JiraIssueType.fromIssueType(baseUrl,
                            parent.getIssueType()));
                }
            } else if ("parentKey".equals(fieldId)) {
                Issue parent = issue.getParentObject();
                if (parent != null) {
                    displayFields.setParentKey(parent.getKey());
                }
            } else if ("parentSummary".equals(fieldId)) {
                Issue parent = issue.getParentObject();
                if (parent != null) {
                    displayFields.setParentSummary(parent.getSummary());
                }
            } else if ("labels".equals(fieldId)) {
                Set<Label> labels = issue.getLabels();
                if (labels != null && labels.size() > 0) {
                    displayFields.setLabels(labels.stream().map(Label::getLabel).collect(Collectors.toList()));
                }
            } else if ("components".equals(fieldId)) {
                Collection<ProjectComponent> components = issue.getComponents();
                if (components != null && components.size() > 0) {
                    displayFields.setComponents(components.stream().map(ProjectComponent::getName).collect(Collectors.toList()));
                }
            } else if ("description".equals(fieldId)) {
                displayFields.setDescription(issue.getDescription());
            } else if ("epicLink".equals(fieldId)) {
                // The epic is read from whichever epic-link type field the issue has, and its
                // value is cast to Issue. The tile then gets the epic's id, key, summary, color
                // and name through buildEpicLink.
                Issue epic = (Issue) getEpicCf(issue).map(issue::getCustomFieldValue).orElse(null);
                if (epic != null) {
                    displayFields.setEpicLink(buildEpicLink(epic));
                }
            } else {
                // Values are read only for fields that pass CommonUtils.isSupportedDisplayField.
                // Any exception in that branch, such as a cast that does not fit, is logged with
                // the field id, and only that field is skipped.
                CustomField cf =
                        this.customFieldManager.getCustomFieldObject(fieldId);
                try {
                    if (CommonUtils.isSupportedDisplayField(cf)) {
                        Object value = issue.getCustomFieldValue(cf);
                        if (cf.getCustomFieldType() instanceof UserField) {
                            // A multi-user value adds one entry per user, with the field name
                            // prefixed to the display name, so a field Reviewers holding two users
                            // gives Reviewers: first and Reviewers: second. A single user is added
                            // without the prefix.
                            if (value instanceof List) {
                                //noinspection unchecked
                                List<ApplicationUser> users = (List<ApplicationUser>) value;
                                users.stream()
                                        .map(it -> UserFieldValue.fromUser(it, cf.getName()))
                                        .peek(it -> it.setDisplayName(cf.getFieldName() + ": " + it.getDisplayName()))
                                        .forEachOrdered(displayFields.getCustomUsers()::add);
                            } else if (value instanceof ApplicationUser) {
                                if (value != null) {
                                    displayFields.getCustomUsers().add(UserFieldValue.fromUser((ApplicationUser) value, cf.getName()));
                                }
                            }
                        } else if (cf.getCustomFieldType() instanceof SelectCFType) {
                            Option option = (Option) value;
                            if (option != null) {
                                displayFields.getTextValues().add(new TextFieldValue(cf.getId(),
                                        cf.getName(), option.getValue()));
                            }
                        } else if ("com.atlassian.jira.plugin.system.customfieldtypes:textfield".equals(cf.getCustomFieldType().getKey())) {
                            String text = (String) value;
                            if (text != null) {
                                displayFields.getTextValues().add(new TextFieldValue(cf.getId(),
                                        cf.getName(), text));
                            }
                        } else if (
                                "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes".equals(cf.getCustomFieldType().getKey()) ||
                                        "com.atlassian.jira.plugin.system.customfieldtypes:multiselect".equals(cf.getCustomFieldType().getKey())) {
                            //noinspection unchecked
                            List<Option> options = (List<Option>) value;
                            if (options != null && options.size() > 0) {
                                displayFields.getMultiTextValues().add(new MultiTextFieldValue(MultiTextFieldValue.Appearance.TEXT, cf.getId(),
                                        cf.getName(), options.stream().map(Option::getValue)
                                        .collect(Collectors.toList())));
                            }
                        } else if ("com.atlassian.jira.plugin.system.customfieldtypes:labels".equals(cf.getCustomFieldType().getKey())) {
                            //noinspection unchecked
                            Set<Label> labels = (Set<Label>) value;
                            if (labels != null && labels.size() > 0) {
                                displayFields.getMultiTextValues().add(new MultiTextFieldValue(MultiTextFieldValue.Appearance.LABEL, cf.getId(),
                                        cf.getName(), labels.stream().map(Label::getLabel).collect(Collectors.toList())));
                            }
                        } else if ("com.atlassian.jira.plugin.system.customfieldtypes:float".equals(cf.getCustomFieldType().getKey())) {
                            Double castedValue = (Double) value;
                            if (castedValue != null) {
                                displayFields.getTextValues().add(new TextFieldValue(
                                        cf.getId(), cf.getName(), doubleConverter.getString(castedValue)));
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("unable to get field value {}", fieldId, e);
                }
            }
        }
        event.setDisplayFields(displayFields);

        // The calendar's own conditions are tried first, then the passed ones, each list stopping
        // at its first match. A match in the second list wins because it is applied last; with no
        // match at all, the calendar color set earlier remains.
        Arrays.stream(calendar.getColorConditions())
                .filter(condition -> evalCondition(issue, condition)).findFirst()
                .ifPresent(condition -> event.setColor(condition.getColor()));

        conditions.stream()
                .filter(condition -> evalCondition(issue, condition)).findFirst()
                .ifPresent(condition -> event.setColor(condition.getColor()));
        return event;
    }

    /**
     * Two baseline custom field types, recognised by the class name of their type, are read in
     * Dates.UTC_TZ. Every other field, and null for built-in keys, uses the JVM default zone.
     * Comparing names means those classes are never referenced by this code.
     */
    private ZoneId getFieldTimeZone(CustomField cf) {
        if (cf != null && (
            "com.atlassian.rm.jpo.customfields.baseline.start.BaselineStartCustomFieldType"
                    .equals(cf.getCustomFieldType().getClass().getName()) ||
            "com.atlassian.rm.jpo.customfields.baseline.end.BaselineEndCustomFieldType"
                    .equals(cf.getCustomFieldType().getClass().getName())
        )) {
            return Dates.UTC_TZ;
        }
        return ZoneId.systemDefault();
    }

    /**
     * Fills IssueInfo for the popup: browse URL under the base URL, status, project key, priority
     * and issue type, plus start and end texts. Date-only fields use the user's ISO date style in
     * the system zone; the others use the user's default date-time format. The end is written only
     * when the start exists, and the fields listed in displayedFields are added as rendered HTML.
     */
    private IssueInfo getEventInfo(Calendar calendar, Issue issue, ApplicationUser user) {
        IssueInfo result = new IssueInfo(issue.getKey(), issue.getSummary());
        result.setUrl(this.baseUrl + "/browse/" + issue.getKey());
        result.setStatus(JiraStatus.fromStatus(issue.getStatus()));
        result.setProjectKey(issue.getProjectObject().getKey());
        result.setPriority(JiraPriority.fromPriority(baseUrl, issue.getPriority()));
        result.setIssueType(JiraIssueType.fromIssueType(baseUrl, issue.getIssueType()));
        DateTimeFormatter userDateFormat = this.dateTimeFormatter.forUser(user)
                .withStyle(DateTimeStyle.ISO_8601_DATE);
        DateTimeFormatter userDateTimeFormat = this.dateTimeFormatter.forUser(user);
        
        CustomField startCF = null;
        if (calendar.getEventStart().startsWith("customfield_")) {
            startCF = this.customFieldManager.getCustomFieldObject(calendar.getEventStart());
            if (startCF == null) {
                throw new ValidationException("Field with id \"" + calendar.getEventStart() + "\" doesn't exist");
            }
        }

        CustomField endCF = null;
        if (StringUtils.isNotEmpty(calendar.getEventEnd()) && calendar.getEventEnd().startsWith("customfield_")) {
            endCF = this.customFieldManager.getCustomFieldObject(calendar.getEventEnd());
            if (endCF == null) {
                throw new ValidationException("Field with id \"" + calendar.getEventEnd() + "\" doesn't exist");
            }
        }
        
        Date startDate = startCF == null ? retrieveDateByField(issue, calendar.getEventStart()) :
                retrieveDateByField(issue, startCF);
        
        Date endDate = null;
        if (StringUtils.isNotEmpty(calendar.getEventEnd())) {
            endDate = endCF == null ? retrieveDateByField(issue, calendar.getEventEnd()) :
                    retrieveDateByField(issue, endCF);
        }

        DateTimeFormatter startFormatter;
        if (calendar.getEventStart().equals(DUE_DATE_KEY) || 
                (startCF != null && startCF.getCustomFieldType() instanceof DateCFType)) {
            startFormatter = userDateFormat.withSystemZone();
        } else {
            startFormatter = userDateTimeFormat;
        }
        DateTimeFormatter endFormatter;
        // Since && binds tighter than ||, this reads as (the end is the due date) or (the end is a
        // date custom field). A null end gets the date-time formatter, but it is never used,
        // because endDate stays null then.
        if (calendar.getEventEnd() != null && calendar.getEventEnd().equals(DUE_DATE_KEY) ||
                (endCF != null && endCF.getCustomFieldType() instanceof DateCFType)) {
            endFormatter = userDateFormat.withSystemZone();
        } else {
            endFormatter = userDateTimeFormat;
        }
        
        if (startDate != null) {
            result.setStart(startFormatter.format(startDate));
            if (endDate != null) {
                result.setEnd(endFormatter.format(endDate));
            }
        }

        if (StringUtils.isNotEmpty(calendar.getDisplayedFields())) {
            fillDisplayedFields(result, calendar.getDisplayedFields().split(","), issue);
        }

        return result;
    }

    /**
     * Appends field in [from, to], with both bounds made by the given formatter, which getEvents
     * sets to the user's ISO date style. Custom fields are addressed by numeric id, built-ins by
     * field id, and an unknown key throws ValidationException, failing the whole search.
     */
    private void addDateCondition(String fieldKey, Date startTime, Date endTime,
                                  JqlClauseBuilder jcb, DateTimeFormatter dateTimeFormatter) {
        Field field = this.fieldManager.getField(fieldKey);
        if (field == null) {
            throw new ValidationException("Field with id \"" + fieldKey + "\" doesn't exist");
        }
        if (field instanceof CustomField) {
            jcb.customField(((CustomField) field).getIdAsLong())
                    .range(dateTimeFormatter.format(startTime), dateTimeFormatter.format(endTime));
        } else {
            jcb.field(field.getId())
                    .range(dateTimeFormatter.format(startTime), dateTimeFormatter.format(endTime));
        }
    }

    /**
     * Appends start <= from. Paired with addEndGreaterCondition, it catches events that begin
     * before the window and end after it, which neither range clause covers.
     */
    private void addStartLessCondition(String startField, Date startTime, JqlClauseBuilder jcb,
                                       DateTimeFormatter dateTimeFormatter) {
        Field field = this.fieldManager.getField(startField);
        if (field == null) {
            throw new ValidationException("Field with id \"" + startField + "\" doesn't exist");
        }
        if (field instanceof CustomField) {
            jcb.customField(((CustomField) field).getIdAsLong())
                    .ltEq(dateTimeFormatter.format(startTime));
        } else {
            jcb.field(field.getId())
                    .ltEq(dateTimeFormatter.format(startTime));
        }
    }

    /**
     * Appends end >= to, the second half of the clause begun by addStartLessCondition.
     */
    private void addEndGreaterCondition(String endField, Date endTime, JqlClauseBuilder jcb,
                                        DateTimeFormatter dateTimeFormatter) {
        Field field = this.fieldManager.getField(endField);
        if (field == null) {
            throw new ValidationException("Field with id \"" + endField + "\" doesn't exist");
        }
        if (field instanceof CustomField) {
            jcb.customField(((CustomField) field).getIdAsLong())
                    .gtEq(dateTimeFormatter.format(endTime));
        } else {
            jcb.field(field.getId())
                    .gtEq(dateTimeFormatter.format(endTime));
        }
    }

    /**
     * Appends start IS NOT EMPTY, so the issue searches never return issues without a start value.
     */
    private void addNotEmptyCondition(String startField, JqlClauseBuilder jcb) {
        addFieldClause(startField, jcb).isNotEmpty();
    }

    /**
     * Returns the condition builder for a field and leaves the operator to the caller. Custom
     * fields use their numeric id and others their field id; unknown ids throw
     * ValidationException.
     */
    private ConditionBuilder addFieldClause(String fieldId, JqlClauseBuilder jcb) {
        Field field = this.fieldManager.getField(fieldId);
        if (field == null) {
            throw new ValidationException("Field with id \"" + fieldId + "\" doesn't exist");
        }
        if (field instanceof CustomField) {
            return jcb.customField(((CustomField) field).getIdAsLong());
        } else {
            return jcb.field(field.getId());
        }
    }

    /**
     * Date-only means a custom field whose type is not DateTimeCFType, or the due date among
     * built-ins; created, updated and resolution date are timed. With no end, the start decides
     * alone, and a null start without a custom field throws ValidationException.
     */
    private boolean isAllDayEvent(@Nullable CustomField startCF, @Nullable CustomField endCF,
                                  @Nullable String startField, @Nullable String endField) {
        boolean startFieldForDate;

        if (startCF != null) {
            startFieldForDate = isDateField(startCF);
        } else if (startField != null) {
            startFieldForDate = startField.equals(DUE_DATE_KEY);
        } else {
            throw new ValidationException("Event start can not be null");
        }
        
        boolean endFieldForDate;
        if (endCF != null) {
            endFieldForDate = isDateField(endCF);
        } else if (endField != null) {
            endFieldForDate = endField.equals(DUE_DATE_KEY);
        } else {
            return startFieldForDate;
        }

        return endFieldForDate && startFieldForDate;
    }

    /**
     * Accepts a zoned date-time, moved to the given zone at the same instant; a local date-time,
     * placed in the given zone; or a bare date at midnight in the JVM zone. Zoned text fails the
     * second parse and keeps the first result. With subtractIfStartOfDay a midnight result steps
     * back a day, so 00:00 of day 6 becomes day 5. A bare date is parsed after that step and is
     * never shifted, and text of none of these shapes throws DateTimeParseException.
     */
    private ZonedDateTime parseDate(String dateString, boolean subtractIfStartOfDay, ZoneId zoneId) {
        ZonedDateTime result = null;
        try {
            result = ZonedDateTime.parse(dateString)
                    .withZoneSameInstant(zoneId);
        } catch (DateTimeParseException parseException) {
            log.debug("not zoned date time {}", dateString);
        }

        try {
            result = LocalDateTime.parse(dateString).atZone(zoneId);
        } catch (DateTimeParseException parseException) {
            log.debug("not local date time {}", dateString);
        }

        if (subtractIfStartOfDay && result != null && result.toLocalTime().equals(LocalTime.MIN)) {
            // subtract to make event inclusive
            result = result.minusDays(1);
        }

        if (result == null) {
            result = LocalDate.parse(dateString).atTime(0, 0).atZone(ZoneId.systemDefault());
        }

        return result;
    }

    /**
     * Writes a dragged or resized event's new start and end back to the issue. The event id may be
     * the numeric issue id or the key, and the user needs edit permission and a calendar role.
     * Each date is set only for a movable field, through validateUpdate and then update, and
     * either failure becomes an Exception with the formatted errors. The event is rebuilt from the
     * reloaded issue without IssueInfo.
     */
    @Override
    public CalendarEventDto moveEvent(ApplicationUser user, int calendarId, String eventId, EventMoveForm form)
            throws Exception {
        // Longs.tryParse gives null for non-numeric text such as an issue key, which selects the
        // lookup by key.
        Long longId = Longs.tryParse(eventId);
        IssueService.IssueResult issueResult;
        if (longId != null) {
            issueResult = this.issueService.getIssue(user, longId);
        } else {
            issueResult = this.issueService.getIssue(user, eventId);
        }

        MutableIssue issue = issueResult.getIssue();

        if (!this.issueService.isEditable(issue, user)) {
            throw new ValidationException("Can not edit issue with key \"" + eventId + "\"");
        }

        Calendar calendar = this.calendarService.getCalendar(calendarId);
        CalendarRole role = this.permissionService.getRole(user, calendar);
        if (role == null) {
            throw new SecurityException("You can't access this calendar");
        }
        CustomField eventStartCF = null;
        CustomField eventEndCF = null;

        // Throws only when neither field can move. With a null end, isDateFieldNotDraggable(null)
        // is false, so a calendar with a movable start and no end passes.
        if (isDateFieldNotDraggable(calendar.getEventStart()) && isDateFieldNotDraggable(calendar.getEventEnd())) {
            throw new ValidationException(String.format("Can not move event %s, because it contains not draggable event date field",
                    issue.getKey()));
        }
        if (calendar.getEventStart().startsWith("customfield_")) {
            eventStartCF = this.customFieldManager.getCustomFieldObject(calendar.getEventStart());
            if (eventStartCF == null) {
                throw new IllegalStateException("Can not find custom field \"" + calendar.getEventStart() + "\"");
            }
        }
        if (calendar.getEventEnd() != null && calendar.getEventEnd().startsWith("customfield_")) {
            eventEndCF = this.customFieldManager.getCustomFieldObject(calendar.getEventEnd());
            if (eventEndCF == null) {
                throw new IllegalStateException("Can not find custom field \"" + calendar.getEventEnd() + "\"");
            }
        }

        // Timed fields are read in the logged-in user's zone and date-only fields in the default
        // zone, matching the formatters: the date picker format uses withDefaultZone, while the
        // date-time picker format keeps the user's zone.
        ZoneId timeZone = this.timeZoneManager.getLoggedInUserTimeZone().toZoneId();
        
        DateTimeFormatter datePickerFormat = this.dateTimeFormatter
                .forUser(user)
                .withDefaultZone()
                .withStyle(DateTimeStyle.DATE_PICKER);
        DateTimeFormatter dateTimePickerFormat = this.dateTimeFormatter
                .forUser(user)
                .withStyle(DateTimeStyle.DATE_TIME_PICKER);

        IssueInputParameters issueInputParams = this.issueService.newIssueInputParameters();
        // Skipping the screen check lets the dates be written even when the fields are not on the
        // edit screen, and retaining existing values leaves every parameter not set here
        // unchanged.
        issueInputParams.setSkipScreenCheck(true);
        issueInputParams.setRetainExistingValuesWhenParameterNotProvided(true,true);

        String start = StringUtils.trimToNull(form.getStart());
        if (start != null && isDateFieldResizable(calendar.getEventStart())) {
            // Any start custom field not of DateTimeCFType counts as a date, and a built-in start
            // that reaches this point is written as the due date.
            boolean isDate = eventStartCF == null || !(eventStartCF.getCustomFieldType() instanceof DateTimeCFType);
            ZonedDateTime date = parseDate(
                    start,
                    false,
                    isDate ? this.timeZoneManager.getDefaultTimezone().toZoneId() : timeZone
            );
            if (eventStartCF != null) {
                DateTimeFormatter formatter = isDate ? datePickerFormat : dateTimePickerFormat;
                issueInputParams.addCustomFieldValue(eventStartCF.getIdAsLong(), 
                        formatter.format(Date.from(date.toInstant())));
            } else {
                issueInputParams.setDueDate(datePickerFormat.format(Date.from(date.toInstant())));
            }
        }
        String end = StringUtils.trimToNull(form.getEnd());
        // The end is skipped when it is the same field as the start, so a one-field event keeps
        // the start value. parseDate steps a midnight end back one day to undo the exclusive end
        // that buildEvent sends.
        if (end != null && isDateFieldResizable(calendar.getEventEnd()) &&
                !calendar.getEventStart().equals(calendar.getEventEnd())) {
            boolean isDate = eventEndCF == null || !(eventEndCF.getCustomFieldType() instanceof DateTimeCFType);

            ZonedDateTime date = parseDate(
                    end,
                    true,
                    isDate ? this.timeZoneManager.getDefaultTimezone().toZoneId() : timeZone
            );
            if (eventEndCF != null) {
                if (isDate) {
                    issueInputParams.addCustomFieldValue(eventEndCF.getIdAsLong(),
                            datePickerFormat.format(Date.from(date.toInstant())));
                } else {
                    issueInputParams.addCustomFieldValue(eventEndCF.getIdAsLong(),
                            dateTimePickerFormat.format(Date.from(date.toInstant())));
                }
            } else {
                issueInputParams.setDueDate(datePickerFormat.format(Date.from(date.toInstant())));
            }
        }

        final IssueService.UpdateValidationResult updateValidationResult =
                this.issueService.validateUpdate(user, issue.getId(), issueInputParams);
        if (!updateValidationResult.isValid()) {
            throw new Exception(CommonUtils.formatErrorCollection(updateValidationResult.getErrorCollection()));
        }
        final IssueService.IssueResult updateResult = this.issueService.update(user, updateValidationResult);
        if (!updateResult.isValid()) {
            throw new Exception(CommonUtils.formatErrorCollection(updateResult.getErrorCollection()));
        }

        // Same default display fields as the search path, so the returned event is built like the
        // one it replaces.
        String eventFields = calendar.getEventFields();
        if (eventFields == null) {
            eventFields = "status,issuetype,issuekey,summary";
        }
        Set<String> showFields = ImmutableSet.copyOf(eventFields.split(","));
        // Colors come from all of the user's active conditions, not from a subset chosen in a
        // request as in findEvents.
        List<ColorCondition> activeConditions = this.colorConditionsDao.findActiveForUser(user.getKey());
        return buildEvent(
                calendar,
                user, 
                this.issueService.getIssue(user, issue.getId()).getIssue(), 
                false,
                showFields,
                calendar.getEventStart(), 
                eventStartCF, 
                calendar.getEventEnd(), 
                eventEndCF,
                activeConditions
        );
    }

    /**
     * Only the four built-in date keys can be read; any other non-custom id throws
     * ValidationException. In the search path that drops only the affected issue, but it
     * propagates from the public getEventInfo.
     */
    private Date retrieveDateByField(Issue issue, String field) {
        if (field.equals(DUE_DATE_KEY)) {
            return issue.getDueDate();
        } else if (field.equals(CREATED_DATE_KEY)) {
            return issue.getCreated();
        } else if (field.equals(UPDATED_DATE_KEY)) {
            return issue.getUpdated();
        } else if (field.equals(RESOLVED_DATE_KEY)) {
            return issue.getResolutionDate();
        } else {
            throw new ValidationException("Unknown field \"" + field + "\"");
        }
    }

    /**
     * A custom field value must be null or a Date, which includes java.sql.Timestamp; anything
     * else throws ValidationException naming the field.
     */
    private Date retrieveDateByField(Issue issue, CustomField customField) {
        Object value = issue.getCustomFieldValue(customField);

        if (value == null || value instanceof Date) {
            return (Date) value;
        }

        throw new ValidationException("Bad date time \"" + customField.getName() + "\"");
    }

    private boolean isDateTimeField(CustomField cf) {
        return cf.getCustomFieldType() instanceof DateTimeCFType;
    }

    /**
     * Date-only is defined as not of a date-time type, so any custom field type that is not
     * DateTimeCFType counts as a date.
     */
    private boolean isDateField(CustomField cf) {
        return !isDateTimeField(cf);
    }

    /**
     * Drives dragging as well as resizing. Null and empty ids count as resizable, since only the
     * three keys of dates that Jira keeps itself are excluded.
     */
    private boolean isDateFieldResizable(String field) {
        return !CREATED_DATE_KEY.equals(field) && !UPDATED_DATE_KEY.equals(field) &&
                !RESOLVED_DATE_KEY.equals(field);
    }

    private boolean isDateFieldNotDraggable(String field) {
        return !isDateFieldResizable(field);
    }

    /**
     * An empty end field is listed as allowed, though isDateFieldResizable already accepts it.
     */
    private boolean isDateFieldsDraggable(String startField, String endField) {
        return isDateFieldResizable(startField) &&
                (isDateFieldResizable(endField) ||
                        StringUtils.isEmpty(endField));
    }

    /**
     * Each comma-separated id is looked up in FieldManager and rendered. Ids that do not resolve
     * fail the NavigableField check inside renderField and are left out, as are fields that render
     * to nothing; the rest become HTML entries in the listed order.
     */
    private void fillDisplayedFields(IssueInfo issueInfo, String[] extraFields, Issue issue) {
        for (String extraField : extraFields) {
            Field field = this.fieldManager.getField(extraField);
            String renderedValue = renderField(issue, field);
            if (renderedValue != null) {
                JiraField jiraField = new JiraField();
                jiraField.setId(field.getId());
                jiraField.setKey(field.getId());
                jiraField.setName(field.getName());
                issueInfo.addField(new IssueInfoField(IssueInfoField.Type.HTML, jiraField, renderedValue));
            }
        }
    }

    /**
     * Uses the field's column-view HTML, with the issue's field layout item and an empty parameter
     * map; non-navigable fields and empty output give null.
     */
    private String renderField(Issue issue, Field field) {
        if (field instanceof NavigableField) {
            NavigableField navigableField = (NavigableField) field;
            FieldLayoutItem fieldLayoutItem = this.fieldLayoutManager.getFieldLayout(issue)
                    .getFieldLayoutItem(field.getId());
            String columnViewHtml = navigableField.getColumnViewHtml(
                    fieldLayoutItem, new HashMap<>(), issue);
            if (StringUtils.isNotEmpty(columnViewHtml)) {
                return columnViewHtml;
            }
        }

        return null;
    }

    /**
     * The epic's color and name come from whichever epic color and epic label fields it has. A
     * color value such as ghx-label-4 becomes color_4, and a missing field leaves color or name
     * null.
     */
    private JiraEpicLink buildEpicLink(Issue epic) {
        JiraEpicLink result = new JiraEpicLink();
        result.setId(epic.getId());
        result.setKey(epic.getKey());
        result.setSummary(epic.getSummary());
        Optional<CustomField> colorCf = getCf(epic, "com.pyxis.greenhopper.jira:gh-epic-color");
        result.setColor(colorCf.map(epic::getCustomFieldValue).filter(Objects::nonNull)
                .map(value -> new JiraEpicLink.Color(((String) value).replace("ghx-label-", "color_")))
                .orElse(null));
        Optional<CustomField> labelCf = getCf(epic, "com.pyxis.greenhopper.jira:gh-epic-label");
        result.setName((String) labelCf.map(epic::getCustomFieldValue).orElse(null));
        return result;
    }

    private Optional<CustomField> getEpicCf(Issue issue) {
        return getCf(issue, "com.pyxis.greenhopper.jira:gh-epic-link");
    }

    /**
     * Returns any field available for the issue whose type key equals the given one; when several
     * match, which one comes back is not fixed.
     */
    private Optional<CustomField> getCf(Issue issue, String type) {
        return customFieldManager.getCustomFieldObjects(issue).stream()
                .filter(it -> it.getCustomFieldType().getKey().equals(type))
                .findAny();
    }

    /**
     * Field names match case-insensitively, and an unknown field never matches. Assignee, reporter,
     * priority and issue type conditions never match when the issue has no such value, even with "!=".
     * Users compare by key. Priority, status and issue type compare by id, and project by numeric
     * id. Components and versions compare by name, and the epic by key.
     */
    private boolean evalCondition(Issue issue, ColorConditionShape condition) {
        if ("assignee".equalsIgnoreCase(condition.getField()) && issue.getAssignee() != null) {
            return evalCondition(
                    issue.getAssignee().getKey(),
                    condition.getOperator(),
                    condition.getValue()
            );
        } else if ("reporter".equalsIgnoreCase(condition.getField()) && issue.getReporter() != null) {
            return evalCondition(
                    issue.getReporter().getKey(),
                    condition.getOperator(),
                    condition.getValue()
            );
        } else if ("summary".equalsIgnoreCase(condition.getField())) {
            return evalCondition(
                    issue.getSummary(),
                    condition.getOperator(),
                    condition.getValue()
            );
        } else if ("priority".equalsIgnoreCase(condition.getField()) && issue.getPriority() != null) {
            return evalCondition(
                    issue.getPriority().getId(),
                    condition.getOperator(),
                    condition.getValue()
            );
        } else if ("description".equalsIgnoreCase(condition.getField())) {
            return evalCondition(
                    issue.getDescription(),
                    condition.getOperator(),
                    condition.getValue()
            );
        } else if ("components".equalsIgnoreCase(condition.getField())) {
            // Collection fields compare every element, so = matches when any component, label or
            // version name matches, and != only when none does.
            return evalCondition(
                    issue.getComponents().stream().map(ProjectComponent::getName).collect(Collectors.toList()),
                    condition.getOperator(),
                    condition.getValue()
            );
        } else if ("labels".equalsIgnoreCase(condition.getField())) {
            return evalCondition(
                    issue.getLabels().stream().map(Label::getLabel).collect(Collectors.toList()),
                    condition.getOperator(),
                    condition.getValue()
            );
        } else if ("versions".equalsIgnoreCase(condition.getField())) {
            return evalCondition(
                    issue.getAffectedVersions().stream().map(Version::getName).collect(Collectors.toList()),
                    condition.getOperator(),
                    condition.getValue()
            );
        } else if ("fixVersions".equalsIgnoreCase(condition.getField())) {
            return evalCondition(
                    issue.getFixVersions().stream().map(Version::getName).collect(Collectors.toList()),
                    condition.getOperator(),
                    condition.getValue()
            );
        } else if ("epicLink".equalsIgnoreCase(condition.getField())) {
            // An issue without an epic, or without an epic-link field, compares null, so = never
            // matches it and != always does.
            return evalCondition(
                    getEpicCf(issue)
                            .map(issue::getCustomFieldValue)
                            .map(o -> (Issue) o)
                            .map(Issue::getKey)
                            .orElse(null),
                    condition.getOperator(),
                    condition.getValue()
            );
        } else if ("status".equalsIgnoreCase(condition.getField())) {
            return evalCondition(
                    issue.getStatus().getId(),
                    condition.getOperator(),
                    condition.getValue()
            );
        } else if ("issuetype".equalsIgnoreCase(condition.getField()) && issue.getIssueType() != null) {
            return evalCondition(
                    issue.getIssueType().getId(),
                    condition.getOperator(),
                    condition.getValue()
            );
        } else if ("project".equalsIgnoreCase(condition.getField())) {
            return evalCondition(
                    String.valueOf(issue.getProjectId()),
                    condition.getOperator(),
                    condition.getValue()
            );
        }

        return false;
    }

    /**
     * Wraps one value in a list so that single and multi-valued fields share one comparison; a
     * null value becomes a one-element list holding null.
     */
    private boolean evalCondition(String value, String operator, String condition) {
        return evalCondition(Lists.newArrayList(value), operator, condition);
    }

    /**
     * = is true when any value equals the condition ignoring case, != when none does, and ~ when
     * any value contains it ignoring case. An empty list makes != true and the others false, so an
     * issue with no labels matches labels != urgent. Any other operator gives false.
     */
    private boolean evalCondition(List<String> values, String operator, String condition) {
        switch (operator) {
            case "=":
                return values.stream()
                        .anyMatch(value -> StringUtils.equalsIgnoreCase(value, condition));
            case "!=":
                return values.stream()
                        .noneMatch(value -> StringUtils.equalsIgnoreCase(value, condition));
            case "~":
                return values.stream()
                        .anyMatch(value -> StringUtils.containsIgnoreCase(value, condition));
        }

        return false;
    }

    /**
     * Loads the project by its numeric source id and then its versions as the user, returning
     * nothing when either lookup is invalid. Versions without a release date are dropped. Each
     * event is all-day and not editable, with id calendarId_ver_versionId and the calendar color
     * with 80 appended. It starts at the start date when there is one and ends at the release
     * date; otherwise it is shown on the release date alone.
     */
    private Collection<CalendarEventDto> getVersionEvents(ApplicationUser user, Calendar calendar,
                                                          LocalDate since, LocalDate until) {
        ProjectService.GetProjectResult projectResult = this.projectService
                .getProjectById(user, Long.parseLong(calendar.getSourceData()));
        if (!projectResult.isValid()) {
            return ImmutableList.of();
        }
        Project project = projectResult.getProject();
        VersionService.VersionsResult versionsResult = this.versionService.getVersionsByProject(user, project);
        if (!versionsResult.isValid()) {
            return ImmutableList.of();
        }
        return versionsResult.getVersions().stream()
                .filter(version -> version.getReleaseDate() != null)
                .filter(version -> {
                    // Version dates become days in the JVM default zone, while since and until
                    // come from the user's zone.
                    LocalDate start = version.getStartDate() != null ?
                            version.getStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate() : null;
                    LocalDate release = version.getReleaseDate() != null ?
                            version.getReleaseDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate() : null;

                    // A start day within since..until, both ends inclusive, always qualifies, as does
                    // a start before since with the release on or after since. Without a start date,
                    // the release day must lie in that range.
                    if (start != null && release != null) {
                        return ((start.isAfter(since) || start.isEqual(since)) && (start.isBefore(until) || start.equals(until))) ||
                                (start.isBefore(since) && (release.isAfter(since) || release.isEqual(since)));
                    } else if (start != null)
                        return ((start.isAfter(since) || start.isEqual(since)) && (start.isBefore(until) || start.equals(until)));
                    else
                        return ((release.isAfter(since) || release.isEqual(since)) && (release.isBefore(until) || release.equals(until)));
                })
                .map(JiraVersion::fromVersion)
                .map(version -> CalendarEventDto.builder()
                        .id(calendar.getID() + "_ver_" + version.getId())
                        .type(CalendarEventDto.Type.VERSION)
                        .title(version.getName())
                        .allDay(true)
                        .color(calendar.getColor() + "80")
                        .start(version.getStartDate() != null ? version.getStartDate() : version.getReleaseDate())
                        .end(version.getStartDate() != null ? version.getReleaseDate() : null)
                        .durationEditable(false)
                        .startEditable(false)
                        .version(version)
                        .build())
                .collect(Collectors.toList());
    }
}
