/*
 * Tests that make calendars through CalendarService while acting as a user inside TestHost.as,
 * then read them back as that user through TestHost.call REST requests and check the JSON. form
 * builds every CalendarForm from one set of defaults plus key/value overrides, create returns the
 * new id, and error turns a ValidationException into "field: message". The tests cover each
 * calendar type, field-by-field refusals, refused writes that must leave nothing stored, and one
 * user's flow of finding, adding, hiding and removing a calendar, with a second user refused.
 * Calendars are never deleted after a test, so later picker queries use names unique to their
 * test.
 */
package galravio.calendar.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import galravio.calendar.rest.v2.CalendarConfigDto;
import galravio.calendar.rest.v2.form.AddCalendarsForm;
import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.service.CalendarService;
import galravio.calendar.util.ValidationException;

import host.TestHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * Jobs 3 and 4: calendars of each kind, made behind the licence check as the resources would, read
 * over REST; and a user's own list of calendars.
 */
public class CalendarsTest {

    /** A calendar form as the client sends it: alice administers it, team-a may use it. */
    static CalendarForm form(String name, String type, String... source) {
        // The defaults are copied into a HashMap because Map.of is immutable and the overrides
        // below must put into it. Map.of also rejects null values, so name and type must not be
        // null. The first permission gives JIRAUSER10100 ADMIN, and the second gives group team-a
        // USER; later tests change them by index.
        Map<String, Object> form = new HashMap<>(Map.of("name", name, "color", "#4a90d9", "type", type,
                "eventFields", List.of("summary", "status"), "displayedFields", List.of("assignee", "customfield_10002"),
                "eventManagerRole", "USER", "colorConditions", List.of(), "eventTypes", List.of(Map.of("name", "Meeting", "icon", "people")),
                "permissions", List.of(Map.of("type", "USER", "entityKey", "JIRAUSER10100", "role", "ADMIN"),
                        Map.of("type", "GROUP", "entityKey", "team-a", "role", "USER"))));
        // Source is read as key/value pairs. For example,
        // ("project","10000","eventStart","duedate") adds or replaces two entries. An odd trailing
        // element is ignored, because i + 1 must still be in range.
        for (int i = 0; i + 1 < source.length; i += 2) {
            // Values stay strings (even "withVersion","true"); the conversion below turns them
            // into the form's field types.
            form.put(source[i], source[i + 1]);
        }
        // Jackson maps the plain map onto CalendarForm, so each test can build a form as the JSON
        // body would carry it.
        return new ObjectMapper().convertValue(form, CalendarForm.class);
    }

    static int create(String user, CalendarForm form) throws Exception {
        // The service runs as the given user inside TestHost.as, and the returned calendar object
        // supplies the id.
        return TestHost.as(user, () -> TestHost.bean(CalendarService.class).createCalendar(TestHost.user(user), form)).getId();
    }

    /**
     * Answers "field: message" for a refused form, so one assertEquals can check both where and
     * why.
     */
    private static String error(String user, CalendarForm form) throws Exception {
        try {
            create(user, form);
        } catch (ValidationException e) {
            return e.getField() + ": " + e.getMessage();
        }
        // If create succeeded, the form was wrongly accepted and the test fails here.
        fail("accepted");
        // This is never reached, because fail always throws, but the compiler still needs a
        // return.
        return null;
    }

    @Test
    public void calendarsOfEachKindAreMadeReadUpdatedAndDeleted() throws Exception {
        CalendarForm basic = form("Team days", "BASIC");
        // This replaces the default "Meeting" type, so the type list read back at index 0 must be
        // "Holiday".
        basic.setEventTypes(List.of(new ObjectMapper().convertValue(Map.of("name", "Holiday", "icon", "sun"), galravio.calendar.rest.v2.EventTypeDto.class)));
        basic.setColorConditions(List.of(new ObjectMapper().convertValue(Map.of("name", "Urgent", "field", "priority",
                "operator", "=", "value", "1", "color", "#ff0000"), galravio.calendar.dto.conditions.CalendarColorConditionForm.class)));
        int basicId = create("alice", basic);
        // This makes one calendar of each source type: PROJECT, FILTER and JQL, each with the
        // overrides its type needs.
        int project = create("alice", form("Demo due", "PROJECT", "project", "10000", "eventStart", "duedate", "withVersion", "true"));
        int filter = create("alice", form("Demo filter", "FILTER", "filter", "10000", "eventStart", "created", "eventEnd", "duedate"));
        int jql = create("alice", form("Demo starts", "JQL", "jql", "project = DEMO AND resolution is EMPTY", "eventStart", "customfield_10000"));

        JsonNode config = TestHost.call("GET", "/calendar/" + basicId, "alice", null).json();
        assertEquals("Team days", config.get("name").asText());
        assertEquals("Urgent", config.get("colorConditions").get(0).get("name").asText());
        // This is 2 because the default form carries one USER permission and one GROUP permission.
        assertEquals(2, config.get("permissions").size());
        assertEquals("Holiday", TestHost.call("GET", "/custom-event/type/forCalendar/" + basicId, "alice", null).json().get(0).get("name").asText());
        assertEquals("10000", TestHost.call("GET", "/calendar/" + project, "alice", null).json().get("project").get("id").asText());
        // The filter calendar reports the JQL of filter 10000, not a copy stored with the
        // calendar.
        assertEquals("project = DEMO", TestHost.call("GET", "/calendar/" + filter, "alice", null).json().get("filter").get("jql").asText());
        assertEquals("customfield_10000", TestHost.call("GET", "/calendar/" + jql, "alice", null).json().get("eventStart").get("id").asText());
        assertEquals("Demo starts", TestHost.call("GET", "/calendar/view/" + jql, "alice", null).json().get("name").asText());
        // The stats endpoint is expected to count one user for a calendar only alice has made.
        assertEquals(1, TestHost.call("GET", "/calendar/" + jql + "/stats", "alice", null).json().get("users").asInt());

        // The update replaces the whole form, so it passes type, project and eventStart again
        // along with the new name.
        CalendarConfigDto updated = TestHost.as("alice", () -> TestHost.bean(CalendarService.class)
                .updateCalendar(TestHost.user("alice"), project, form("Demo deadlines", "PROJECT", "project", "10000", "eventStart", "duedate")));
        assertEquals("Demo deadlines", updated.getName());
        // TestHost.as needs a value-returning block, so the void delete is wrapped and returns
        // null.
        TestHost.as("alice", () -> {
            TestHost.bean(CalendarService.class).deleteCalendar(TestHost.user("alice"), filter);
            return null;
        });
        // Reading a deleted calendar yields a JSON body whose "error" starts with "No Calendar".
        assertTrue(TestHost.call("GET", "/calendar/" + filter, "alice", null).json().get("error").asText().startsWith("No Calendar"));
    }

    @Test
    public void badFormsAreRefusedWithTheFieldAndReason() throws Exception {
        // A name of only a space counts as missing.
        assertEquals("name: This field is required.", error("alice", form(" ", "BASIC")));
        assertEquals("color: Bad color \"blue\"", error("alice", form("Blue", "BASIC", "color", "blue")));
        // A JQL syntax error and an unknown field are both reported on "source". Only the prefix
        // is checked, because the message text comes from the query parser.
        assertTrue(error("alice", form("Broken", "JQL", "jql", "project = = DEMO", "eventStart", "duedate")).startsWith("source: "));
        assertTrue(error("alice", form("Unknown", "JQL", "jql", "nosuchfield = 1", "eventStart", "duedate")).startsWith("source: "));
        // Project 10002 is one alice may not browse, so the refusal names that project.
        assertEquals("source: No Permission to browse project People", error("alice", form("HR", "PROJECT", "project", "10002", "eventStart", "duedate")));
        assertEquals("eventStart: This field is required.", error("alice", form("No start", "PROJECT", "project", "10000")));
        // "votes" is refused as an event field, and the refusal is reported on eventFields.
        assertEquals("eventFields: Invalid field: votes", error("alice", withEventFields(form("Fields", "BASIC"), "votes")));
    }

    @Test
    public void aRefusedWriteLeavesNothingBehind() throws Exception {
        CalendarForm noTypes = form("Ghost no types", "BASIC");
        // An empty event type list is refused. The picker then checks that no half-made "Ghost"
        // calendar was left behind.
        noTypes.setEventTypes(List.of());
        error("alice", noTypes);
        assertEquals(0, TestHost.call("GET", "/calendar/picker?query=ghost", "alice", null).json().get("total").asInt());

        // This checks the update path in the same way: the refused rename must keep the stored
        // name.
        int kept = create("alice", form("Kept name", "BASIC"));
        CalendarForm renamed = form("New name", "BASIC");
        renamed.setEventTypes(List.of());
        try {
            TestHost.as("alice", () -> TestHost.bean(CalendarService.class).updateCalendar(TestHost.user("alice"), kept, renamed));
            fail("accepted");
        } catch (ValidationException expected) {
        }
        assertEquals("Kept name", TestHost.call("GET", "/calendar/" + kept, "alice", null).json().get("name").asText());
    }

    /**
     * This changes the given form in place and returns the same object, so it can be nested inside
     * a call.
     */
    private static CalendarForm withEventFields(CalendarForm form, String... fields) {
        form.setEventFields(List.of(fields));
        return form;
    }

    @Test
    public void usersFindAddHideAndRemoveCalendarsAndOthersAreRefused() throws Exception {
        int shared = create("alice", form("Shared picker calendar", "BASIC"));
        // Bob's picker search for the calendar shared with team-a is expected to return nothing.
        JsonNode picker = TestHost.call("GET", "/calendar/picker?query=shared%20PICKER&hideAdded=true", "bob", null).json();
        assertEquals(0, picker.get("total").asInt());
        CalendarForm forBob = form("Bob picker calendar", "BASIC");
        // Index 1 is the GROUP permission from form's defaults. Changing it to jira-software-users
        // makes this calendar one bob can find.
        forBob.getPermissions().get(1).setEntityKey("jira-software-users");
        int bobs = create("alice", forBob);
        JsonNode found = TestHost.call("GET", "/calendar/picker?query=bob%20picker", "bob", null).json();
        assertEquals(1, found.get("total").asInt());
        assertEquals(bobs, found.get("items").get(0).get("id").asInt());

        AddCalendarsForm add = new ObjectMapper().convertValue(Map.of("calendars", List.of(bobs)), AddCalendarsForm.class);
        // Adding puts the calendar on bob's own list, and visibility then reads it as enabled.
        TestHost.as("bob", () -> TestHost.bean(CalendarService.class).addCalendarsToUser(TestHost.user("bob"), add));
        assertTrue(visibility("bob", bobs));
        // Hiding answers 204 with no body. The calendar stays listed but with enabled false.
        assertEquals(204, TestHost.call("PUT", "/calendar/" + bobs + "/visibility/false", "bob", null).status());
        assertFalse(visibility("bob", bobs));
        // The gadget is asked for both ids, but it answers only with the calendar bob may see, so
        // its single entry is bobs.
        assertEquals(bobs, TestHost.call("GET", "/calendar/forGadget?calendarId=" + bobs + "&calendarId=" + shared, "bob", null)
                .json().get(0).get("id").asInt());
        assertEquals(1, TestHost.call("GET", "/calendar/forGadget?calendarId=" + bobs + "&calendarId=" + shared, "bob", null).json().size());
        // Removing the favourite drops the calendar from bob's list altogether, so
        // visibilityOrNull finds no entry and answers null.
        assertEquals(204, TestHost.call("DELETE", "/calendar/userPreference/favorite/" + bobs, "bob", null).status());
        assertEquals(null, visibilityOrNull("bob", bobs));

        AddCalendarsForm refused = new ObjectMapper().convertValue(Map.of("calendars", List.of(shared)), AddCalendarsForm.class);
        try {
            // Bob has no role on the shared calendar, so adding it is refused with a
            // SecurityException rather than a ValidationException.
            TestHost.as("bob", () -> TestHost.bean(CalendarService.class).addCalendarsToUser(TestHost.user("bob"), refused));
            fail("bob has no role on the shared calendar");
        } catch (SecurityException expected) {
        }
        // A direct read by bob answers with the error body "Permission denied".
        assertEquals("Permission denied", TestHost.call("GET", "/calendar/" + shared, "bob", null).json().get("error").asText());
    }

    /**
     * The calendar must be on the user's list; otherwise unboxing the null result throws a
     * NullPointerException.
     */
    private static boolean visibility(String user, int calendarId) throws Exception {
        return visibilityOrNull(user, calendarId);
    }

    /**
     * This scans the user's list and answers the "enabled" flag of the first entry with that id,
     * or null when the id is absent.
     */
    private static Boolean visibilityOrNull(String user, int calendarId) throws Exception {
        for (JsonNode calendar : TestHost.call("GET", "/calendar/forUser", user, null).json()) {
            if (calendar.get("id").asInt() == calendarId) {
                return calendar.get("enabled").asBoolean();
            }
        }
        return null;
    }
}
