/*
 * Exercises group default calendars and the global settings over the REST interface of the test
 * host. Calendars are made as admin for a given group and registered as defaults. Each test then
 * checks what appears in a user's calendar list, what errors the endpoints answer, how the default
 * list is ordered and deleted, and who may change the issue limit and glance settings. The last
 * test puts both global settings back to fixed values at its end.
 */
package galravio.calendar.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.service.PluginDataService;

import host.TestHost;
import host.TestHost.Answer;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

/**
 * Jobs 11 and 12: default calendars for groups, read by a user's calendar list, and the global
 * settings of system administrators.
 */
public class DefaultCalendarsAndSettingsTest {

    /**
     * Builds a BASIC calendar whose second permission entry is given to the group, so the form
     * from CalendarsTest must carry at least two permissions. Creates it as admin and answers the
     * new calendar's id.
     */
    private static int calendarForGroup(String name, String group) throws Exception {
        CalendarForm form = CalendarsTest.form(name, "BASIC");
        form.getPermissions().get(1).setEntityKey(group);
        return CalendarsTest.create("admin", form);
    }

    /**
     * Answers the whole reply rather than asserting on it, so callers can check the status, the
     * created record or the error text.
     */
    private static Answer addDefault(String user, Object calendarId, String group, boolean alwaysAdd) throws Exception {
        return TestHost.call("POST", "/settings/defaultCalendar", user,
                Map.of("calendarId", calendarId, "groupName", group, "alwaysAdd", alwaysAdd));
    }

    private static boolean listed(String user, int calendarId) throws Exception {
        // Scans the user's whole calendar list for the id. It answers false when the list is empty
        // or has no match.
        for (JsonNode calendar : TestHost.call("GET", "/calendar/forUser", user, null).json()) {
            if (calendar.get("id").asInt() == calendarId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void defaultCalendarsReachAFirstVisitAndAlwaysAddOnesAReturningUser() throws Exception {
        int first = calendarForGroup("Site default", "site-admins");
        Answer created = addDefault("admin", first, "site-admins", false);
        assertEquals(200, created.status());
        assertEquals("Site default", created.json().get("calendar").get("name").asText());
        // ian's first read of his list picks up the default that was just added, even though
        // alwaysAdd is false.
        assertTrue(listed("ian", first));

        int later = calendarForGroup("Site later", "site-admins");
        int always = calendarForGroup("Site always", "site-admins");
        addDefault("admin", later, "site-admins", false);
        // The id of the default record, not the calendar id, is needed for the alwaysAdd switch
        // below.
        int alwaysId = addDefault("admin", always, "site-admins", false).json().get("id").asInt();
        assertTrue(TestHost.call("PUT", "/settings/defaultCalendar/" + alwaysId + "/alwaysAdd", "admin", Map.of("value", true))
                .json().get("alwaysAdd").asBoolean());
        // ian has already read his list once, so only the default switched to alwaysAdd reaches
        // him. The later default with alwaysAdd false does not.
        assertTrue(listed("ian", always));
        assertFalse(listed("ian", later));
        assertFalse(listed("bob", first));
    }

    @Test
    public void badInputAndNonAdministratorsAreRefused() throws Exception {
        int calendar = calendarForGroup("Refusals", "team-a");
        // The body has no calendarId, so the required-field error is expected before any
        // permission or duplicate check.
        assertEquals("This field is required.", TestHost.call("POST", "/settings/defaultCalendar", "admin",
                Map.of("groupName", "team-a")).json().get("error").asText());
        assertEquals(200, addDefault("admin", calendar, "team-a", false).status());
        // The same calendar and group a second time is refused, so a pair can be registered only
        // once.
        assertEquals("Default calendar already exists", addDefault("admin", calendar, "team-a", false).json().get("error").asText());
        assertEquals("Permission denied", addDefault("alice", calendar, "team-a", false).json().get("error").asText());
        // Lower-case "asc" is refused here, while the next test passes "ASC" and "DESC", so the
        // order value is matched case-sensitively.
        assertEquals("Invalid order", TestHost.call("GET", "/settings/defaultCalendar/all?page=0&orderBy=calendar&order=asc",
                "admin", null).json().get("error").asText());
    }

    @Test
    public void listPagesInTheAskedOrderAndDeleteRemoves() throws Exception {
        int a = calendarForGroup("AAA list", "jira-software-users");
        int z = calendarForGroup("ZZZ list", "jira-software-users");
        addDefault("admin", z, "jira-software-users", false);
        int aId = addDefault("admin", a, "jira-software-users", false).json().get("id").asInt();
        JsonNode ascending = TestHost.call("GET", "/settings/defaultCalendar/all?page=0&orderBy=calendar&order=ASC", "admin", null).json();
        JsonNode items = ascending.get("items");
        // Total equals the page size, so on page 0 every default is returned in one page.
        assertEquals(ascending.get("total").asInt(), items.size());
        for (int i = 1; i < items.size(); i++) {
            // Checks each neighbouring pair, so the whole page is sorted by calendar name and not
            // just its ends.
            assertTrue(items.get(i - 1).get("calendar").get("name").asText().compareTo(items.get(i).get("calendar").get("name").asText()) <= 0);
        }
        JsonNode byGroup = TestHost.call("GET", "/settings/defaultCalendar/all?page=0&orderBy=groupName&order=DESC", "admin", null).json().get("items");
        // Only the first and last group names are compared, which is enough to show a descending
        // order but not a full sort.
        assertTrue(byGroup.get(0).get("groupName").asText().compareTo(byGroup.get(byGroup.size() - 1).get("groupName").asText()) >= 0);
        assertEquals(204, TestHost.call("DELETE", "/settings/defaultCalendar/" + aId, "admin", null).status());
        // Deleting the default made above drops the list by exactly one, assuming nothing else was
        // added since it was read.
        assertEquals(items.size() - 1, TestHost.call("GET", "/settings/defaultCalendar/all?page=0&orderBy=calendar&order=ASC", "admin", null)
                .json().get("items").size());
    }

    @Test
    public void systemAdministratorsSetTheIssueLimitAndGlanceSettings() throws Exception {
        assertEquals(204, TestHost.call("PUT", "/settings/global/issueLimit", "admin", Map.of("value", 700)).status());
        assertEquals(700, TestHost.bean(PluginDataService.class).getIssueLimit());
        assertEquals("Permission denied", TestHost.call("PUT", "/settings/global/issueLimit", "ian", Map.of("value", 2)).json().get("error").asText());
        // The refused call from ian must leave the stored limit at 700.
        assertEquals(700, TestHost.bean(PluginDataService.class).getIssueLimit());
        assertEquals(204, TestHost.call("PUT", "/settings/global/glance", "admin", Map.of("disabled", true, "disabledProjects", List.of("10000"))).status());
        JsonNode glance = TestHost.call("GET", "/settings/global/glance", "admin", null).json();
        assertTrue(glance.get("disabled").asBoolean());
        assertEquals("10000", glance.get("disabledProjects").get(0).asText());
        // Refusal here shows up as a 500 status, not as the JSON error the PUT endpoints answer.
        assertEquals(500, TestHost.call("GET", "/settings/global/glance", "ian", null).status());
        // Turns glance back on and sets the limit to 1000, so later tests do not see a disabled
        // glance or a limit of 700.
        TestHost.call("PUT", "/settings/global/glance", "admin", Map.of("disabled", false, "disabledProjects", List.of()));
        TestHost.call("PUT", "/settings/global/issueLimit", "admin", Map.of("value", 1000));
    }
}
