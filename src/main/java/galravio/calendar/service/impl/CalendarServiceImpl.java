/*
 * Implements the calendar service of a Jira plugin: it loads, lists, creates, updates and deletes
 * calendar entities stored through ActiveObjects and turns them into REST DTOs. Public operations
 * that take a user resolve the calendar and check use or admin rights through PermissionService
 * before reading or writing its data. Create and update share one path: validateCalendar checks
 * and normalizes the form, setCalendarFields writes the entity, then permissions, event types and
 * color conditions are saved, and buildConfigDto reads everything back into the response. Listing
 * paths build lighter UserCalendarDto objects and mark calendars whose fields or external feed no
 * longer check out as invalid instead of failing the whole request.
 */
package galravio.calendar.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.config.StatusService;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.config.IssueTypeService;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import galravio.calendar.dao.CalendarColorConditionDao;
import galravio.calendar.dao.CalendarSubscriptionDao;
import galravio.calendar.dao.CustomEventDao;
import galravio.calendar.dao.CustomEventTypeDao;
import galravio.calendar.dao.DefaultCalendarDao;
import galravio.calendar.dao.DeletedEventDao;
import galravio.calendar.dao.EventIssueDao;
import galravio.calendar.dao.ExportSecretDao;
import galravio.calendar.dao.JsmCalendarDao;
import galravio.calendar.dto.conditions.CalendarColorConditionForm;
import galravio.calendar.dto.conditions.ColorConditionDto;
import galravio.calendar.dto.conditions.CustomColorDto;
import galravio.calendar.dto.external.ValidationResult;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.CalendarColorCondition;
import galravio.calendar.model.Permission;
import galravio.calendar.model.PermissionType;
import galravio.calendar.model.UserCalendar;
import galravio.calendar.rest.v2.CalendarConfigDto;
import galravio.calendar.rest.v2.CalendarDto;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.CalendarStats;
import galravio.calendar.rest.v2.CalendarType;
import galravio.calendar.rest.v2.EventTypeDto;
import galravio.calendar.rest.v2.PermissionDto;
import galravio.calendar.rest.v2.SelectOptionDto;
import galravio.calendar.rest.v2.UserCalendarDto;
import galravio.calendar.rest.v2.form.AddCalendarsForm;
import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.rest.v2.jira.JiraField;
import galravio.calendar.rest.v2.jira.JiraFilter;
import galravio.calendar.rest.v2.jira.JiraProject;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.EventTypeService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.UserCalendarService;
import galravio.calendar.util.CommonUtils;
import galravio.calendar.util.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that the plugin's REST layer reaches through the CalendarService interface; it
 * holds no mutable state of its own, only injected Jira components and the plugin's own DAOs and
 * services.
 */
@Component
public class CalendarServiceImpl implements CalendarService {
    /**
     * Event field ids accepted without a custom field lookup: built-in Jira field ids plus the
     * pseudo-fields parentKey, parentSummary, parentIssueType and epicLink, which buildConfigDto
     * renders by hand because FieldManager does not know them.
     */
    public static final Set<String> ALLOWED_EVENT_FIELDS = ImmutableSet.of(
            "issuetype", "priority", "status", "issuekey", "summary", "assignee",
            "reporter", "parentKey", "parentSummary", "parentIssueType", "epicLink", "description",
            "labels", "components"
    );
    private static final Logger log = LoggerFactory.getLogger(CalendarServiceImpl.class);
    /**
     * Accepts a hash followed by exactly six or exactly three hex digits, for example "#1a2B3c" or
     * "#abc"; "abc", "#abcd" and "#12345g" are rejected. Shared by calendar and color condition
     * validation.
     */
    private static final Pattern COLOR_PATTERN =
            Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
    private final ActiveObjects ao;
    private final CustomFieldManager customFieldManager;
    private final SearchRequestService searchRequestService;
    private final SearchRequestManager searchRequestManager;
    private final UserManager userManager;
    private final FieldManager fieldManager;
    private final SearchService searchService;
    private final StatusService statusService;
    private final PriorityManager priorityManager;
    private final IssueTypeService issueTypeService;
    private final AvatarService avatarService;
    private final ProjectService projectService;
    private final UserCalendarService userCalendarService;
    private final PermissionService permissionService;
    private final EventTypeService eventTypeService;
    private final CustomEventTypeDao eventTypeDao;
    private final DeletedEventDao deletedEventDao;
    private final CustomEventDao eventDao;
    private final EventIssueDao eventIssueDao;
    private final JsmCalendarDao jsmCalendarDao;
    private final ExportSecretDao exportSecretDao;
    private final DefaultCalendarDao defaultCalendarDao;
    private final ExternalEventServiceImpl externalEventService;
    private final CalendarSubscriptionDao calendarSubscriptionDao;
    private final CalendarColorConditionDao calendarColorConditionDao;
    private final I18nResolver i18nResolver;
    private final GroupManager groupManager;
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;

    @Autowired
    public CalendarServiceImpl(@ComponentImport ActiveObjects ao,
                               @ComponentImport CustomFieldManager customFieldManager,
                               @ComponentImport I18nResolver i18nResolver,
                               @ComponentImport GroupManager groupManager,
                               @ComponentImport PermissionManager permissionManager,
                               @ComponentImport ProjectManager projectManager,
                               @ComponentImport SearchRequestService searchRequestService,
                               @ComponentImport SearchRequestManager searchRequestManager,
                               @ComponentImport UserManager userManager,
                               @ComponentImport FieldManager fieldManager,
                               @ComponentImport SearchService searchService,
                               @ComponentImport StatusService statusService,
                               @ComponentImport PriorityManager priorityManager,
                               @ComponentImport IssueTypeService issueTypeService,
                               @ComponentImport AvatarService avatarService,
                               @ComponentImport ProjectService projectService,
                               UserCalendarService userCalendarService,
                               PermissionService permissionService,
                               EventTypeService eventTypeService,
                               CustomEventTypeDao eventTypeDao,
                               DeletedEventDao deletedEventDao,
                               CustomEventDao eventDao,
                               EventIssueDao eventIssueDao,
                               JsmCalendarDao jsmCalendarDao,
                               ExportSecretDao exportSecretDao,
                               DefaultCalendarDao defaultCalendarDao,
                               ExternalEventServiceImpl externalEventService,
                               CalendarSubscriptionDao calendarSubscriptionDao,
                               CalendarColorConditionDao calendarColorConditionDao) {
        this.ao = ao;
        this.customFieldManager = customFieldManager;
        this.i18nResolver = i18nResolver;
        this.groupManager = groupManager;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.searchRequestService = searchRequestService;
        this.searchRequestManager = searchRequestManager;
        this.userManager = userManager;
        this.fieldManager = fieldManager;
        this.searchService = searchService;
        this.statusService = statusService;
        this.priorityManager = priorityManager;
        this.issueTypeService = issueTypeService;
        this.avatarService = avatarService;
        this.projectService = projectService;
        this.userCalendarService = userCalendarService;
        this.permissionService = permissionService;
        this.eventTypeService = eventTypeService;
        this.eventTypeDao = eventTypeDao;
        this.deletedEventDao = deletedEventDao;
        this.eventDao = eventDao;
        this.eventIssueDao = eventIssueDao;
        this.jsmCalendarDao = jsmCalendarDao;
        this.exportSecretDao = exportSecretDao;
        this.defaultCalendarDao = defaultCalendarDao;
        this.externalEventService = externalEventService;
        this.calendarSubscriptionDao = calendarSubscriptionDao;
        this.calendarColorConditionDao = calendarColorConditionDao;
    }

    /**
     * Raw lookup with no permission check; callers that act on behalf of a user must check rights
     * themselves, as getCalendarObject, updateCalendar and deleteCalendar do.
     */
    @Override
    public Calendar getCalendar(int id) throws GetException {
        Calendar calendar = ao.get(Calendar.class, id);
        // ActiveObjects returns null for an unknown id, which is turned into a checked
        // GetException so callers never see a null calendar.
        if (calendar == null) {
            throw new GetException("No Calendar with id=" + id);
        }
        return calendar;
    }

    @Override
    public Calendar getCalendarObject(ApplicationUser user, int id) throws GetException {
        Calendar calendar = getCalendar(id);
        // Either the use or the admin permission is enough to read a calendar; only write paths
        // demand admin alone.
        if (!permissionService.hasUsePermission(user, calendar)
                && !permissionService.hasAdminPermission(user, calendar)) {
            throw new SecurityException("Permission denied");
        }
        return calendar;
    }

    @Override
    public CalendarConfigDto getCalendar(ApplicationUser user, int id) throws GetException {
        // A missing calendar surfaces as GetException and a calendar without rights as
        // SecurityException, both thrown by getCalendarObject before any DTO is built.
        return buildConfigDto(user, getCalendarObject(user, id));
    }

    @Override
    public List<CalendarDto> getUserCalendars(ApplicationUser user) {
        // Copied into a mutable list because default calendars may be appended below before the
        // DTOs are built.
        List<UserCalendar> userCalendars = Lists.newArrayList(userCalendarService.find(user.getKey()));
        HashSet<String> groups = new HashSet<>(groupManager.getGroupNamesForUser(user));
        Set<Integer> addCalendars;
        // A user with no calendars yet gets every default calendar of their groups; a user who
        // already has some only gets calendars flagged to be always added, so defaults they
        // removed are not pushed back on each load.
        if (userCalendars.size() == 0) {
            addCalendars = new HashSet<>(defaultCalendarDao.findDefaultForGroups(user, groups));
        } else {
            addCalendars = new HashSet<>(defaultCalendarDao.findAlwaysAddForGroups(user, groups));
        }
        if (addCalendars.size() > 0) {
            // The ids are collected in a set so a calendar that is default for several of the
            // user's groups is added only once; the UserCalendar rows returned are appended to the
            // list being rendered.
            userCalendars.addAll(userCalendarService.addDefaultCalendars(user.getKey(), Arrays.asList(ao.get(Calendar.class, addCalendars.toArray(new Integer[0])))));
        }
        // One query for all listed calendar ids yields the set of ids the user is subscribed to,
        // checked per calendar in the loop below.
        Set<Integer> subscribed = calendarSubscriptionDao.findSubscriptions(user, userCalendars.stream().map(it -> it.getCalendar().getID()).collect(Collectors.toSet()));
        List<CalendarDto> result = new ArrayList<>();
        for (UserCalendar userCalendar : userCalendars) {
            Calendar calendar = userCalendar.getCalendar();
            CalendarRole role = permissionService.getRole(user, calendar);
            UserCalendarDto output;
            // A null role means the user has lost access to a calendar still in their list; it is
            // rendered as an invalid entry with role USER and no color conditions rather than
            // being dropped.
            if (role != null) {
                output = buildUserDtoAndValidate(user, calendar, userCalendar.isEnabled(), subscribed.contains(calendar.getID()), userCalendar.isGoogleSyncEnabled(), role);
            } else {
                output = buildUserDto(calendar, userCalendar.isEnabled(), subscribed.contains(calendar.getID()), userCalendar.isGoogleSyncEnabled(), CalendarRole.USER);
                output.setValid(false);
                output.setInvalidMessage(i18nResolver.getText("galravio.calendar.unavailable"));
                output.setColorConditions(ImmutableList.of());
            }
            result.add(output);
        }
        return result;
    }

    @Override
    public List<UserCalendarDto> findCalendars(ApplicationUser user, Collection<Integer> calendarIds) {
        return Arrays
                .stream(ao.get(Calendar.class, calendarIds.toArray(new Integer[0])))
                .filter(Objects::nonNull)
                .filter(cal -> permissionService.hasUsePermission(user, cal) || permissionService.hasAdminPermission(user, cal))
                .map(cal -> buildUserDtoAndValidate(user, cal, true, false, false, CalendarRole.USER))
                .collect(Collectors.toList());
    }

    @Override
    public CalendarDto getViewCalendar(ApplicationUser user, int id) throws GetException {
        Calendar calendar = getCalendarObject(user, id);
        CalendarRole role = permissionService.getRole(user, calendar);
        if (role == null) {
            throw new SecurityException("Permission denied");
        }
        return buildUserDto(calendar, true, false, false, role);
    }

    @Override
    public List<UserCalendarDto> addCalendarsToUser(ApplicationUser user, AddCalendarsForm calendarsForm) throws GetException {
        // Every calendar is loaded and checked before any is added, so one unknown or forbidden id
        // aborts the request with nothing changed; a repeated id is looked up and added once per
        // occurrence.
        Map<Integer, CalendarRole> roles = new HashMap<>();
        List<Calendar> calendars = new ArrayList<>();
        for (Integer calendarId : calendarsForm.getCalendars()) {
            Calendar calendar = getCalendar(calendarId);
            CalendarRole role = permissionService.getRole(user, calendar);
            if (role == null) {
                throw new SecurityException("You cannot add this calendar " + calendarId);
            }
            roles.put(calendarId, role);
            calendars.add(calendar);
        }
        List<UserCalendarDto> result = new ArrayList<>();
        for (Calendar calendar : calendars) {
            // Each calendar is added to the user as enabled; the DTO takes the enabled and Google
            // sync flags from the returned UserCalendar and the role recorded in the first loop.
            UserCalendar userCalendar = userCalendarService.addCalendarToUser(user.getKey(), calendar, true);
            result.add(buildUserDtoAndValidate(user, calendar, userCalendar.isEnabled(), false, userCalendar.isGoogleSyncEnabled(), roles.get(calendar.getID())));
        }
        return result;
    }

    @Override
    public CalendarStats getCalendarStats(ApplicationUser user, int calendarId) throws GetException {
        Calendar calendar = getCalendarObject(user, calendarId);
        return new CalendarStats(
                userCalendarService.getUsersCount(calendar.getID()),
                eventDao.countByCalendar(calendar)
        );
    }

    @Override
    public CalendarConfigDto createCalendar(ApplicationUser user, CalendarForm calendarForm) throws GetException {
        // Validation runs before the row is created, so a rejected form leaves nothing in the
        // database; it also normalizes the form, for example the events flag.
        validateCalendar(user, calendarForm, true);
        // The calendar row must exist before the following calls, because permissions, event types
        // and color conditions are stored against it; setCalendarFields saves the entity.
        Calendar calendar = ao.create(Calendar.class);
        calendar.setAuthorKey(user.getKey());
        setCalendarFields(calendar, calendarForm);
        permissionService.updatePermissions(calendar, calendarForm.getPermissions());
        eventTypeService.saveEventTypes(calendar, calendarForm.getEventTypes());
        calendarColorConditionDao.saveConditions(calendar, calendarForm.getColorConditions());
        // The creator always gets the new calendar in their own list, enabled, before the response
        // is built.
        userCalendarService.addCalendarToUser(user.getKey(), calendar, true);
        return buildConfigDto(user, calendar);
    }

    @Override
    public CalendarConfigDto updateCalendar(ApplicationUser user, int id, CalendarForm calendarForm) throws GetException {
        // Only admins of the calendar may edit it; the admin check runs before the form is
        // validated so a forbidden user never learns about validation errors.
        Calendar calendar = getCalendar(id);
        if (!permissionService.hasAdminPermission(user, calendar)) {
            throw new SecurityException("No permission to edit calendar");
        }
        // An external calendar must stay external, while other types may be switched freely,
        // including to external.
        if (calendar.getType() == CalendarType.EXTERNAL && calendarForm.getType() != CalendarType.EXTERNAL) {
            throw new ValidationException("Type change for external calendar isn't possible");
        }
        // isCreate is false, so the project or filter is not re-checked for existence or browse
        // permission on update; only the id format is checked.
        validateCalendar(user, calendarForm, false);
        setCalendarFields(calendar, calendarForm);
        permissionService.updatePermissions(calendar, calendarForm.getPermissions());
        eventTypeService.saveEventTypes(calendar, calendarForm.getEventTypes());
        calendarColorConditionDao.saveConditions(calendar, calendarForm.getColorConditions());
        // Throws GetException when the editing user has no UserCalendar entry for this calendar,
        // after the calendar changes above have been written.
        UserCalendar userCalendar = userCalendarService.get(calendar.getID(), user.getKey());
        // Clears the editing user's last Google sync time after a configuration change; only this
        // user's UserCalendar entry is touched.
        userCalendar.setLastGoogleSynced(null);
        userCalendar.save();
        // Re-reads the calendar before building the response from it.
        calendar = getCalendar(id);
        return buildConfigDto(user, calendar);
    }

    @Override
    public void deleteCalendar(ApplicationUser user, int calendarId) throws GetException {
        Calendar calendar = getCalendar(calendarId);
        if (!permissionService.hasAdminPermission(user, calendar)) {
            throw new SecurityException("No permission to edit calendar");
        }
        // A calendar configured as default for any group cannot be deleted; the group defaults
        // have to be removed first.
        if (defaultCalendarDao.countByCalendar(calendar) > 0) {
            throw new ValidationException("Specified calendar is set as default for one or more groups.");
        }

        // Every record that refers to the calendar is removed first, so nothing still points at it
        // when ao.delete removes the calendar row itself.
        jsmCalendarDao.deleteByCalendar(calendarId);
        calendarSubscriptionDao.deleteByCalendar(calendar);
        permissionService.removeCalendarPermissions(calendar);
        exportSecretDao.deleteByCalendar(calendar);
        userCalendarService.deleteByCalendar(calendar);
        deletedEventDao.deleteByCalendar(calendar);
        eventIssueDao.deleteByCalendar(calendar);
        eventDao.deleteByCalendar(calendar);
        eventTypeDao.deleteByCalendar(calendar);
        calendarColorConditionDao.deleteByCalendar(calendar);

        ao.delete(calendar);
    }

    @Override
    public void updateCalendarVisibility(int calendarId, ApplicationUser user, boolean visible) {
        try {
            // GetException from a missing UserCalendar is logged and rethrown unchecked, so
            // callers of this method need not declare it.
            userCalendarService.updateCalendarVisibility(calendarId, user.getKey(), visible);
        } catch (GetException e) {
            log.error("Can't get UserCalendar for calendar={} and user={}", calendarId, user.getKey());
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the validated form onto the entity and saves it; callers run validateCalendar first,
     * which guarantees a non-null type and a non-null events flag.
     */
    private void setCalendarFields(Calendar calendar, CalendarForm form) {
        calendar.setName(form.getName());
        // sourceData holds one value chosen by type: the filter id for FILTER, the JQL text for
        // JQL, the project id for PROJECT and the feed URL for EXTERNAL; BASIC keeps the empty
        // string.
        String value = "";
        CalendarType type = form.getType();
        switch (type) {
            case FILTER:
                value = form.getFilter();
                break;
            case JQL:
                value = form.getJql();
                break;
            case PROJECT:
                value = form.getProject();
                break;
            case EXTERNAL:
                value = form.getUrl();
                break;
            default:
        }

        calendar.setType(form.getType());
        calendar.setWithVersion(form.getWithVersion());
        calendar.setSourceData(value);
        calendar.setColor(form.getColor());
        // Blank start or end field ids are stored as null, so an empty end field means no end
        // field at all.
        calendar.setEventStart(StringUtils.trimToNull(form.getEventStart()));
        calendar.setEventEnd(StringUtils.trimToNull(form.getEventEnd()));
        // Lists are stored as comma-joined strings, for example ["summary", "customfield_10010"]
        // becomes "summary,customfield_10010"; buildConfigDto splits them back on commas.
        calendar.setDisplayedFields(StringUtils.join(form.getDisplayedFields(), ","));
        calendar.setEventFields(StringUtils.join(form.getEventFields(), ","));
        calendar.setDisplayUserEventFieldsAsText(form.isDisplayUserEventFieldsAsText());
        calendar.setEventsEnabled(form.getEventsEnabled());
        // The event manager role is written only when events are enabled; otherwise the previously
        // stored role is left as it was.
        if (form.getEventsEnabled()) {
            calendar.setEventManagerRole(form.getEventManagerRole());
        }
        calendar.save();
    }

    /**
     * Builds the list-view DTO from stored data only, without checking fields or feeds, and marks
     * it valid by default; buildUserDtoAndValidate adds the checks.
     */
    private UserCalendarDto buildUserDto(Calendar calendar, boolean enabled, boolean subscribed,
                                         boolean googleSyncEnabled, CalendarRole role) {
        UserCalendarDto calendarDto = new UserCalendarDto();
        calendarDto.setValid(true);
        calendarDto.setColor(calendar.getColor());
        calendarDto.setName(calendar.getName());
        calendarDto.setId(calendar.getID());
        calendarDto.setType(calendar.getType());

        calendarDto.setEnabled(enabled);
        calendarDto.setSubscribed(subscribed);
        // BASIC calendars count as having events enabled whatever the stored flag says.
        calendarDto.setEventsEnabled(calendar.getType() == CalendarType.BASIC || calendar.getEventsEnabled());
        // Event management needs both events enabled and a role that PermissionService accepts for
        // this calendar.
        calendarDto.setCanManageEvents(Boolean.TRUE.equals(calendarDto.getEventsEnabled()) && permissionService.canManageEvents(role, calendar));
        calendarDto.setRole(role);
        // Same rule as deleteCalendar: deletable only when no group uses this calendar as a
        // default.
        calendarDto.setDeletable(defaultCalendarDao.countByCalendar(calendar) == 0);
        calendarDto.setExportable(calendar.getType() != CalendarType.EXTERNAL);
        calendarDto.setGoogleSyncEnabled(googleSyncEnabled);

        // Only id, name and color of each condition are exposed in the list view; buildConfigDto
        // returns the full conditions.
        if (calendar.getColorConditions() != null) {
            calendarDto.setColorConditions(Arrays.stream(calendar.getColorConditions())
                    .map(it -> new CustomColorDto(it.getID(), it.getName(), it.getColor()))
                    .collect(Collectors.toList()));
        } else {
            calendarDto.setColorConditions(ImmutableList.of());
        }
        return calendarDto;
    }

    /**
     * Checks that the stored setup still works and flags the DTO invalid with a message if not.
     * When both start and end fields fail, the end field message is the one kept, since it is set
     * last.
     */
    private UserCalendarDto buildUserDtoAndValidate(ApplicationUser user, Calendar calendar, boolean enabled, boolean subscribed, boolean googleSyncEnabled, CalendarRole role) {
        UserCalendarDto calendarDto = buildUserDto(calendar, enabled, subscribed, googleSyncEnabled, role);
        // Issue-based calendars need their start field, and the end field if one is set, to exist
        // and, for custom fields, to have a searcher.
        if (calendar.getType() == CalendarType.JQL || calendar.getType() == CalendarType.PROJECT || calendar.getType() == CalendarType.FILTER) {
            Field startField = fieldManager.getField(calendar.getEventStart());
            if (startField == null) {
                calendarDto.setValid(false);
                calendarDto.setInvalidMessage("Start field doesn't exist");
            } else if (startField instanceof CustomField && ((CustomField) startField).getCustomFieldSearcher() == null) {
                calendarDto.setValid(false);
                calendarDto.setInvalidMessage("Start field doesn't have searcher");
            }
            // A null end field is allowed and is not checked.
            if (calendar.getEventEnd() != null) {
                Field endField = fieldManager.getField(calendar.getEventEnd());
                if (endField == null) {
                    calendarDto.setValid(false);
                    calendarDto.setInvalidMessage("End field doesn't exist");
                } else if (endField instanceof CustomField && ((CustomField) endField).getCustomFieldSearcher() == null) {
                    calendarDto.setValid(false);
                    calendarDto.setInvalidMessage("End field doesn't have searcher");
                }
            }
        }
        // External feeds are checked live; any exception from the check is logged and turned into
        // an invalid DTO so one broken feed cannot fail a whole listing.
        if (calendar.getType() == CalendarType.EXTERNAL) {
            try {
                ValidationResult validationResult = externalEventService.validate(calendar.getSourceData());
                if (!validationResult.isValid()) {
                    calendarDto.setValid(false);
                    calendarDto.setInvalidMessage(validationResult.getError());
                }
            } catch (Exception e) {
                log.error("unable to validate cal", e);
                calendarDto.setValid(false);
                calendarDto.setInvalidMessage("Unable to validate calendar feed");
            }
        }
        return calendarDto;
    }

    /**
     * Fills the type-specific source part of the config DTO from the stored sourceData and marks
     * the DTO invalid when the project or filter can no longer be reached by this user.
     */
    private void fillSelectedSourceFields(ApplicationUser user, CalendarConfigDto dto,
                                          Calendar calendar) {
        CalendarType type = calendar.getType();
        dto.setType(type);
        if (type == CalendarType.PROJECT) {
            // sourceData is written as a project id for PROJECT calendars by setCalendarFields; a
            // missing project and a project the user cannot browse are reported the same way.
            long projectId = Long.parseLong(calendar.getSourceData());
            Project project = projectManager.getProjectObj(projectId);
            if (project != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user, false)) {
                dto.setProject(JiraProject.fromProject(project));
            } else {
                dto.setValid(false);
                dto.setInvalidMessage(i18nResolver.getText("galravio.calendar.error.unavailableProject"));
            }
        } else if (type == CalendarType.FILTER) {
            long filterId = Long.parseLong(calendar.getSourceData());
            // Loaded through SearchRequestService with the user's context, so a null filter marks
            // the calendar unavailable to this user.
            SearchRequest filter = searchRequestService.getFilter(new JiraServiceContextImpl(user), filterId);
            if (filter == null) {
                dto.setValid(false);
                dto.setInvalidMessage(i18nResolver.getText("galravio.calendar.error.unavailableFilter"));
            } else {
                JiraFilter jiraFilter = new JiraFilter();
                jiraFilter.setId(String.valueOf(filter.getId()));
                jiraFilter.setJql(filter.getQuery().getQueryString());
                jiraFilter.setName(filter.getName());
                dto.setFilter(jiraFilter);
            }
        } else if (type == CalendarType.JQL) {
            dto.setJql(calendar.getSourceData());
        } else if (type == CalendarType.BASIC) {
            // basic calendars have no source
        } else if (type == CalendarType.EXTERNAL) {
            dto.setUrl(calendar.getSourceData());
        } else {
            // Any other type is reported with a null type.
            dto.setType(null);
        }
    }

    /**
     * Checks a create or update form and normalizes it in place: the events flag is forced per
     * type and color conditions are trimmed. The first failure throws ValidationException naming
     * the form field.
     */
    private void validateCalendar(ApplicationUser user, CalendarForm calendarForm, boolean isCreate) {
        if (user == null) {
            throw new ValidationException("User doesn't exist");
        }
        if (StringUtils.isBlank(calendarForm.getName())) {
            throw new ValidationException("name", i18nResolver.getText("galravio.calendar.common.required"));
        }

        // A missing events flag becomes false so later code can unbox it.
        if (calendarForm.getEventsEnabled() == null) {
            calendarForm.setEventsEnabled(false);
        }

        boolean withDates = true;
        CalendarType type = calendarForm.getType();
        if (type == null) {
            throw new ValidationException("type", i18nResolver.getText("galravio.calendar.common.required"));
        }
        // External and BASIC calendars take no start date field; external calendars never allow
        // events, BASIC calendars always do.
        if (type == CalendarType.EXTERNAL) {
            withDates = false;
            calendarForm.setEventsEnabled(false);
            ValidationResult validationResult = externalEventService.validate(calendarForm.getUrl());
            if (!validationResult.isValid()) {
                throw new ValidationException("url", validationResult.getError());
            }
        } else if (type == CalendarType.PROJECT) {
            if (calendarForm.getProject() == null) {
                throw new ValidationException("project", i18nResolver.getText("galravio.calendar.common.required"));
            }
            // Longs.tryParse returns null for non-numeric text, for example "12a", giving a "Not a
            // number" error instead of an exception.
            Long projectId = Longs.tryParse(calendarForm.getProject());
            if (projectId == null) {
                throw new ValidationException("project", "Not a number");
            }
            // Existence and browse permission are checked only when creating; on update only the
            // id format is checked.
            if (isCreate) {
                Project project = projectManager.getProjectObj(projectId);
                if (project == null) {
                    throw new ValidationException("source", "Can't find project with id \"" + projectId + "\"");
                }
                if (!permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user, false)) {
                    throw new ValidationException("source", "No Permission to browse project " + project.getName());
                }
            }
        } else if (type == CalendarType.FILTER) {
            if (calendarForm.getFilter() == null) {
                throw new ValidationException("filter", i18nResolver.getText("galravio.calendar.common.required"));
            }
            Long filterId = Longs.tryParse(calendarForm.getFilter());
            if (filterId == null) {
                throw new ValidationException("filter", "Not a number");
            }
            if (isCreate) {
                // The manager lookup finds the filter regardless of sharing, which separates a
                // missing filter from one the user may not see; the service call then records
                // permission errors in the context instead of throwing.
                if (searchRequestManager.getSearchRequestById(filterId) == null) {
                    throw new ValidationException("source", "Can not find filter with id " + filterId);
                }
                JiraServiceContext serviceContext = new JiraServiceContextImpl(user);
                searchRequestService.getFilter(serviceContext, filterId);
                if (serviceContext.getErrorCollection().hasAnyErrors()) {
                    throw new ValidationException("source", serviceContext.getErrorCollection().getErrorMessages().toString());
                }
            }
        } else if (type == CalendarType.JQL) {
            // JQL is first parsed and then validated as the user, and all error messages are
            // joined with newlines into one message.
            SearchService.ParseResult parseResult = searchService.parseQuery(user, calendarForm.getJql());
            if (!parseResult.isValid()) {
                throw new ValidationException("source", StringUtils.join(parseResult.getErrors().getErrorMessages(), "\n"));
            }
            MessageSet validateMessages = searchService.validateQuery(user, parseResult.getQuery());
            if (validateMessages.hasAnyErrors()) {
                throw new ValidationException("source", StringUtils.join(validateMessages.getErrorMessages(), "\n"));
            }
        } else if (type == CalendarType.BASIC) {
            withDates = false;
            calendarForm.setEventsEnabled(true);
        }

        // Every type other than external and BASIC needs a start field.
        if (withDates && StringUtils.isBlank(calendarForm.getEventStart())) {
            throw new ValidationException("eventStart", i18nResolver.getText("galravio.calendar.common.required"));
        }
        if (StringUtils.isBlank(calendarForm.getColor())) {
            throw new ValidationException("color", i18nResolver.getText("galravio.calendar.common.required"));
        }

        if (!COLOR_PATTERN.matcher(calendarForm.getColor()).matches()) {
            throw new ValidationException("color", "Bad color \"" + calendarForm.getColor() + "\"");
        }

        // Custom field ids must name an existing custom field; any other id must be a Jira field
        // that can appear in issue navigator columns.
        for (String field : calendarForm.getDisplayedFields()) {
            if (field.startsWith("customfield_")) {
                if (customFieldManager.getCustomFieldObject(field) == null) {
                    throw new ValidationException("displayedFields", "Can not find custom field with id \"" + field + "\"");
                }
            } else {
                Field fieldObject = fieldManager.getField(field);
                if (fieldObject == null || !(fieldObject instanceof NavigableField)) {
                    throw new ValidationException("displayedFields", String.format("Can not find field %s among standart fields", field));
                }
            }
        }
        List<String> eventFields = calendarForm.getEventFields();
        // At least one event field is required.
        if (eventFields == null || eventFields.size() == 0) {
            throw new ValidationException("eventFields", i18nResolver.getText("galravio.calendar.common.required"));
        } else {
            for (String field : eventFields) {
                // Anything outside ALLOWED_EVENT_FIELDS must resolve to a custom field that
                // CommonUtils.isSupportedDisplayField accepts.
                if (!ALLOWED_EVENT_FIELDS.contains(field) && !CommonUtils.isSupportedDisplayField(customFieldManager.getCustomFieldObject(field))) {
                    throw new ValidationException("eventFields", "Invalid field: " + field);
                }
            }
        }
        // The events flag is non-null here because of the defaulting above.
        if (calendarForm.getEventsEnabled()) {
            if (calendarForm.getEventManagerRole() == null) {
                throw new ValidationException("eventManagerRole", i18nResolver.getText("galravio.calendar.common.required"));
            }
        }

        if (calendarForm.getColorConditions() != null) {
            // At most 20 color conditions per calendar; each one is then validated and normalized
            // by validateCondition.
            if (calendarForm.getColorConditions().size() > 20) {
                throw new ValidationException("colorConditions", i18nResolver.getText("galravio.calendar.common.valueTooLong"));
            }
            calendarForm.getColorConditions().forEach(this::validateCondition);
        }
    }

    /**
     * Builds the full configuration DTO for the edit form from the calendar entity and related
     * records; it runs after create and update and on getCalendar for a user.
     */
    private CalendarConfigDto buildConfigDto(ApplicationUser user, Calendar calendar) {
        CalendarConfigDto result = new CalendarConfigDto();
        result.setId(calendar.getID());
        result.setName(calendar.getName());
        result.setColor(calendar.getColor());
        result.setEventStart(JiraField.fromField(fieldManager.getField(calendar.getEventStart())));
        result.setEventEnd(JiraField.fromField(fieldManager.getField(calendar.getEventEnd())));
        // A missing withVersion value is reported as true.
        result.setWithVersion(calendar.getWithVersion() != null ? calendar.getWithVersion() : Boolean.TRUE);

        // Each stored displayed field id is resolved back through FieldManager.
        if (StringUtils.isNotEmpty(calendar.getDisplayedFields())) {
            result.setDisplayedFields(
                    Arrays.stream(calendar.getDisplayedFields().split(","))
                            .map(fieldManager::getField)
                            .map(JiraField::fromField)
                            .collect(Collectors.toList()));
        }

        // A blank stored value falls back to status, issue type, key and summary.
        String eventFields = StringUtils.trimToNull(calendar.getEventFields());
        if (eventFields == null) {
            // Default event fields when none are configured
            eventFields = "status,issuetype,issuekey,summary";
        }
        result.setDisplayUserEventFieldsAsText(calendar.getDisplayUserEventFieldsAsText());

        if (StringUtils.isNotEmpty(eventFields)) {
            result.setEventFields(Arrays.stream(eventFields.split(","))
                    .map(fieldId -> {
                        // The four parent and epic pseudo-fields have no Jira field behind them,
                        // so their JiraField entries are built here with translated names; all
                        // other ids go through FieldManager.
                        if ("parentKey".equals(fieldId)) {
                            JiraField field = new JiraField();
                            field.setId("parentKey");
                            field.setKey("parentKey");
                            field.setName(i18nResolver.getText("galravio.calendar.parentKey"));
                            return field;
                        } else if ("parentSummary".equals(fieldId)) {
                            JiraField field = new JiraField();
                            field.setId("parentSummary");
                            field.setKey("parentSummary");
                            field.setName(i18nResolver.getText("galravio.calendar.parentSummary"));
                            return field;
                        } else if ("parentIssueType".equals(fieldId)) {
                            JiraField field = new JiraField();
                            field.setId("parentIssueType");
                            field.setKey("parentIssueType");
                            field.setName(i18nResolver.getText("galravio.calendar.parentIssueType"));
                            return field;
                        } else if ("epicLink".equals(fieldId)) {
                            JiraField field = new JiraField();
                            field.setId("epicLink");
                            field.setKey("epicLink");
                            field.setName(i18nResolver.getText("galravio.calendar.epicLink"));
                            return field;
                        }
                        return JiraField.fromField(fieldManager.getField(fieldId));
                    })
                    .collect(Collectors.toList()));
        }

        fillSelectedSourceFields(user, result, calendar);

        List<PermissionDto> permissions = new ArrayList<>();
        // Only user and group permissions are rendered; entries whose user or group no longer
        // exists are left out of the response, as is any other permission type, since the switch
        // has no default branch.
        for (Permission permission : calendar.getPermissions()) {
            PermissionType permissionType = permission.getPermissionType();

            PermissionDto itemDto = null;
            switch (permissionType) {
                case USER:
                    ApplicationUser subjectUser = userManager.getUserByKey(permission.getEntityKey());
                    if (subjectUser != null) {
                        itemDto = PermissionDto.buildUserDto(permission.getID(), subjectUser, permission.getRole());
                    }
                    break;
                case GROUP:
                    Group group = groupManager.getGroup(permission.getEntityKey());
                    if (group != null) {
                        itemDto = PermissionDto.buildGroupDto(permission.getID(), group.getName(), permission.getRole());
                    }
            }

            if (itemDto != null) {
                permissions.add(itemDto);
            }
        }
        result.setPermissions(permissions);

        // Stored conditions are read through the DAO and each value is resolved into a select
        // option by buildConditionDto.
        result.setColorConditions(calendarColorConditionDao.findAllByCalendar(calendar)
                .stream()
                .map(it -> buildConditionDto(user, it))
                .collect(Collectors.toList()));

        result.setEventsEnabled(calendar.getEventsEnabled());
        // In the config view, the ability to manage events simply mirrors the events flag.
        result.setCanManageEvents(result.getEventsEnabled());
        List<EventTypeDto> eventTypes = eventTypeService.getEventTypes(calendar);
        if (eventTypes != null && eventTypes.size() > 0) {
            result.setEventTypes(eventTypes);
        }
        // With no stored role, the fallback is USER when events are enabled and ADMIN otherwise.
        CalendarRole eventManagerRole = calendar.getEventManagerRole();
        if (eventManagerRole == null) {
            if (calendar.getEventsEnabled()) {
                eventManagerRole = CalendarRole.USER;
            } else {
                eventManagerRole = CalendarRole.ADMIN;
            }
        }
        result.setEventManagerRole(eventManagerRole);
        result.setDeletable(defaultCalendarDao.countByCalendar(calendar) == 0);
        result.setExportable(calendar.getType() != CalendarType.EXTERNAL);
        // The Google sync flag is set only when the user has this calendar in their list; a
        // missing entry leaves it unset rather than failing the request.
        try {
            result.setGoogleSyncEnabled(userCalendarService.get(calendar.getID(), user.getKey()).isGoogleSyncEnabled());
        } catch (GetException ignored) {
        }
        return result;
    }

    /**
     * Normalizes a color condition in place and rejects it on the first missing or oversized
     * value. The value is trimmed to an empty string rather than null, so the length and emptiness
     * checks below work on it directly; for example "  High " becomes "High".
     */
    private void validateCondition(CalendarColorConditionForm form) {
        form.setName(StringUtils.trimToNull(form.getName()));
        form.setField(StringUtils.trimToNull(form.getField()));
        form.setOperator(StringUtils.trimToNull(form.getOperator()));
        form.setValue(StringUtils.trimToEmpty(form.getValue()));
        form.setColor(StringUtils.trimToNull(form.getColor()));

        if (form.getName() == null) {
            throw new ValidationException("colorConditions", i18nResolver.getText("galravio.calendar.common.required"));
        }
        if (form.getName().length() > 200) {
            throw new ValidationException("colorConditions", i18nResolver.getText("galravio.calendar.common.valueTooLong"));
        }
        if (form.getField() == null) {
            throw new ValidationException("colorConditions", i18nResolver.getText("galravio.calendar.common.required"));
        }
        if (form.getOperator() == null) {
            throw new ValidationException("colorConditions", i18nResolver.getText("galravio.calendar.common.required"));
        }
        if (form.getColor() == null) {
            throw new ValidationException("colorConditions", i18nResolver.getText("galravio.calendar.common.required"));
        }
        if (!COLOR_PATTERN.matcher(form.getColor()).matches()) {
            throw new ValidationException("colorConditions", i18nResolver.getText("galravio.calendar.common.incorrectValue"));
        }

        // The 256 limit applies after trimming, so surrounding spaces do not count toward it.
        if (form.getValue().length() > 256) {
            throw new ValidationException("colorConditions", i18nResolver.getText("galravio.calendar.common.valueTooLong"));
        }

        // These fields compare against a concrete user, project, priority, status, label or issue
        // type and so need a value; other fields may keep an empty one.
        switch (form.getField()) {
            case "assignee":
            case "reporter":
            case "project":
            case "priority":
            case "status":
            case "labels":
            case "issuetype":
                if (StringUtils.isEmpty(form.getValue())) {
                    throw new ValidationException("colorConditions", i18nResolver.getText("galravio.calendar.common.required"));
                }
                break;
        }
    }

    /**
     * Copies the stored condition and, for fields whose value is an id or key, resolves it into a
     * select option with label and, where one exists, an icon or avatar. A value that cannot be
     * resolved leaves the select option unset and the raw value is still returned.
     */
    private ColorConditionDto buildConditionDto(ApplicationUser user, CalendarColorCondition colorCondition) {
        ColorConditionDto result = new ColorConditionDto();
        result.setId(colorCondition.getID());
        result.setName(colorCondition.getName());
        result.setField(colorCondition.getField());
        result.setOperator(colorCondition.getOperator());
        result.setValue(colorCondition.getValue());
        result.setColor(colorCondition.getColor());

        // Status is looked up as the requesting user, so the label is the translated status name
        // for that user.
        if (Objects.equals(colorCondition.getField(), "status")) {
            Status status = statusService.getStatusById(user, colorCondition.getValue());
            if (status != null) {
                result.setSelectOptionValue(
                        SelectOptionDto.builder()
                                .value(status.getId())
                                .label(status.getNameTranslation())
                                .build()
                );
            }
        } else if (Objects.equals(colorCondition.getField(), "priority")) {
            Priority priority = priorityManager.getPriority(colorCondition.getValue());
            if (priority != null) {
                result.setSelectOptionValue(
                        SelectOptionDto.builder()
                                .value(priority.getId())
                                .label(priority.getNameTranslation())
                                .avatarUrl(priority.getIconUrl())
                                .build()
                );
            }
        } else if (Objects.equals(colorCondition.getField(), "issuetype")) {
            // The issue type service returns a result that is turned into an Optional, so an
            // unknown or hidden issue type simply adds no option.
            issueTypeService.getIssueType(user, colorCondition.getValue()).toOptional().ifPresent(
                    issueType -> result.setSelectOptionValue(
                            SelectOptionDto.builder()
                                    .value(issueType.getId())
                                    .label(issueType.getNameTranslation())
                                    .avatarUrl(issueType.getIconUrl())
                                    .build()
                    ));
        } else if (Objects.equals(colorCondition.getField(), "assignee") || Objects.equals(colorCondition.getField(), "reporter")) {
            // Assignee and reporter values are user keys; the avatar URL is built as seen by the
            // requesting user.
            ApplicationUser conditionUser = userManager.getUserByKey(colorCondition.getValue());
            if (conditionUser != null) {
                result.setSelectOptionValue(
                        SelectOptionDto.builder()
                                .value(conditionUser.getKey())
                                .label(conditionUser.getDisplayName())
                                .avatarUrl(avatarService.getAvatarURL(user, conditionUser, Avatar.Size.LARGE).toString())
                                .build()
                );
            }
        } else if (Objects.equals(colorCondition.getField(), "project")) {
            // A non-numeric project value parses to null and is passed on as is; the option is set
            // only when the service reports a valid result for this user.
            ProjectService.GetProjectResult projectResult = projectService.getProjectById(user, Longs.tryParse(colorCondition.getValue()));
            if (projectResult.isValid()) {
                Project project = projectResult.get();
                result.setSelectOptionValue(
                        SelectOptionDto.builder()
                                .value(project.getId().toString())
                                .label(project.getName())
                                .avatarUrl(avatarService.getProjectAvatarURL(project, Avatar.Size.LARGE).toString())
                                .build()
                );
            }
        }
        return result;
    }
}
