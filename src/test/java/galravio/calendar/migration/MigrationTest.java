/*
 * Checks end to end that a cloud migration started on the test host turns the plug-in's data into
 * one JSON upload per entity kind. In those uploads, server user keys, projects, fields and issue
 * references are replaced by their mapped cloud values. Each test first creates data as different
 * users, through the services or the REST endpoints. migrate() then runs a migration under a fresh
 * transfer id and reads the written files back, and find() picks records out of them. Per-user
 * records of a user without a cloud account must be left out, and unmapped references dropped or
 * nulled. A failing mapping lookup must fail the whole migration.
 */
package galravio.calendar.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;

import galravio.calendar.dto.event.EditMode;
import galravio.calendar.dto.event.EventForm;
import galravio.calendar.model.Event;
import galravio.calendar.model.EventType;
import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.CustomEventService;

import host.HostMigration;
import host.TestHost;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.Query;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * Job 19: a cloud migration started on the host calls the plug-in's MigrationListener, which
 * writes one JSON upload per entity kind through the stand-in gateway, with server ids mapped to
 * the cloud ids of the data file's "migrationMappings" (alice, admin mapped; bob not; DEMO and OPS
 * mapped, HR not).
 */
public class MigrationTest {
    /** Reads forms as the REST layer does (JAXB names). */
    private static final ObjectMapper JSON = new JacksonJaxbJsonProvider().locateMapper(Object.class, MediaType.APPLICATION_JSON_TYPE);
    /**
     * Gives every migration in the run its own transfer id, and so its own upload folder.
     */
    private static final AtomicInteger TRANSFERS = new AtomicInteger();
    /**
     * The cloud account id that alice's records are expected to carry.
     */
    private static final String ALICE = "712020:cloud-alice";

    /** Starts a migration and reads its uploads by entity kind. */
    private static Map<String, JsonNode> migrate() throws Exception {
        // The folder holds the files the migration wrote for this transfer.
        File folder = TestHost.get().migrate("test-transfer-" + TRANSFERS.incrementAndGet());
        Map<String, JsonNode> uploads = new HashMap<>();
        for (File file : folder.listFiles()) {
            // Strips a leading 1_ and a trailing .json, so a file named 1_CALENDAR.json is stored
            // under CALENDAR.
            uploads.put(file.getName().replaceAll("^1_|\\.json$", ""), JSON.readTree(file));
        }
        return uploads;
    }

    /** The upload's record whose field has the value, or null. */
    private static JsonNode find(JsonNode upload, String field, Object value) {
        for (JsonNode record : upload) {
            // Compares as text, so an int id matches a numeric or a string field. A missing field
            // reads as an empty string and only matches an empty value.
            if (record.path(field).asText().equals(String.valueOf(value))) {
                return record;
            }
        }
        return null;
    }

    /**
     * Creates a calendar as the given user and returns its id.
     */
    private static int calendar(String user, Map<String, Object> form) throws Exception {
        // Default form fields, including a single Meeting event type that event() later relies on;
        // entries passed in form replace them.
        Map<String, Object> full = new HashMap<>(Map.of("color", "#3366cc", "eventManagerRole", "USER",
                "eventFields", List.of("summary"), "displayedFields", List.of(), "colorConditions", List.of(), "permissions", List.of(),
                "eventTypes", List.of(Map.of("name", "Meeting", "icon", "event"))));
        full.putAll(form);
        CalendarForm calendarForm = JSON.convertValue(full, CalendarForm.class);
        return TestHost.as(user, () -> TestHost.bean(CalendarService.class).createCalendar(TestHost.user(user), calendarForm).getId());
    }

    /**
     * Creates an event through CustomEventService as the given user and returns the stored entity.
     */
    private static Event event(String user, int calendarId, String name, Map<String, Object> form) throws Exception {
        // By default a single all-day event on one day, with edit mode ALL; entries in form
        // replace these.
        Map<String, Object> full = new HashMap<>(Map.of("name", name, "calendarId", calendarId, "allDay", true,
                "startDate", "2026-12-14", "endDate", "2026-12-14", "editMode", "ALL"));
        full.putAll(form);
        ActiveObjects ao = TestHost.bean(ActiveObjects.class);
        // The type is the calendar's first event type, which is the Meeting type for calendars
        // made by calendar() unless eventTypes was overridden.
        full.put("typeId", ao.find(EventType.class, Query.select().where("CALENDAR_ID = ?", calendarId))[0].getID());
        EventForm eventForm = JSON.convertValue(full, EventForm.class);
        // Called after conversion and before the service receives the form.
        eventForm.parseDates();
        TestHost.as(user, () -> {
            TestHost.bean(CustomEventService.class).createEvent(TestHost.user(user), TestHost.bean(CalendarService.class).getCalendar(calendarId), eventForm);
            return null;
        });
        // The event is found again by name, so each event in these tests needs a distinct name.
        return ao.find(Event.class, Query.select().where("NAME = ?", name))[0];
    }

    @Test
    public void aMigrationUploadsEveryKindWithCloudIds() throws Exception {
        // alice owns the calendar. The USER row for admin and the GROUP row for team-a exercise
        // user and group handling.
        int calendarId = calendar("alice", Map.of("name", "Migrated team", "type", "BASIC", "permissions", List.of(
                Map.of("type", "USER", "role", "ADMIN", "entityKey", "admin"), Map.of("type", "GROUP", "role", "USER", "entityKey", "team-a"))));
        // The attendees come back in order as alice's and admin's cloud ids, so JIRAUSER10100 is
        // alice's user key here.
        Event single = event("alice", calendarId, "Migrated review", Map.of("userKeys", List.of("JIRAUSER10100", "admin"),
                "eventIssues", List.of(Map.of("issueKey", "DEMO-2"))));
        // A weekly series on Mondays that ends after five occurrences.
        Event weekly = event("alice", calendarId, "Migrated stand-up", Map.of("recurrence",
                Map.of("type", "WEEKLY", "interval", 1, "weekDays", List.of("MONDAY"), "endType", "OCCURRENCE", "endAfter", 5)));
        TestHost.as("alice", () -> {
            // Deleting only occurrence 2 produces the DELETED_EVENT record checked below.
            TestHost.bean(CustomEventService.class).deleteEvent(TestHost.user("alice"), weekly.getID(), EditMode.SINGLE, 2L);
            return null;
        });
        // The quick filter, its favourite, a colour condition, reminder settings and a reminder
        // subscription are created over REST as alice, so each of those kinds gets a record.
        int filterId = TestHost.call("POST", "/quick-filter", "alice", Map.of("name", "Migrated mine", "query", "assignee = currentUser()",
                "sharedGroups", List.of("team-a"))).json().get("id").asInt();
        TestHost.call("POST", "/quick-filter/" + filterId + "/favorite", "alice", null);
        int conditionId = TestHost.call("POST", "/color-conditions", "alice", Map.of("name", "Migrated urgent", "field", "priority",
                "operator", "=", "value", "1", "color", "#ff0000")).json().get("id").asInt();
        TestHost.call("POST", "/reminder/settings", "alice", Map.of("timedNotificationType", "MINUTES", "timedNotificationValue", 15,
                "allDayNotificationType", "DAYS", "allDayNotificationValue", 1, "allDayTime", "09:00"));
        TestHost.call("POST", "/calendar/" + calendarId + "/reminder/subscribe", "alice", null);
        // The default-calendar and JSM calendar settings are posted as admin.
        TestHost.call("POST", "/settings/defaultCalendar", "admin", Map.of("calendarId", calendarId, "groupName", "team-a", "alwaysAdd", true));
        TestHost.call("POST", "/settings/jsm/calendar", "admin", Map.of("calendarId", calendarId));

        Map<String, JsonNode> uploads = migrate();

        // Eleven kinds: CALENDAR, EVENT, DELETED_EVENT, USER_CALENDAR, REMINDER_CONFIGURATION,
        // QUICK_FILTER, QUICK_FILTER_FAVORITE, COLOR_CONDITION, CALENDAR_REMINDER_SUBSCRIPTION,
        // DEFAULT_CALENDAR and JSM_CALENDAR, each checked below.
        assertEquals(11, uploads.size());
        JsonNode calendar = find(uploads.get("CALENDAR"), "serverId", calendarId);
        assertEquals("Migrated team", calendar.get("name").asText());
        // The USER permission's admin key becomes admin's cloud id, while the GROUP permission
        // keeps its group name.
        assertEquals("712020:cloud-admin", find(calendar.get("permissions"), "type", "USER").get("entityKey").asText());
        assertEquals("team-a", find(calendar.get("permissions"), "type", "GROUP").get("entityKey").asText());
        assertEquals("Meeting", calendar.get("eventTypes").get(0).get("name").asText());
        JsonNode review = find(uploads.get("EVENT"), "serverId", single.getID());
        // Attendee keys become cloud account ids and keep the order they were given in.
        assertEquals(List.of(ALICE, "712020:cloud-admin"), JSON.convertValue(review.get("accountIds"), List.class));
        // The linked issue is referenced by its mapped issue id, not by its key.
        assertEquals("30101", review.get("eventIssues").get(0).get("issueId").asText());
        JsonNode standUp = find(uploads.get("EVENT"), "serverId", weekly.getID());
        assertEquals("[\"MONDAY\"]", standUp.get("recurrence").get("weekDays").toString());
        // The deleted occurrence keeps its number, 2.
        assertEquals(2, find(uploads.get("DELETED_EVENT"), "eventId", weekly.getID()).get("occurrence").asInt());
        assertEquals(ALICE, find(uploads.get("USER_CALENDAR"), "calendarId", calendarId).get("userKey").asText());
        assertEquals(15, find(uploads.get("REMINDER_CONFIGURATION"), "userKey", ALICE).get("timedNotificationValue").asInt());
        JsonNode quickFilter = find(uploads.get("QUICK_FILTER"), "serverId", filterId);
        assertEquals(ALICE, quickFilter.get("userKey").asText());
        assertEquals("[\"team-a\"]", quickFilter.get("shareGroups").toString());
        assertEquals(ALICE, find(uploads.get("QUICK_FILTER_FAVORITE"), "filterId", filterId).get("userKey").asText());
        JsonNode condition = find(uploads.get("COLOR_CONDITION"), "serverId", conditionId);
        // Colour conditions carry their owner in userId rather than userKey, and the condition
        // value is expected in its mapped form.
        assertEquals(ALICE, condition.get("userId").asText());
        assertEquals("60001", condition.get("value").asText());
        assertEquals(ALICE, find(uploads.get("CALENDAR_REMINDER_SUBSCRIPTION"), "calendarId", calendarId).get("userKey").asText());
        // The default calendar keeps its group name unmapped.
        assertEquals("team-a", find(uploads.get("DEFAULT_CALENDAR"), "calendarId", calendarId).get("groupName").asText());
        assertNotNull(find(uploads.get("JSM_CALENDAR"), "calendarId", calendarId));
    }

    private static Map<String, Object> condition(String field, String value) {
        return Map.of("name", field + " " + value, "field", field, "operator", "=", "value", value, "color", "#00aa00");
    }

    @Test
    public void calendarsCarryCloudProjectFieldsAndConditionValuesAndFilterCalendarsTheirJql() throws Exception {
        // A PROJECT calendar whose project, fields, two permission users and six colour conditions
        // all go through mapping; the assertions below show which of them have no cloud value.
        int project = calendar("admin", Map.of("name", "Migrated DEMO", "type", "PROJECT", "project", "10000",
                "eventStart", "customfield_10000", "eventEnd", "customfield_10013",
                "displayedFields", List.of("status", "customfield_10002", "customfield_10012"), "eventFields", List.of("summary", "customfield_10008"),
                "permissions", List.of(Map.of("type", "USER", "role", "USER", "entityKey", "JIRAUSER10101"), Map.of("type", "USER", "role", "USER", "entityKey", "JIRAUSER10100")),
                "colorConditions", List.of(condition("status", "3"), condition("issuetype", "10003"), condition("priority", "2"),
                        condition("reporter", "JIRAUSER10100"), condition("assignee", "JIRAUSER10101"), condition("project", "10002"))));
        // An HR project calendar; its project 10002 and its end field customfield_10012 have no
        // mapping.
        int people = calendar("admin", Map.of("name", "Migrated HR", "type", "PROJECT", "project", "10002", "eventStart", "duedate", "eventEnd", "customfield_10012"));
        // A FILTER calendar on saved filter 10000.
        int filter = calendar("admin", Map.of("name", "Migrated filter", "type", "FILTER", "filter", "10000", "eventStart", "duedate"));
        int jql = calendar("admin", Map.of("name", "Migrated JQL", "type", "JQL", "jql", "project = OPS", "eventStart", "created"));

        JsonNode calendars = migrate().get("CALENDAR");

        JsonNode demo = find(calendars, "serverId", project);
        assertEquals("20000", demo.get("project").asText());
        assertEquals("customfield_20100", demo.get("eventStart").asText());
        assertEquals("customfield_20113", demo.get("eventEnd").asText());
        // customfield_10012 has no mapping and is dropped from the list, while status is kept
        // unchanged.
        assertEquals("[\"status\",\"customfield_20102\"]", demo.get("displayedFields").toString());
        assertEquals("[\"summary\",\"customfield_20108\"]", demo.get("eventFields").toString());
        // Only the JIRAUSER10100 permission survives, as alice's cloud id; JIRAUSER10101 has no
        // cloud account, so its row is dropped.
        assertEquals("[{\"type\":\"USER\",\"role\":\"USER\",\"entityKey\":\"712020:cloud-alice\"}]", demo.get("permissions").toString());
        Map<String, String> values = new HashMap<>();
        demo.get("colorConditions").forEach(c -> values.put(c.get("field").asText(), c.get("value").asText()));
        // Only four of the six conditions remain: the assignee condition on JIRAUSER10101 and the
        // project condition on 10002 have no mapping and are dropped.
        assertEquals(Map.of("status", "40003", "issuetype", "50003", "priority", "60002", "reporter", ALICE), values);
        // An unmapped project or field is written as JSON null, not left out as a missing key.
        assertTrue(find(calendars, "serverId", people).get("project").isNull());
        assertTrue(find(calendars, "serverId", people).get("eventEnd").isNull());
        // The FILTER calendar is uploaded with the JQL of its saved filter.
        assertEquals("project = DEMO", find(calendars, "serverId", filter).get("jql").asText());
        // A JQL calendar's query passes through unchanged.
        assertEquals("project = OPS", find(calendars, "serverId", jql).get("jql").asText());
    }

    @Test
    public void recordsWhoseOwnerHasNoCloudAccountAreLeftOut() throws Exception {
        // bob has no cloud account; his calendar names JIRAUSER10101 as ADMIN.
        int bobs = calendar("bob", Map.of("name", "Migrated bob", "type", "BASIC",
                "permissions", List.of(Map.of("type", "USER", "role", "ADMIN", "entityKey", "JIRAUSER10101"))));
        int filterId = TestHost.call("POST", "/quick-filter", "bob", Map.of("name", "Migrated bob filter", "query", "priority = High",
                "sharedGroups", List.of())).json().get("id").asInt();
        // The 204 checks show that bob's setup calls succeeded, so any missing record below is the
        // migration's doing.
        assertEquals(204, TestHost.call("POST", "/quick-filter/" + filterId + "/favorite", "bob", null).status());
        int conditionId = TestHost.call("POST", "/color-conditions", "bob", Map.of("name", "Migrated bob colour", "field", "status",
                "operator", "=", "value", "3", "color", "#00ff00")).json().get("id").asInt();
        assertEquals(204, TestHost.call("POST", "/reminder/settings", "bob", Map.of("timedNotificationType", "HOURS", "timedNotificationValue", 7,
                "allDayNotificationType", "WEEKS", "allDayNotificationValue", 3, "allDayTime", "07:45")).status());
        assertEquals(204, TestHost.call("POST", "/calendar/" + bobs + "/reminder/subscribe", "bob", null).status());
        int alices = calendar("alice", Map.of("name", "Migrated shared", "type", "BASIC",
                "permissions", List.of(Map.of("type", "GROUP", "role", "USER", "entityKey", "team-a"))));
        Event shared = event("alice", alices, "Migrated with bob", Map.of("userKeys", List.of("JIRAUSER10101", "JIRAUSER10100"),
                "eventIssues", List.of(Map.of("issueKey", "OPS-1"), Map.of("issueKey", "OPS-2"))));

        Map<String, JsonNode> uploads = migrate();

        // The calendar itself is still uploaded, but every per-user record of bob's is left out.
        assertNotNull(find(uploads.get("CALENDAR"), "serverId", bobs));
        assertNull(find(uploads.get("USER_CALENDAR"), "calendarId", bobs));
        assertNull(find(uploads.get("QUICK_FILTER"), "serverId", filterId));
        assertNull(find(uploads.get("QUICK_FILTER_FAVORITE"), "filterId", filterId));
        assertNull(find(uploads.get("COLOR_CONDITION"), "serverId", conditionId));
        // The reminder settings are looked up by their 07:45 all-day time, a value only bob's
        // settings use.
        assertNull(find(uploads.get("REMINDER_CONFIGURATION"), "allDayNotificationTime", "07:45"));
        assertNull(find(uploads.get("CALENDAR_REMINDER_SUBSCRIPTION"), "calendarId", bobs));
        JsonNode event = find(uploads.get("EVENT"), "serverId", shared.getID());
        // Of the two attendees only alice's key maps, so bob's is dropped.
        assertEquals("[\"712020:cloud-alice\"]", event.get("accountIds").toString());
        // Of OPS-1 and OPS-2 only one issue id comes out, so the other issue has no mapping.
        assertEquals("[{\"issueId\":\"30200\"}]", event.get("eventIssues").toString());
    }

    @Test
    public void aFailedExportFailsTheMigration() throws Exception {
        HostMigration uploads = TestHost.bean(HostMigration.class);
        // A gateway whose data writes go to the host's migration store, while every id-mapping
        // lookup throws.
        AppCloudMigrationGateway unavailable = new AppCloudMigrationGateway() {
            @Override
            public OutputStream createAppData(String transferId, String label) {
                return uploads.createAppData(transferId, label);
            }

            @Override
            public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids) {
                throw new IllegalStateException("Mapping service unavailable");
            }
        };
        // The listener must let the failure out as a RuntimeException rather than finish the
        // migration.
        assertThrows(RuntimeException.class, () -> TestHost.bean(MigrationListener.class)
                .onStartAppMigration(unavailable, "test-transfer-failed", new MigrationDetailsV1()));
    }
}
