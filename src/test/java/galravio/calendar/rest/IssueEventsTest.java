/*
 * Integration tests that drive issue-based calendars end to end through the test host, mixing REST
 * calls via TestHost.call with direct service calls run as a user via TestHost.as. Calendars are
 * built by calendar and projectCalendar, read back through events, which keeps only ISSUE entries
 * keyed by issue key, and moved through move. Each test creates its own calendar, so tests share
 * only the host's data and the global issue limit, which the limit test restores in a finally
 * block. Dates are asserted as the JSON strings the event endpoints return.
 */
package galravio.calendar.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import galravio.calendar.rest.v2.CalendarEventDto;
import galravio.calendar.rest.v2.EventMoveForm;
import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.service.CalendarEventService;
import galravio.calendar.service.CalendarService;
import galravio.calendar.util.ValidationException;

import host.TestHost;
import host.TestHost.Answer;

import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * Jobs 5 and 6: issue events of PROJECT, FILTER and JQL calendars over the host's issues (data
 * file), event info, the backlog and moving an issue. Calendars are created behind the licence
 * check; the tests move only DEMO-10.
 */
public class IssueEventsTest {
    /**
     * Query suffix that bounds every event request to December 2026.
     */
    private static final String DECEMBER = "?start=2026-12-01&end=2026-12-31";

    /** A calendar the user creates, usable by the group jira-software-users, with the extra form values. */
    private static int calendar(String user, Map<String, Object> values) throws Exception {
        // Map.of is immutable, so the defaults are copied into a HashMap before putAll lets the
        // caller's values replace them. The name embeds the values' toString, which keeps names
        // distinct between calendars built with different extras.
        Map<String, Object> form = new HashMap<>(Map.of("name", "Issues " + values, "color", "#3366cc",
                "eventFields", List.of("issuekey", "summary", "labels", "components"), "displayedFields", List.of("assignee"),
                "eventTypes", List.of(), "colorConditions", List.of(),
                "permissions", List.of(Map.of("type", "GROUP", "role", "USER", "entityKey", "jira-software-users"))));
        form.putAll(values);
        // Jackson's convertValue maps the plain map onto the form bean, so the keys must match
        // CalendarForm's properties.
        CalendarForm calendarForm = new ObjectMapper().convertValue(form, CalendarForm.class);
        return TestHost.as(user, () -> TestHost.bean(CalendarService.class)
                .createCalendar(TestHost.user(user), calendarForm).getId());
    }

    private static int projectCalendar(Object colorConditions) throws Exception {
        // Project 10000 with eventStart on the due date, which is a date-only field, so its events
        // come out all-day.
        return calendar("alice", Map.of("type", "PROJECT", "project", "10000", "eventStart", "duedate",
                "colorConditions", colorConditions));
    }

    /** The issue events of the answer by issue key. */
    private static Map<String, JsonNode> issues(JsonNode events) {
        // Events of other types, such as VERSION, are skipped. If two entries share an issue key,
        // the later one wins.
        Map<String, JsonNode> result = new HashMap<>();
        events.forEach(event -> {
            if ("ISSUE".equals(event.get("type").asText())) {
                result.put(event.get("issueKey").asText(), event);
            }
        });
        return result;
    }

    private static Map<String, JsonNode> events(int calendarId, String user, String query) throws Exception {
        Answer answer = TestHost.call("GET", "/calendar/events/" + calendarId + query, user, null);
        // The body is the assertion message, so a failed request shows the server's error text.
        assertEquals(answer.body(), 200, answer.status());
        return issues(answer.json());
    }

    private static CalendarEventDto move(String user, int calendarId, String eventId, String start, String end) throws Exception {
        EventMoveForm form = new EventMoveForm();
        form.setStart(start);
        form.setEnd(end);
        // Calls the service directly rather than the REST endpoint, so the service's exceptions
        // reach the caller unwrapped.
        return TestHost.as(user, () -> TestHost.bean(CalendarEventService.class)
                .moveEvent(TestHost.user(user), calendarId, eventId, form));
    }

    @Test
    public void job5IssueEventsOfAProjectCalendarWithVersionsAndEventInfo() throws Exception {
        int id = projectCalendar(List.of());
        Answer answer = TestHost.call("GET", "/calendar/events/" + id + DECEMBER, "alice", null);
        JsonNode bug = issues(answer.json()).get("DEMO-3");
        // Event ids join the calendar id and the issue key, so a calendar with id 7 gives
        // "7-DEMO-3".
        assertEquals(id + "-DEMO-3", bug.get("id").asText());
        assertTrue(bug.get("allDay").asBoolean());
        assertEquals("2026-12-15", bug.get("start").asText());
        assertEquals("[\"backend\",\"timezone\"]", bug.get("displayFields").get("labels").toString());
        assertEquals("[\"Backend\"]", bug.get("displayFields").get("components").toString());
        // The TreeSet gathers version titles regardless of the order the answer lists them in.
        Set<String> versions = new TreeSet<>();
        answer.json().forEach(event -> {
            if ("VERSION".equals(event.get("type").asText())) {
                versions.add(event.get("title").asText());
            }
        });
        assertEquals(Set.of("1.0", "1.1"), versions);
        // A March 2027 range yields no entries at all, versions included.
        assertEquals(0, TestHost.call("GET", "/calendar/events/" + id + "?start=2027-03-01&end=2027-03-31", "alice", null)
                .json().size());

        // The info endpoint takes the numeric issue id, which the assertions show resolves to
        // DEMO-3.
        JsonNode info = TestHost.call("GET", "/calendar/events/" + id + "/event/10102/info", "alice", null).json();
        assertEquals("DEMO-3", info.get("key").asText());
        assertEquals("2026-12-15", info.get("start").asText());
        assertEquals("Highest", info.get("priority").get("name").asText());
    }

    @Test
    public void job6BacklogAndAMoveThatChangesTheIssueDates() throws Exception {
        // Start comes from a custom field and end from the due date, so the event spans two issue
        // fields.
        int id = calendar("alice", Map.of("type", "FILTER", "filter", "10000", "eventStart", "customfield_10000",
                "eventEnd", "duedate"));
        JsonNode backlog = TestHost.call("GET", "/calendar/events/" + id + "/backlog", "alice", null).json();
        Set<String> keys = new TreeSet<>();
        backlog.get("events").forEach(issue -> keys.add(issue.get("key").asText()));
        // The keys are passed as the message so a failure shows the whole backlog.
        assertTrue(keys.toString(), keys.containsAll(Set.of("DEMO-6", "DEMO-7")) && !keys.contains("DEMO-2"));
        JsonNode bobs = TestHost.call("GET", "/calendar/events/" + id + "/backlog", "bob", null).json();
        // bob gets an empty backlog, and the flag reports that some issues were left out for lack
        // of edit metadata.
        assertEquals(0, bobs.get("events").size());
        assertTrue(bobs.get("hasIssuesWithoutEditMeta").asBoolean());

        // Issue id 10109 is DEMO-10, the one issue these tests move.
        CalendarEventDto moved = move("alice", id, "10109", "2026-12-03", "2026-12-05");
        assertNotNull(moved);
        assertEquals("2026-12-03", moved.getStart());
        JsonNode event = events(id, "alice", DECEMBER).get("DEMO-10");
        assertEquals("2026-12-03", event.get("start").asText());
        // The move's end of 2026-12-05 reads back as 2026-12-06 because an all-day event's end is
        // the day after its last day.
        assertEquals("2026-12-06", event.get("end").asText());
    }

    @Test
    public void systemAndCustomDateFieldsGiveAllDayOrTimedEventsInTheUsersZone() throws Exception {
        int timed = calendar("alice", Map.of("type", "JQL", "jql", "project = OPS", "eventStart", "customfield_10001",
                "eventEnd", "customfield_10013"));
        JsonNode patch = events(timed, "alice", DECEMBER).get("OPS-1");
        assertFalse(patch.get("allDay").asBoolean());
        // The same instant shows in each viewer's zone: alice's 04:00-05:00 and admin's
        // 10:00+01:00 are both 09:00Z.
        assertEquals("2026-12-11T04:00:00-05:00", patch.get("start").asText());
        assertEquals("2026-12-11T06:30:00-05:00", patch.get("end").asText());
        assertEquals("2026-12-11T10:00:00+01:00", events(timed, "admin", DECEMBER).get("OPS-1").get("start").asText());

        // Mixing a date-time start (created) with a date-only end (duedate) makes the event timed.
        int mixed = calendar("alice", Map.of("type", "JQL", "jql", "key = DEMO-3", "eventStart", "created", "eventEnd", "duedate"));
        JsonNode bug = events(mixed, "alice", DECEMBER).get("DEMO-3");
        assertFalse(bug.get("allDay").asBoolean());
        assertEquals("2026-12-02T06:00:00-05:00", bug.get("start").asText());
        // The due date 2026-12-15 becomes the end at the following midnight in alice's zone,
        // 2026-12-16T00:00-05:00.
        assertEquals("2026-12-16T00:00:00-05:00", bug.get("end").asText());
        // The event starts on 2026-12-02, so a November range finds nothing.
        assertTrue(events(mixed, "alice", "?start=2026-11-01&end=2026-11-30").isEmpty());
    }

    @Test
    public void quickFiltersNarrowTheEventsAndColourConditionsMarkThem() throws Exception {
        // The colour condition matches on priority, and its colour applies only to issues that
        // meet it.
        int id = projectCalendar(List.of(Map.of("name", "Urgent", "field", "priority", "operator", "=", "value", "1",
                "color", "#ff0000")));
        int high = TestHost.call("POST", "/quick-filter", "alice", Map.of("name", "High " + id,
                "query", "priority in (High, Highest)", "sharedGroups", List.of())).json().get("id").asInt();
        int backend = TestHost.call("POST", "/quick-filter", "alice", Map.of("name", "Backend " + id,
                "query", "labels = backend", "sharedGroups", List.of())).json().get("id").asInt();
        // Repeating filter= sends both quick filters; the join type appended next decides whether
        // an issue must match both or either.
        String filters = DECEMBER + "&filter=" + high + "&filter=" + backend + "&filterJoinType=";
        // AND keeps only the issue that is both high priority and labelled backend.
        assertEquals(Set.of("DEMO-3"), events(id, "alice", filters + "AND").keySet());
        Map<String, JsonNode> either = events(id, "alice", filters + "OR");
        assertEquals(Set.of("DEMO-2", "DEMO-3"), either.keySet());
        assertEquals("#ff0000", either.get("DEMO-3").get("color").asText());
        // DEMO-2 fails the condition, so it keeps the calendar's own colour from the calendar
        // helper.
        assertEquals("#3366cc", either.get("DEMO-2").get("color").asText());
    }

    @Test
    public void anIssueLimitBelowTheHitsCutsTheListWithAWarningHeader() throws Exception {
        int id = projectCalendar(List.of());
        // The issue limit is global, so the finally block below puts back 1000 to keep other tests
        // from being cut off.
        assertEquals(204, TestHost.call("PUT", "/settings/global/issueLimit", "admin", Map.of("value", 2)).status());
        try {
            Answer answer = TestHost.call("GET", "/calendar/events/" + id + DECEMBER, "alice", null);
            assertEquals(2, issues(answer.json()).size());
            // With more hits than the limit of 2, the list is truncated and the header says so.
            assertTrue(answer.response().headers().firstValue("X-DoItB-Warning").orElse("").contains("Only first 2"));
        } finally {
            TestHost.call("PUT", "/settings/global/issueLimit", "admin", Map.of("value", 1000));
        }
        // Once the limit is back above the hit count, the warning header is no longer sent.
        assertFalse(TestHost.call("GET", "/calendar/events/" + id + DECEMBER, "alice", null).response().headers()
                .firstValue("X-DoItB-Warning").isPresent());
    }

    @Test
    public void aMoveIsRefusedForAnIssueTheUserCannotEditOrABadDate() throws Exception {
        int id = projectCalendar(List.of());
        try {
            // bob lacks edit rights on DEMO issues, so the service throws ValidationException.
            move("bob", id, "DEMO-2", "2026-12-04", null);
            fail("bob may not edit DEMO issues");
        } catch (ValidationException e) {
            assertTrue(e.getMessage().contains("Can not edit issue"));
        }
        try {
            // A start that is not an ISO date fails during parsing with DateTimeParseException.
            move("alice", id, "DEMO-2", "next tuesday", null);
            fail("a bad date is refused");
        } catch (DateTimeParseException e) {
            // refused
        }
        // Neither refused move changed anything: DEMO-2 still starts on its due date.
        assertEquals("2026-12-10", events(id, "alice", DECEMBER).get("DEMO-2").get("start").asText());
    }
}
