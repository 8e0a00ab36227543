/*
 * Tests for a user's colour conditions over the /color-conditions REST endpoints, and for how a
 * condition whose id is passed to the event list recolours that calendar's issue events.
 * demoCalendar makes a DEMO project calendar on the due date through CalendarsTest. colours reads
 * the December event list into a key-to-colour map, and coloured picks the keys with one colour.
 * The tests cover the lifecycle with an owner-only check, a table of fields and operators against
 * the issues each should match, and refusals including the per-user limit.
 */
package galravio.calendar.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import galravio.calendar.dto.conditions.CalendarColorConditionForm;
import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.rest.v2.form.PermissionItemForm;

import host.TestHost;
import host.TestHost.Answer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * Job 10: a user's colour conditions over REST (create, list, active, update, delete) and their
 * colours on the event list of a DEMO calendar on the due date (December: DEMO-2, 3, 4, 5, 10).
 */
public class ColorConditionsTest {
    /**
     * This is appended to the events URL, so each colour check reads the whole of December.
     */
    private static final String DECEMBER = "?start=2026-12-01&end=2026-12-31";
    /**
     * This equals the colour in CalendarsTest.form's defaults, so it is what an issue shows when
     * no condition matches.
     */
    private static final String CALENDAR_COLOUR = "#4a90d9";

    private static int demoCalendar(String name, Map<String, String> calendarCondition) throws Exception {
        // The calendar is a PROJECT calendar for project 10000, with the due date as its event
        // start.
        CalendarForm form = CalendarsTest.form(name, "PROJECT", "project", "10000", "eventStart", "duedate");
        // This replaces both default permissions with one USER grant to jira-software-users, under
        // which bob also reads the calendar's events in these tests.
        form.setPermissions(List.of(new ObjectMapper().convertValue(Map.of("type", "GROUP", "entityKey", "jira-software-users",
                "role", "USER"), PermissionItemForm.class)));
        // Null means the calendar has no colour condition of its own.
        if (calendarCondition != null) {
            form.setColorConditions(List.of(new ObjectMapper().convertValue(calendarCondition, CalendarColorConditionForm.class)));
        }
        return CalendarsTest.create("alice", form);
    }

    private static Map<String, String> condition(String field, String operator, String value, String colour) {
        // The condition's name is built from its parts, for example "priority=2". Map.of rejects
        // nulls, so each part must be non-null, though an empty value is allowed.
        return Map.of("name", field + operator + value, "field", field, "operator", operator, "value", value, "color", colour);
    }

    /**
     * This returns the raw Answer, so refusal tests can read the status or the "error" text.
     */
    private static Answer post(String user, Map<String, String> condition) throws Exception {
        return TestHost.call("POST", "/color-conditions", user, condition);
    }

    private static int create(String user, Map<String, String> condition) throws Exception {
        // This expects a successful reply; a refused post has no "id".
        return post(user, condition).json().get("id").asInt();
    }

    /** The colour of each December issue event the user sees with these conditions. */
    private static Map<String, String> colours(int calendar, String user, int condition) throws Exception {
        Map<String, String> result = new HashMap<>();
        // The condition id goes in the query, so it colours events whether or not the condition is
        // active.
        TestHost.call("GET", "/calendar/events/" + calendar + DECEMBER + "&colorConditions=" + condition, user, null).json()
                .forEach(event -> {
                    // Only issue events are kept, keyed by issueKey; other event types have no
                    // issue key.
                    if ("ISSUE".equals(event.get("type").asText())) {
                        result.put(event.get("issueKey").asText(), event.get("color").asText());
                    }
                });
        return result;
    }

    private static Set<String> coloured(Map<String, String> colours, String colour) {
        // A TreeSet gives sorted failure messages. It still equals the Set.of values in the tests,
        // because set equality compares contents only.
        return colours.keySet().stream().filter(key -> colours.get(key).equals(colour)).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Map<Integer, JsonNode> list(String user) throws Exception {
        Map<Integer, JsonNode> result = new HashMap<>();
        // This indexes the user's conditions by id, so a test can check one condition or its
        // absence.
        TestHost.call("GET", "/color-conditions", user, null).json().forEach(it -> result.put(it.get("id").asInt(), it));
        return result;
    }

    @Test
    public void job10ConditionMadeListedActivatedUpdatedAndColouringEvents() throws Exception {
        // Without a calendar condition, any issue the user's condition misses keeps
        // CALENDAR_COLOUR.
        int calendar = demoCalendar("Colour job", null);
        JsonNode made = post("alice", condition("priority", "=", "2", "#ff0000")).json();
        int id = made.get("id").asInt();
        // A new condition starts inactive, yet it still colours the list below because its id is
        // passed explicitly.
        assertFalse(made.get("active").asBoolean());
        // The reply resolves value "2" of the priority field to the option label "High".
        assertEquals("High", made.get("selectOptionValue").get("label").asText());
        Map<String, String> colours = colours(calendar, "alice", id);
        // Of the December issues, only DEMO-2 has priority 2, so it alone turns red.
        assertEquals(Set.of("DEMO-2"), coloured(colours, "#ff0000"));
        assertEquals(CALENDAR_COLOUR, colours.get("DEMO-3"));

        assertEquals(204, TestHost.call("POST", "/color-conditions/" + id + "/setActive/true", "alice", null).status());
        assertTrue(list("alice").get(id).get("active").asBoolean());
        // The update replaces field, value and colour. The label is resolved again, this time from
        // a user key to a display name.
        JsonNode updated = TestHost.call("PUT", "/color-conditions/" + id, "alice",
                condition("assignee", "=", "JIRAUSER10101", "#00aa00")).json();
        assertEquals("Bob Baker", updated.get("selectOptionValue").get("label").asText());
        // After the update the same id colours only the issue assigned to that user.
        assertEquals(Set.of("DEMO-3"), coloured(colours(calendar, "alice", id), "#00aa00"));
        assertEquals(204, TestHost.call("POST", "/color-conditions/deactivateAll", "alice", null).status());
        assertFalse(list("alice").get(id).get("active").asBoolean());

        // Only the owner may change it; another user's id colours nothing.
        TestHost.call("POST", "/color-conditions/" + id + "/setActive/true", "bob", null);
        // Bob's activation of alice's condition gets no status check; the only check is that
        // alice's condition stays inactive.
        assertFalse(list("alice").get(id).get("active").asBoolean());
        // Updates and deletes by a non-owner fail with status 500.
        assertEquals(500, TestHost.call("PUT", "/color-conditions/" + id, "bob", condition("summary", "~", "x", "#000000")).status());
        assertEquals(500, TestHost.call("DELETE", "/color-conditions/" + id, "bob", null).status());
        assertFalse(list("bob").containsKey(id));
        // Passing another user's condition id to the event list colours nothing for bob.
        assertTrue(coloured(colours(calendar, "bob", id), "#00aa00").isEmpty());

        assertEquals(204, TestHost.call("DELETE", "/color-conditions/" + id, "alice", null).status());
        assertFalse(list("alice").containsKey(id));
    }

    @Test
    public void eachFieldAndOperatorMatchesTheIssuesItNames() throws Exception {
        // The calendar's own condition colours priority-1 issues grey. In the table, DEMO-3 is the
        // one such issue.
        int calendar = demoCalendar("Colour fields", Map.of("name", "Calendar's", "field", "priority", "operator", "=",
                "value", "1", "color", "#999999"));
        // Each row holds field, operator, value and the exact set of December issues that should
        // match. The last two rows expect no match at all.
        Object[][] cases = {
                {"assignee", "=", "JIRAUSER10100", Set.of("DEMO-2", "DEMO-4", "DEMO-5", "DEMO-10")},
                {"reporter", "!=", "admin", Set.of("DEMO-3", "DEMO-5", "DEMO-10")},
                {"summary", "~", "VIEW", Set.of("DEMO-2", "DEMO-5")},
                {"description", "~", "month", Set.of("DEMO-2")},
                {"priority", "=", "1", Set.of("DEMO-3")},
                {"status", "=", "3", Set.of("DEMO-2")},
                {"issuetype", "!=", "10002", Set.of("DEMO-2", "DEMO-3", "DEMO-5")},
                {"project", "=", "10000", Set.of("DEMO-2", "DEMO-3", "DEMO-4", "DEMO-5", "DEMO-10")},
                {"components", "=", "backend", Set.of("DEMO-3")},
                {"labels", "!=", "frontend", Set.of("DEMO-3", "DEMO-4", "DEMO-5", "DEMO-10")},
                {"versions", "=", "1.0", Set.of("DEMO-3")},
                {"fixVersions", "~", "1.", Set.of("DEMO-2", "DEMO-3", "DEMO-4")},
                {"epicLink", "=", "DEMO-1", Set.of("DEMO-2")},
                {"resolution", "=", "10000", Set.of()},
                {"summary", ">", "A", Set.of()},
        };
        // Failures are collected rather than asserted at once, so one run reports every wrong row.
        List<String> wrong = new ArrayList<>();
        for (Object[] row : cases) {
            // Each row's condition is made by bob, checked, and then deleted before the next row.
            int id = create("bob", condition((String) row[0], (String) row[1], (String) row[2], "#123456"));
            Map<String, String> colours = colours(calendar, "bob", id);
            // This compares the exact set. An extra match and a missing match both count as wrong.
            if (!coloured(colours, "#123456").equals(row[3])) {
                wrong.add(row[0] + " " + row[1] + " " + row[2] + ": " + coloured(colours, "#123456"));
            }
            // The user's condition wins over the calendar's; without a match the calendar's stays.
            if (!((Set<?>) row[3]).contains("DEMO-3") && !"#999999".equals(colours.get("DEMO-3"))) {
                wrong.add(row[0] + " " + row[1] + " " + row[2] + ": DEMO-3 lost the calendar's colour");
            }
            // Deleting each condition keeps bob's count from growing across rows.
            TestHost.call("DELETE", "/color-conditions/" + id, "bob", null);
        }
        assertEquals(List.of(), wrong);
    }

    @Test
    public void badInputIsRefusedAndTwentyOneConditionsAreTheLimit() throws Exception {
        // A colour name that is not a hex code is refused with its quoted value.
        assertEquals("Bad color \"red\"", post("alice", condition("summary", "~", "x", "red")).json().get("error").asText());
        // This copies into a HashMap because the Map.of from condition is immutable.
        Map<String, String> noName = new HashMap<>(condition("summary", "~", "x", "#ff0000"));
        noName.put("name", "  ");
        assertEquals("This field is required.", post("alice", noName).json().get("error").asText());
        // A value of 513 characters is refused as too long.
        assertEquals("The value is too long.", post("alice", condition("summary", "~", "x".repeat(513), "#ff0000")).json().get("error").asText());
        // For these fields, a blank value is refused as missing. The field name is the assertion
        // message, so a failure shows which field let it through.
        for (String field : List.of("assignee", "reporter", "project", "priority", "status", "labels", "issuetype")) {
            assertEquals(field, "This field is required.", post("alice", condition(field, "=", " ", "#ff0000")).json().get("error").asText());
        }
        // By contrast, summary accepts an empty value. The condition is made and deleted at once.
        TestHost.call("DELETE", "/color-conditions/" + create("alice", condition("summary", "=", "", "#ff0000")), "alice", null);

        // This holds the ids made for ian, so the finally block can delete them all even if an
        // assertion fails.
        List<Integer> made = new ArrayList<>();
        try {
            Answer answer;
            // This posts until a reply is not 200. The 30 cap stops the loop if the limit never
            // comes. With a limit of 21, the 22nd reply leaves the loop with the limit error in
            // answer.
            while ((answer = post("ian", condition("summary", "~", "x", "#ff0000"))).status() == 200 && made.size() < 30) {
                made.add(answer.json().get("id").asInt());
            }
            assertEquals("Color conditions limit exceeded", answer.json().get("error").asText());
            // This means 21 conditions are accepted, so the limit refuses the 22nd.
            assertEquals(21, made.size());
        } finally {
            // Cleanup leaves ian with no conditions, whatever the outcome.
            for (int id : made) {
                TestHost.call("DELETE", "/color-conditions/" + id, "ian", null);
            }
        }
    }
}
