/*
 * Exports the calendar app's stored data for an app migration to the cloud. When a migration
 * starts, onStartAppMigration opens one labelled upload per entity kind and reads every stored row
 * of each kind into DTOs. It then asks the migration gateway to translate server ids (users,
 * custom fields, projects, issues, statuses, issue types, priorities) into cloud ids, in batches
 * of at most 100. All lookups run before any DTO is changed, because they read the server-side
 * values the DTOs still hold; the set... helpers then swap ids in place and drop records whose
 * required id has no mapping. Each list is finally written as a JSON array to its upload, and any
 * failure is logged and rethrown.
 */
package galravio.calendar.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;

import galravio.calendar.dto.migration.MigrationCalendarReminderSubscriptionDto;
import galravio.calendar.dto.migration.MigrationDefaultCalendarDto;
import galravio.calendar.dto.migration.MigrationEntityType;
import galravio.calendar.dto.migration.MigrationJsmCalendarDto;
import galravio.calendar.dto.migration.MigrationReminderConfigurationDto;
import galravio.calendar.dto.migration.MigrationUserCalendarDto;
import galravio.calendar.dto.migration.calendar.MigrationCalendarDto;
import galravio.calendar.dto.migration.calendar.MigrationCalendarPermission;
import galravio.calendar.dto.migration.calendar.MigrationColorCondition;
import galravio.calendar.dto.migration.event.MigrationDeletedEventDto;
import galravio.calendar.dto.migration.event.MigrationEventDto;
import galravio.calendar.dto.migration.event.MigrationEventJiraIssueItemForm;
import galravio.calendar.dto.migration.quickFilter.MigrationQuickFilter;
import galravio.calendar.dto.migration.quickFilter.MigrationQuickFilterFavorite;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.CalendarReminderSubscription;
import galravio.calendar.model.ColorCondition;
import galravio.calendar.model.DefaultCalendar;
import galravio.calendar.model.DeletedEvent;
import galravio.calendar.model.Event;
import galravio.calendar.model.EventType;
import galravio.calendar.model.JsmCalendar;
import galravio.calendar.model.PermissionType;
import galravio.calendar.model.QuickFilter;
import galravio.calendar.model.QuickFilterFavorite;
import galravio.calendar.model.ReminderConfiguration;
import galravio.calendar.model.UserCalendar;
import galravio.calendar.rest.v2.CalendarType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as a DiscoverableListener service, so the
 * migration framework can find it and call onStartAppMigration when an app migration begins.
 */
@Component
@ExportAsService(DiscoverableListener.class)
public class MigrationListener implements DiscoverableListener {

    public static final String GROUP_MAPPING_PREFIX = "identity:group:name/";
    /**
     * Prefix put before every server user key for identity lookups, e.g. key admin is sent as
     * jira.userkey/admin; the returned map is then read with the same prefixed key, so both sides
     * must use this exact string.
     */
    public static final String USER_MAPPING_PREFIX = "jira.userkey/";
    /**
     * Stripped before a custom field id is looked up and put back on the mapped result, so only
     * the part after the prefix is sent to the gateway.
     */
    public static final String CUSTOMFIELD_ = "customfield_";

    /**
     * Number placed before the semicolon in every upload label, so all uploads of one export carry
     * the same version.
     */
    public static final int currentVersion = 1;

    private final Logger logger = LoggerFactory.getLogger(MigrationListener.class);

    private final ActiveObjects activeObjects;
    private final SearchRequestManager searchRequestManager;
    private final SearchService searchService;

    @Autowired
    public MigrationListener(@ComponentImport ActiveObjects activeObjects, @ComponentImport SearchRequestManager searchRequestManager, @ComponentImport SearchService searchService) {
        this.activeObjects = activeObjects;
        this.searchRequestManager = searchRequestManager;
        this.searchService = searchService;
    }

    /**
     * Builds a new mutable HashSet of the four requested scopes on each call.
     */
    @Override
    public Set<AccessScope> getDataAccessScopes() {
        return Stream.of(AccessScope.APP_DATA_OTHER, AccessScope.PRODUCT_DATA_OTHER, AccessScope.MIGRATION_TRACING_IDENTITY, AccessScope.MIGRATION_TRACING_PRODUCT)
                .collect(Collectors.toCollection(HashSet::new));
    }

    @Override
    public String getCloudAppKey() {
        // Identical to the server key below.
        return "galravio.calendar";
    }

    @Override
    public String getServerAppKey() {
        return "galravio.calendar";
    }

    @Override
    public void onStartAppMigration(AppCloudMigrationGateway migrationGateway, String transferId, MigrationDetailsV1 migrationDetails) {
        logger.debug("app migration triggered");
        try (
            // Each entity kind gets its own upload, labelled "1;" followed by the entity type's
            // string form. All uploads are opened before any data is read, and all are closed
            // when the export ends, even by an exception.
            OutputStream calendarsStream = migrationGateway.createAppData(transferId, currentVersion + ";" + MigrationEntityType.CALENDAR);
            OutputStream eventsStream = migrationGateway.createAppData(transferId, currentVersion + ";" + MigrationEntityType.EVENT);
            OutputStream deletedEventsStream = migrationGateway.createAppData(transferId, currentVersion + ";" + MigrationEntityType.DELETED_EVENT);
            OutputStream userCalendarsStream = migrationGateway.createAppData(transferId, currentVersion + ";" + MigrationEntityType.USER_CALENDAR);
            OutputStream reminderConfigurationsStream = migrationGateway.createAppData(transferId, currentVersion + ";" + MigrationEntityType.REMINDER_CONFIGURATION);
            OutputStream quickFilterStream = migrationGateway.createAppData(transferId, currentVersion + ";" + MigrationEntityType.QUICK_FILTER);
            OutputStream quickFilterFavoriteStream = migrationGateway.createAppData(transferId, currentVersion + ";" + MigrationEntityType.QUICK_FILTER_FAVORITE);
            OutputStream jsmCalendarsStream = migrationGateway.createAppData(transferId, currentVersion + ";" + MigrationEntityType.JSM_CALENDAR);
            OutputStream defaultCalendarsStream = migrationGateway.createAppData(transferId, currentVersion + ";" + MigrationEntityType.DEFAULT_CALENDAR);
            OutputStream colorConditionsStream = migrationGateway.createAppData(transferId, currentVersion + ";" + MigrationEntityType.COLOR_CONDITION);
            OutputStream reminderSubscriptionsStream = migrationGateway.createAppData(transferId, currentVersion + ";" + MigrationEntityType.CALENDAR_REMINDER_SUBSCRIPTION)) {

            // A Jackson 1.x (org.codehaus) mapper; one instance serialises every list at the end
            // of the export.
            ObjectMapper objectMapper = new ObjectMapper();

            List<MigrationCalendarDto> calendarDtos = new ArrayList<>();
            // Event types are fetched once and grouped by owning calendar id, so the calendar loop
            // finds a calendar's types by map lookup instead of one query per calendar. A calendar
            // with no event types gets null from get, not an empty list.
            Map<Integer, List<EventType>> eventTypes = Arrays.stream(activeObjects.find(EventType.class))
                    .collect(Collectors.groupingBy(eventType -> eventType.getCalendar().getID()));
            // Every stored calendar becomes a DTO; jql stays null unless the calendar is a filter
            // calendar whose saved filter is found.
            for (Calendar calendar : activeObjects.find(Calendar.class)) {
                String jql = null;
                if(calendar.getType() == CalendarType.FILTER){
                    // Filter calendars keep the saved filter id as source data. A non-numeric
                    // value throws, which fails the whole export in the catch below.
                    SearchRequest searchRequest = searchRequestManager.getSearchRequestById(Long.parseLong(calendar.getSourceData()));
                    // A filter that no longer exists is tolerated: the calendar is still exported,
                    // just with a null jql.
                    if(searchRequest != null){
                        jql = searchService.getJqlString(searchRequest.getQuery());
                    }
                }

                calendarDtos.add(MigrationCalendarDto.create(calendar, eventTypes.get(calendar.getID()), jql));
            }

            // Each remaining kind is read in full and converted one row to one DTO; only calendars
            // need extra lookups while being read.
            List<MigrationEventDto> events = new ArrayList<>();
            for (Event event : activeObjects.find(Event.class)) {
                events.add(MigrationEventDto.create(event));
            }

            List<MigrationUserCalendarDto> userCalendars = new ArrayList<>();
            for (UserCalendar userCalendar : activeObjects.find(UserCalendar.class)) {
                userCalendars.add(MigrationUserCalendarDto.create(userCalendar));
            }

            List<MigrationReminderConfigurationDto> reminderConfigs = new ArrayList<>();
            for (ReminderConfiguration reminderConfiguration : activeObjects.find(ReminderConfiguration.class)) {
                reminderConfigs.add(MigrationReminderConfigurationDto.create(reminderConfiguration));
            }

            List<MigrationQuickFilter> quickFilters = new ArrayList<>();
            for (QuickFilter quickFilter : activeObjects.find(QuickFilter.class)) {
                quickFilters.add(MigrationQuickFilter.create(quickFilter));
            }

            List<MigrationQuickFilterFavorite> quickFilterFavorites = new ArrayList<>();
            for (QuickFilterFavorite quickFilterFavorite : activeObjects.find(QuickFilterFavorite.class)) {
                quickFilterFavorites.add(MigrationQuickFilterFavorite.create(quickFilterFavorite));
            }

            // JSM calendars, default calendars and deleted events get no id mapping later and are
            // written exactly as created here.
            List<MigrationJsmCalendarDto> jsmCalendarDtos = new ArrayList<>();
            for (JsmCalendar jsmCalendar : activeObjects.find(JsmCalendar.class)) {
                jsmCalendarDtos.add(MigrationJsmCalendarDto.create(jsmCalendar));
            }

            List<MigrationDefaultCalendarDto> defaultCalendarDtos = new ArrayList<>();
            for (DefaultCalendar defaultCalendar : activeObjects.find(DefaultCalendar.class)) {
                defaultCalendarDtos.add(MigrationDefaultCalendarDto.create(defaultCalendar));
            }

            List<MigrationDeletedEventDto> deletedEvents = new ArrayList<>();
            for (DeletedEvent deletedEvent : activeObjects.find(DeletedEvent.class)){
                deletedEvents.add(MigrationDeletedEventDto.create(deletedEvent));
            }

            List<MigrationColorCondition> colorConditions = new ArrayList<>();
            for (ColorCondition colorCondition : activeObjects.find(ColorCondition.class)){
                colorConditions.add(MigrationColorCondition.create(colorCondition));
            }

            List<MigrationCalendarReminderSubscriptionDto> reminderSubscriptions = new ArrayList<>();
            for (CalendarReminderSubscription reminderSubscription : activeObjects.find(CalendarReminderSubscription.class)){
                reminderSubscriptions.add(MigrationCalendarReminderSubscriptionDto.create(reminderSubscription));
            }

            // fill destination ids
            Map<String, String> userIdentityMappings = getUserMappings(calendarDtos, events, userCalendars,
                    reminderConfigs, quickFilters, quickFilterFavorites, colorConditions, reminderSubscriptions, transferId, migrationGateway);

            // These lookups must all finish before the set... calls below, since each one reads
            // server-side ids out of the DTOs and those calls overwrite them with cloud ids.
            Map<String, String> customFieldMappings = getCustomFieldMappings(calendarDtos, transferId, migrationGateway);

            Map<String, String> projectMappings = getProjectMappings(calendarDtos, transferId, migrationGateway);

            // Issue ids are taken only from the events' issue links.
            Map<String, String> issueMappings = getIssueMappings(events, transferId, migrationGateway);

            // These three maps are filled in place by getColorConditionsMappings, which returns
            // nothing.
            Map<String, String> statusMappings = new HashMap<>();
            Map<String, String> issueTypeMappings = new HashMap<>();
            Map<String, String> priorityMappings = new HashMap<>();

            // Gathers status, issue type and priority ids from calendar-level and standalone color
            // conditions together, so one set of maps serves both lists that are rewritten below.
            getColorConditionsMappings(calendarDtos, colorConditions, statusMappings, issueTypeMappings, priorityMappings, transferId, migrationGateway);

            // filter out objects with no mappings
            for (MigrationCalendarDto calendar : calendarDtos) {
                // A calendar itself is never dropped: unmapped permissions, fields and color
                // conditions are removed from it, and an unmapped project is set to null.
                setMappedPermissions(calendar, userIdentityMappings);
                setMappedFields(calendar, customFieldMappings);
                setMappedProject(calendar, projectMappings);
                // Calendar-level conditions are filtered only on their value, so one whose user id
                // has no mapping stays with a null user id.
                setMappedColorConditions(calendar.getColorConditions(), userIdentityMappings, projectMappings, statusMappings, issueTypeMappings, priorityMappings);
            }

            for (MigrationEventDto event : events) {
                // An event keeps only its mapped accounts and issue links; the event itself is
                // exported even if both lists end up empty.
                setMappedAccountIds(event, userIdentityMappings);
                setMappedIssueIds(event, issueMappings);
            }

            // Per-user records from here on are dropped entirely when their user has no cloud
            // account id.
            setUserCalendarsMappedAccountIds(userCalendars, userIdentityMappings);

            setReminderConfigsMappedAccountIds(reminderConfigs, userIdentityMappings);

            setQuickFiltersMappedAccountIds(quickFilters, userIdentityMappings);

            setQuickFilterFavoritesMappedAccountIds(quickFilterFavorites, userIdentityMappings);

            setMappedColorConditions(colorConditions, userIdentityMappings, projectMappings, statusMappings, issueTypeMappings, priorityMappings);
            // Standalone conditions also need an owner: any condition left with a null user id is
            // removed, whether its id had no mapping or was null from the start, since null is
            // never mapped.
            colorConditions.removeIf(c -> c.getUserId() == null);

            setReminderSubscriptionsMappedAccountIds(reminderSubscriptions, userIdentityMappings);

            // Each list is serialised as one JSON array into its own upload, one upload per entity
            // kind.
            objectMapper.writeValue(calendarsStream, calendarDtos);
            calendarsStream.close();
            // root events (without parent) are written before child events
            events.sort(Comparator.comparing(e -> e.getParentServerId() != null));
            // The sort key is false for roots and true for children, and false orders first;
            // List.sort is stable, so order inside each group is kept, e.g. [child A, root B,
            // child C] becomes [B, A, C].
            objectMapper.writeValue(eventsStream, events);
            eventsStream.close();
            objectMapper.writeValue(deletedEventsStream, deletedEvents);
            deletedEventsStream.close();
            objectMapper.writeValue(userCalendarsStream, userCalendars);
            userCalendarsStream.close();
            objectMapper.writeValue(reminderConfigurationsStream, reminderConfigs);
            reminderConfigurationsStream.close();
            objectMapper.writeValue(quickFilterStream, quickFilters);
            quickFilterStream.close();
            objectMapper.writeValue(quickFilterFavoriteStream, quickFilterFavorites);
            quickFilterFavoriteStream.close();
            objectMapper.writeValue(jsmCalendarsStream, jsmCalendarDtos);
            jsmCalendarsStream.close();
            objectMapper.writeValue(defaultCalendarsStream, defaultCalendarDtos);
            defaultCalendarsStream.close();
            objectMapper.writeValue(colorConditionsStream, colorConditions);
            colorConditionsStream.close();
            objectMapper.writeValue(reminderSubscriptionsStream, reminderSubscriptions);
            reminderSubscriptionsStream.close();
        } catch (Exception e){
            logger.error("Error during migration", e);
            // Thrown on, so the migration is reported as failed rather than complete.
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds the account list with cloud ids, dropping each account without a mapping and
     * keeping the order of the rest; e.g. [u1, u2] with only u2 mapped to c2 gives [c2]. A
     * repeated account stays repeated.
     */
    private void setMappedAccountIds(MigrationEventDto event, Map<String, String> userIdentityMappings) {
        List<String> newAccountIds = new ArrayList<>();
        for (String acc : event.getAccountIds()) {
            if (userIdentityMappings.containsKey(USER_MAPPING_PREFIX + acc)) {
                newAccountIds.add(userIdentityMappings.get(USER_MAPPING_PREFIX + acc));
            }
        }
        event.setAccountIds(newAccountIds);
    }

    /**
     * Replaces each owner key with its cloud account id, or null when unmapped, then removes every
     * record left with a null key, so the list shrinks in place.
     */
    private void setUserCalendarsMappedAccountIds(List<MigrationUserCalendarDto> userCalendars, Map<String, String> userIdentityMappings) {
        for (MigrationUserCalendarDto userCalendar : userCalendars) {
            userCalendar.setUserKey(userIdentityMappings.getOrDefault(MigrationListener.USER_MAPPING_PREFIX + userCalendar.getUserKey(), null));
        }
        userCalendars.removeIf(uc -> uc.getUserKey() == null);
    }

    /**
     * Same replace-then-remove rule for reminder configurations, keyed by the owner's user key.
     */
    private void setReminderConfigsMappedAccountIds(List<MigrationReminderConfigurationDto> reminderConfigs, Map<String, String> userIdentityMappings) {
        for (MigrationReminderConfigurationDto reminderConfig : reminderConfigs) {
            reminderConfig.setUserKey(userIdentityMappings.getOrDefault(USER_MAPPING_PREFIX + reminderConfig.getUserKey(), null));
        }
        reminderConfigs.removeIf(rc -> rc.getUserKey() == null);
    }

    /**
     * Same rule for quick filters: a filter whose owner has no cloud account id is removed.
     */
    private void setQuickFiltersMappedAccountIds(List<MigrationQuickFilter> quickFilters, Map<String, String> userIdentityMappings) {
        for (MigrationQuickFilter quickFilter : quickFilters) {
            quickFilter.setUserKey(userIdentityMappings.getOrDefault(USER_MAPPING_PREFIX + quickFilter.getUserKey(), null));
        }
        quickFilters.removeIf(qf -> qf.getUserKey() == null);
    }

    /**
     * Same rule for quick filter favourites, each keyed by the user who marked it.
     */
    private void setQuickFilterFavoritesMappedAccountIds(List<MigrationQuickFilterFavorite> quickFilterFavorites, Map<String, String> userIdentityMappings) {
        for (MigrationQuickFilterFavorite quickFilterFavorite : quickFilterFavorites) {
            quickFilterFavorite.setUserKey(userIdentityMappings.getOrDefault(USER_MAPPING_PREFIX + quickFilterFavorite.getUserKey(), null));
        }
        quickFilterFavorites.removeIf(qff -> qff.getUserKey() == null);
    }

    /**
     * Same rule for reminder subscriptions, each keyed by its subscribing user.
     */
    private void setReminderSubscriptionsMappedAccountIds(List<MigrationCalendarReminderSubscriptionDto> reminderSubscriptions, Map<String, String> userIdentityMappings) {
        for (MigrationCalendarReminderSubscriptionDto reminderSubscriptionDto : reminderSubscriptions) {
            reminderSubscriptionDto.setUserKey(userIdentityMappings.getOrDefault(USER_MAPPING_PREFIX + reminderSubscriptionDto.getUserKey(), null));
        }
        reminderSubscriptions.removeIf(rs -> rs.getUserKey() == null);
    }

    /**
     * Mapped issue ids are replaced by their cloud ids. Ids absent from the map become null, and
     * entries with a null id are removed.
     */
    private void setMappedIssueIds(MigrationEventDto event, Map<String, String> issueIdMappings) {
        for (MigrationEventJiraIssueItemForm issue : event.getEventIssues()) {
            if (issueIdMappings.containsKey(issue.getIssueId())) {
                issue.setIssueId(issueIdMappings.get(issue.getIssueId()));
            } else {
                issue.setIssueId(null);
            }
        }

        event.getEventIssues().removeIf(i -> i.getIssueId() == null);
    }

    private void setMappedPermissions(MigrationCalendarDto calendar, Map<String, String> userIdentityMappings) {
        // Only USER permissions are translated; other types keep their server key unchanged and
        // are removed only if that key is null.
        for (MigrationCalendarPermission permission : calendar.getPermissions()) {
            if (permission.getType() == PermissionType.USER) {
                // an unmapped user leaves a null key and the permission is removed below
                permission.setEntityKey(userIdentityMappings.get(USER_MAPPING_PREFIX + permission.getEntityKey()));
            }
        }
        calendar.getPermissions().removeIf(p -> p.getEntityKey() == null);
    }

    /**
     * Rewrites each condition's user id when it has one and, for assignee, reporter, project,
     * status, issuetype and priority fields, its value to a cloud id; any other field keeps its
     * value. Afterwards every condition whose value is null is removed, including one whose value
     * was null before mapping.
     */
    private void setMappedColorConditions(List<MigrationColorCondition> colorConditions,
                                          Map<String, String> userMappings,
                                          Map<String, String> projectMappings,
                                          Map<String, String> statusMappings,
                                          Map<String, String> issueTypeMappings,
                                          Map<String, String> priorityMappings) {
        for (MigrationColorCondition colorCondition : colorConditions){
            if (colorCondition.getUserId() != null) {
                colorCondition.setUserId(userMappings.get(USER_MAPPING_PREFIX + colorCondition.getUserId()));
            }
            if (colorCondition.getField().equals("assignee") || colorCondition.getField().equals("reporter")){
                // User fields are looked up with the user prefix, like every other user lookup;
                // project, status, issue type and priority values are looked up bare, matching how
                // their ids were requested.
                colorCondition.setValue(userMappings.get(USER_MAPPING_PREFIX + colorCondition.getValue()));
            } else if(colorCondition.getField().equals("project")){
                colorCondition.setValue(projectMappings.get(colorCondition.getValue()));
            } else if(colorCondition.getField().equals("status")){
                colorCondition.setValue(statusMappings.get(colorCondition.getValue()));
            } else if(colorCondition.getField().equals("issuetype")){
                colorCondition.setValue(issueTypeMappings.get(colorCondition.getValue()));
            } else if(colorCondition.getField().equals("priority")){
                colorCondition.setValue(priorityMappings.get(colorCondition.getValue()));
            }
        }
        colorConditions.removeIf(c -> c.getValue() == null);
    }

    private void setMappedProject(MigrationCalendarDto calendar, Map<String, String> projectMappings) {
        // A project that is null or has no mapping becomes null; the calendar is kept either way.
        calendar.setProject(projectMappings.get(calendar.getProject()));
    }

    /**
     * Custom field ids are swapped for cloud ids and keep their prefix, e.g. "customfield_10010"
     * mapped to "20020" gives "customfield_20020"; a start or end field without a mapping becomes
     * null. Non-custom fields are kept as they are.
     */
    private void setMappedFields(MigrationCalendarDto calendar, Map<String, String> customFieldMappings) {
        if (calendar.getEventStart() != null && calendar.getEventStart().startsWith(CUSTOMFIELD_)) {
            String mappedField = customFieldMappings.get(calendar.getEventStart().substring(CUSTOMFIELD_.length()));
            calendar.setEventStart(mappedField != null ? CUSTOMFIELD_ + mappedField : null);
        }

        if (calendar.getEventEnd() != null && calendar.getEventEnd().startsWith(CUSTOMFIELD_)) {
            String mappedField = customFieldMappings.get(calendar.getEventEnd().substring(CUSTOMFIELD_.length()));
            calendar.setEventEnd(mappedField != null ? CUSTOMFIELD_ + mappedField : null);
        }

        // Displayed fields without a mapping are dropped rather than set to null, and order is
        // kept; e.g. [summary, customfield_10010, customfield_10011] with only 10010 mapped to
        // 20020 gives [summary, customfield_20020].
        List<String> newDisplayedFields = new ArrayList<>();
        for (String displayedField : calendar.getDisplayedFields()){
            if (displayedField.startsWith(CUSTOMFIELD_)) {
                String mappedField = customFieldMappings.get(displayedField.substring(CUSTOMFIELD_.length()));
                if(mappedField != null) {
                    newDisplayedFields.add(CUSTOMFIELD_ + mappedField);
                }
            } else {
                newDisplayedFields.add(displayedField);
            }
        }
        calendar.setDisplayedFields(newDisplayedFields);

        // Event fields follow the same rule as displayed fields.
        List<String> newEventFields = new ArrayList<>();
        for (String eventField : calendar.getEventFields()){
            if (eventField.startsWith(CUSTOMFIELD_)) {
                String mappedField = customFieldMappings.get(eventField.substring(CUSTOMFIELD_.length()));
                if(mappedField != null) {
                    newEventFields.add(CUSTOMFIELD_ + mappedField);
                }
            } else {
                newEventFields.add(eventField);
            }
        }
        calendar.setEventFields(newEventFields);
    }

    private Map<String, String> getIssueMappings(List<MigrationEventDto> events, String transferId, AppCloudMigrationGateway migrationGateway) {
        // Each distinct issue id from every event's issue links is collected once, so an issue
        // linked from several events is requested only one time.
        List<String> issueIds = events.stream()
                .flatMap(e -> e.getEventIssues().stream())
                .map(MigrationEventJiraIssueItemForm::getIssueId)
                .distinct()
                .collect(Collectors.toList());

        Map<String, String> issueIdMappings = new HashMap<>();
        // Guava partition splits the ids into batches of at most 100, e.g. 250 ids make calls of
        // 100, 100 and 50; the batch results are merged into one map, and an empty list makes no
        // call.
        for (List<String> ids : Lists.partition(issueIds, 100)) {
            issueIdMappings.putAll(migrationGateway.getMappingById(transferId, "jira:issue", new HashSet<>(ids)));
        }
        return issueIdMappings;
    }

    private Map<String, String> getUserMappings(List<MigrationCalendarDto> calendars, List<MigrationEventDto> events,
                                                List<MigrationUserCalendarDto> userCalendars,
                                                List<MigrationReminderConfigurationDto> reminderConfigs,
                                                List<MigrationQuickFilter> quickFilters,
                                                List<MigrationQuickFilterFavorite> quickFilterFavorites,
                                                List<MigrationColorCondition> colorConditions,
                                                List<MigrationCalendarReminderSubscriptionDto> reminderSubscriptions,
                                                String transferId, AppCloudMigrationGateway migrationGateway) {
        // Starts the set with prefixed keys of USER permissions only; other permission types are
        // not user ids.
        Set<String> userIds = calendars.stream()
                .flatMap(c -> c.getPermissions().stream())
                .filter(p -> p.getType() == PermissionType.USER)
                .map(MigrationCalendarPermission::getEntityKey)
                .map(key -> MigrationListener.USER_MAPPING_PREFIX + key)
                .collect(Collectors.toSet());

        // Adds assignee and reporter values of the calendar-level color conditions, then event
        // accounts and the owner key of each per-user record; being a set, it sends each key once
        // however many records share it.
        userIds.addAll(calendars.stream().flatMap(c -> c.getColorConditions().stream()).filter(cond -> cond.getField().equals("assignee") || cond.getField().equals("reporter"))
                .map(cond -> USER_MAPPING_PREFIX + cond.getValue()).collect(Collectors.toList()));

        userIds.addAll(events.stream()
                .flatMap(e -> e.getAccountIds().stream()).map(accId -> USER_MAPPING_PREFIX + accId).collect(Collectors.toList()));

        userIds.addAll(userCalendars.stream()
                .map(uc -> USER_MAPPING_PREFIX + uc.getUserKey()).collect(Collectors.toList()));

        userIds.addAll(reminderConfigs.stream()
                .map(rc -> USER_MAPPING_PREFIX + rc.getUserKey()).collect(Collectors.toList()));

        userIds.addAll(quickFilters.stream()
                .map(quickFilter -> MigrationListener.USER_MAPPING_PREFIX + quickFilter.getUserKey()).collect(Collectors.toList()));

        userIds.addAll(quickFilterFavorites.stream()
                .map(quickFilterFavorite -> MigrationListener.USER_MAPPING_PREFIX + quickFilterFavorite.getUserKey()).collect(Collectors.toList()));

        userIds.addAll(colorConditions.stream()
                .map(colorCondition -> USER_MAPPING_PREFIX + colorCondition.getUserId()).collect(Collectors.toList()));

        userIds.addAll(reminderSubscriptions.stream()
                .map(reminderSubscriptionDto -> USER_MAPPING_PREFIX + reminderSubscriptionDto.getUserKey()).collect(Collectors.toList()));

        Map<String, String> userIdentityMappings = new HashMap<>();
        // Keys are looked up under identity:user in batches of at most 100, and callers read the
        // merged map by the same prefixed key.
        for (List<String> ids : Lists.partition(new ArrayList<>(userIds), 100)) {
            userIdentityMappings.putAll(migrationGateway.getMappingById(transferId, "identity:user", new HashSet<>(ids)));
        }
        return userIdentityMappings;
    }

    private Map<String, String> getGroupMappings(List<MigrationCalendarDto> calendars, List<MigrationDefaultCalendarDto> defaultCalendars, String transferId, AppCloudMigrationGateway migrationGateway) {
        Set<String> groupIds = calendars.stream()
                .flatMap(c -> c.getPermissions().stream())
                .map(MigrationCalendarPermission::getEntityKey)
                .map(key -> GROUP_MAPPING_PREFIX + key)
                .collect(Collectors.toSet());

        groupIds.addAll(defaultCalendars.stream()
                .map(dc -> GROUP_MAPPING_PREFIX + dc.getGroupName())
                .collect(Collectors.toList()));

        Map<String, String> groupIdentityMappings = new HashMap<>();
        for (List<String> ids : Lists.partition(new ArrayList<>(groupIds), 100)) {
            groupIdentityMappings.putAll(migrationGateway.getMappingById(transferId, "identity:group", new HashSet<>(ids)));
        }

        return groupIdentityMappings;
    }

    private Map<String, String> getCustomFieldMappings(List<MigrationCalendarDto> calendars, String transferId, AppCloudMigrationGateway migrationGateway) {
        // Custom field ids come from displayed fields, event fields and the start and end fields;
        // nulls and non-custom fields are skipped, and the prefix is stripped so e.g.
        // customfield_10010 is requested as 10010. Results are keyed the same bare way, which is
        // how setMappedFields reads them.
        List<String> customFieldIds = calendars.stream()
                .flatMap(c -> Stream.concat(Stream.concat(c.getDisplayedFields().stream(),
                        c.getEventFields().stream()), Stream.concat(Stream.of(c.getEventStart()), Stream.of(c.getEventEnd()))))
                .filter(field -> field != null && field.startsWith(CUSTOMFIELD_))
                .map(field -> field.substring(CUSTOMFIELD_.length()))
                .distinct()
                .collect(Collectors.toList());

        Map<String, String> customFieldMappings = new HashMap<>();
        for (List<String> ids : Lists.partition(customFieldIds, 100)) {
            customFieldMappings.putAll(migrationGateway.getMappingById(transferId, "jira/classic:customField",
                    new HashSet<>(ids)));
        }
        return customFieldMappings;
    }

    private Map<String, String> getProjectMappings(List<MigrationCalendarDto> calendars, String transferId, AppCloudMigrationGateway migrationGateway) {
        // Project ids come from each calendar's own project, with nulls skipped, and from
        // project-type conditions attached to calendars.
        Set<String> projectIds = calendars.stream()
                .map(MigrationCalendarDto::getProject)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        projectIds.addAll(calendars.stream().flatMap(c -> c.getColorConditions().stream()).filter(cond -> cond.getField().equals("project")).map(MigrationColorCondition::getValue)
                .collect(Collectors.toSet()));

        Map<String, String> projectMappings = new HashMap<>();
        for (List<String> ids : Lists.partition(new ArrayList<>(projectIds), 100)) {
            projectMappings.putAll(migrationGateway.getMappingById(transferId, "jira/classic:project", new HashSet<>(ids)));
        }
        return projectMappings;
    }

    private void getColorConditionsMappings(List<MigrationCalendarDto> calendars, List<MigrationColorCondition> colorConditions,
                                            Map<String, String> statusMap, Map<String, String> issueTypeMap, Map<String, String> priorityMap, String transferId, AppCloudMigrationGateway migrationGateway) {
        // Calendar-level conditions are first deduplicated with distinct, which depends on the
        // condition's equals, then the standalone list is appended; the id sets below remove
        // repeated ids anyway.
        List<MigrationColorCondition> allColorConditions = calendars.stream().flatMap(c -> c.getColorConditions().stream()).distinct().collect(Collectors.toList());
        allColorConditions.addAll(colorConditions);

        Set<String> statusIds = new HashSet<>();
        Set<String> issueTypeIds = new HashSet<>();
        Set<String> priorityIds = new HashSet<>();
        // A condition adds its value to at most one set, chosen by its field; conditions on any
        // other field add nothing.
        for(MigrationColorCondition colorCondition : allColorConditions){
            if(colorCondition.getField().equals("status")){
                statusIds.add(colorCondition.getValue());
            }

            if(colorCondition.getField().equals("issuetype")){
                issueTypeIds.add(colorCondition.getValue());
            }

            if(colorCondition.getField().equals("priority")){
                priorityIds.add(colorCondition.getValue());
            }
        }

        // Each kind is looked up under its own entity type in batches of at most 100 and merged
        // into the caller's map; an empty set makes no gateway call.
        for (List<String> ids : Lists.partition(new ArrayList<>(statusIds), 100)) {
            statusMap.putAll(migrationGateway.getMappingById(transferId, "jira/classic:issueStatus", new HashSet<>(ids)));
        }

        for (List<String> ids : Lists.partition(new ArrayList<>(issueTypeIds), 100)) {
            issueTypeMap.putAll(migrationGateway.getMappingById(transferId, "jira/classic:issueType", new HashSet<>(ids)));
        }

        for (List<String> ids : Lists.partition(new ArrayList<>(priorityIds), 100)) {
            priorityMap.putAll(migrationGateway.getMappingById(transferId, "jira:priority", new HashSet<>(ids)));
        }

    }
}
