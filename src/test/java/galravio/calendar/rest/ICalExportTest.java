/*
 * Tests iCal export through the plugin's REST endpoints, called as different users through
 * TestHost. Administrators switch export on and set its window, users create, renew and delete
 * per-calendar feed secrets and choose the event fields a feed carries, and administrators page
 * through, filter and delete every user's secrets. The helpers build a BASIC calendar owned by one
 * user, unwrap error answers and read field lists. The anonymous feed itself answers 204 whatever
 * secret it is given.
 */
package galravio.calendar.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dao.ExportSecretDao;
import galravio.calendar.model.PermissionType;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.CalendarType;
import galravio.calendar.rest.v2.EventTypeDto;
import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.rest.v2.form.PermissionItemForm;
import galravio.calendar.service.CalendarService;

import host.TestHost;
import host.TestHost.Answer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

/**
 * Job 13: users make secret iCal feed URLs for their calendars; administrators switch export on,
 * set its window and manage the secrets. The feed itself answers 204: the licence check refuses.
 */
public class ICalExportTest {

    /** A BASIC calendar made by the user behind the licence check, with the given event fields. */
    static int basicCalendar(String user, String name, String... eventFields) throws Exception {
        // TestHost.as runs the block as the given user and returns its value, here the id of the
        // calendar the service creates.
        return TestHost.as(user, () -> {
            ApplicationUser owner = TestHost.user(user);
            CalendarForm form = new CalendarForm();
            form.setName(name);
            form.setColor("#336699");
            form.setType(CalendarType.BASIC);
            // The owner is the only permission holder, as ADMIN, so any other user calling later
            // has no role on the calendar.
            PermissionItemForm permission = new PermissionItemForm();
            permission.setType(PermissionType.USER);
            permission.setRole(CalendarRole.ADMIN);
            permission.setEntityKey(owner.getKey());
            form.setPermissions(List.of(permission));
            form.setEventManagerRole(CalendarRole.ADMIN);
            form.setDisplayedFields(List.of());
            // These fields become the calendar's own event fields, which a new export secret
            // starts from until the user overrides them.
            form.setEventFields(List.of(eventFields));
            form.setColorConditions(List.of());
            EventTypeDto type = new EventTypeDto();
            type.setName("Meeting");
            type.setIcon("event");
            form.setEventTypes(List.of(type));
            return TestHost.bean(CalendarService.class).createCalendar(owner, form).getId();
        });
    }

    /**
     * Refusals in this API come back as status 500 with a JSON "error" text. Checking the status
     * first makes a wrong status fail here instead of as a missing field.
     */
    private static String error(Answer answer) throws Exception {
        assertEquals(500, answer.status());
        return answer.json().get("error").asText();
    }

    /**
     * Replaces the chosen export fields of the caller's secret for the calendar with the given
     * list, sent under "value", and returns the resulting export info.
     */
    private static JsonNode fields(String user, int id, String... fields) throws Exception {
        return TestHost.call("POST", "/export/" + id + "/fields", user, Map.of("value", List.of(fields))).json();
    }

    /**
     * A set is used because the order the chosen fields come back in is not part of what is
     * tested.
     */
    private static Set<String> fieldSet(JsonNode info) {
        Set<String> result = new HashSet<>();
        info.get("eventFields").forEach(field -> result.add(field.asText()));
        return result;
    }

    @Test
    public void aUserMakesASecretFeedUrlThatAnAdministratorListsAndRemoves() throws Exception {
        assertEquals(204, TestHost.call("PUT", "/settings/export/enabled", "admin", Map.of("value", true)).status());
        assertTrue(TestHost.call("GET", "/settings/export/enabled", "alice", null).json().get("value").asBoolean());
        assertEquals(204, TestHost.call("PUT", "/settings/export/backwardPeriod", "admin", Map.of("value", 2)).status());
        assertEquals(204, TestHost.call("PUT", "/settings/export/forwardPeriod", "admin", Map.of("value", 9)).status());
        // A zero answers 204, yet the reads below still see 2, so the stored backward period stays
        // as set before.
        assertEquals(204, TestHost.call("PUT", "/settings/export/backwardPeriod", "admin", Map.of("value", 0)).status());
        assertEquals(2, TestHost.call("GET", "/settings/export/backwardPeriod", "admin", null).json().get("value").asInt());
        assertEquals(9, TestHost.call("GET", "/settings/export/forwardPeriod", "admin", null).json().get("value").asInt());

        int id = basicCalendar("alice", "Export job", "summary");
        // Before any secret is made, the info has no url and isActive is false.
        JsonNode none = TestHost.call("GET", "/export/" + id, "alice", null).json();
        assertNull(none.get("url"));
        assertFalse(none.get("isActive").asBoolean());
        JsonNode made = TestHost.call("POST", "/export/" + id, "alice", null).json();
        assertTrue(made.get("isActive").asBoolean());
        String url = made.get("url").asText();
        assertTrue(url, Pattern.matches(Pattern.quote(TestHost.get().getBaseUrl() + "/rest/galravio-calendar/latest/export/feed/")
                + "[0-9a-f-]{36}/" + id + "\\.ics", url));
        assertEquals(url, TestHost.call("GET", "/export/" + id, "alice", null).json().get("url").asText());
        // anonymous, and the licence check inside refuses: no content, with or without a valid secret
        HttpClient http = HttpClient.newHttpClient();
        // Two requests go to the feed, one with the real secret and one with a random secret, and
        // both get 204 with no content.
        for (String feed : List.of(url, url.replaceAll("feed/[^/]+/", "feed/" + UUID.randomUUID() + "/"))) {
            assertEquals(204, http.send(HttpRequest.newBuilder(URI.create(feed)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        }

        JsonNode listed = TestHost.call("GET", "/settings/export/items?calendarId=" + id, "admin", null).json();
        assertEquals(1, listed.get("total").asInt());
        JsonNode item = listed.get("items").get(0);
        assertEquals("Export job", item.get("calendarName").asText());
        assertEquals("alice", item.get("user").get("name").asText());
        // The admin list reports a non-empty last-used date for the secret.
        assertFalse(item.get("lastUsedDate").asText().isEmpty());

        // Deleting leaves the calendar without an active secret. The POST after it makes a new
        // one, so the administrator's delete by calendar and user key has something to remove.
        assertEquals(204, TestHost.call("DELETE", "/export/" + id, "alice", null).status());
        assertFalse(TestHost.call("GET", "/export/" + id, "alice", null).json().get("isActive").asBoolean());
        TestHost.call("POST", "/export/" + id, "alice", null);
        // The list is empty afterwards, so this user key is the one that owns alice's new secret.
        assertEquals(204, TestHost.call("DELETE", "/settings/export/" + id + "/JIRAUSER10100", "admin", null).status());
        assertEquals(0, TestHost.call("GET", "/settings/export/items?calendarId=" + id, "admin", null).json().get("total").asInt());
    }

    @Test
    public void chosenFieldsAreCheckedAndOutliveANewSecret() throws Exception {
        int id = basicCalendar("alice", "Export fields", "issuekey", "summary");
        // Choosing fields before the calendar has a secret is refused.
        assertEquals(500, TestHost.call("POST", "/export/" + id + "/fields", "alice", Map.of("value", List.of("status"))).status());
        JsonNode made = TestHost.call("POST", "/export/" + id, "alice", null).json();
        // A new secret carries the calendar's event fields in the calendar's order, and
        // fieldsOverridden stays false.
        assertEquals("[\"issuekey\",\"summary\"]", made.get("eventFields").toString());
        assertFalse(made.get("fieldsOverridden").asBoolean());

        assertEquals("This field is required.", error(TestHost.call("POST", "/export/" + id + "/fields", "alice", Map.of("value", List.of()))));
        // One unknown name rejects the whole list, and the message names that field.
        assertEquals("Invalid field: bogus", error(TestHost.call("POST", "/export/" + id + "/fields", "alice",
                Map.of("value", List.of("status", "bogus")))));
        JsonNode chosen = fields("alice", id, "status", "priority");
        assertTrue(chosen.get("fieldsOverridden").asBoolean());
        assertEquals(Set.of("status", "priority"), fieldSet(chosen));

        // Renewing gives a different URL but keeps the fields chosen for the old secret.
        JsonNode renewed = TestHost.call("POST", "/export/" + id, "alice", null).json();
        assertNotEquals(made.get("url").asText(), renewed.get("url").asText());
        assertTrue(renewed.get("fieldsOverridden").asBoolean());
        assertEquals(Set.of("status", "priority"), fieldSet(renewed));

        // Resetting brings back the calendar's own fields and keeps the current secret, so the URL
        // equals the renewed one.
        JsonNode reset = TestHost.call("POST", "/export/" + id + "/resetFields", "alice", null).json();
        assertFalse(reset.get("fieldsOverridden").asBoolean());
        assertEquals("[\"issuekey\",\"summary\"]", reset.get("eventFields").toString());
        assertEquals(renewed.get("url").asText(), reset.get("url").asText());
    }

    @Test
    public void theAdministratorsListPagesAndFilters() throws Exception {
        int id = basicCalendar("alice", "Export paging", "summary");
        // The loop runs for i from 0 to 100, so it writes 101 secrets straight through the DAO
        // with made-up user keys gone-000 to gone-100.
        for (int i = 0; i <= 100; i++) {
            TestHost.bean(ExportSecretDao.class).create(TestHost.bean(CalendarService.class).getCalendar(id),
                    UUID.randomUUID().toString(), String.format("gone-%03d", i), "DEFAULT");
        }
        JsonNode first = TestHost.call("GET", "/settings/export/items?calendarId=" + id, "admin", null).json();
        // With 100 items a page, 101 secrets give 2 pages. Page 0 holds 100 with hasNext true, and
        // page 1 holds the last one with hasNext false.
        assertEquals(101, first.get("total").asInt());
        assertEquals(2, first.get("pages").asInt());
        assertTrue(first.get("hasNext").asBoolean());
        assertEquals(100, first.get("items").size());
        JsonNode second = TestHost.call("GET", "/settings/export/items?page=1&calendarId=" + id, "admin", null).json();
        assertEquals(1, second.get("items").size());
        assertFalse(second.get("hasNext").asBoolean());

        // an owner Jira no longer knows is listed under the key
        JsonNode one = TestHost.call("GET", "/settings/export/items?userKey=gone-007&calendarId=" + id, "admin", null).json();
        assertEquals(1, one.get("total").asInt());
        assertEquals("gone-007", one.get("items").get(0).get("user").get("displayName").asText());
        // A blank userKey filter and no calendarId list secrets of all calendars. The check uses
        // >= because secrets from other tests may still be stored.
        assertTrue(TestHost.call("GET", "/settings/export/items?userKey=%20", "admin", null).json().get("total").asInt() >= 101);
        // Deleting by calendar and unknown user key removes one of the 101 secrets, leaving 100.
        assertEquals(204, TestHost.call("DELETE", "/settings/export/" + id + "/gone-007", "admin", null).status());
        assertEquals(100, TestHost.call("GET", "/settings/export/items?calendarId=" + id, "admin", null).json().get("total").asInt());
    }

    @Test
    public void exportIsRefusedWithoutPermissionAccessOrForExternalCalendars() throws Exception {
        int id = basicCalendar("alice", "Export refusals", "summary");
        // Neither carol nor bob holds a role on alice's calendar, so both are refused.
        assertEquals("Permission denied", error(TestHost.call("POST", "/export/" + id, "carol", null)));
        assertEquals("Permission denied", error(TestHost.call("POST", "/export/" + id, "bob", null)));
        // Export settings and the secret list are for administrators only, so alice is refused on
        // each of them.
        assertEquals("Permission denied", error(TestHost.call("PUT", "/settings/export/enabled", "alice", Map.of("value", false))));
        assertEquals("Permission denied", error(TestHost.call("PUT", "/settings/export/forwardPeriod", "alice", Map.of("value", 1))));
        assertEquals("Permission denied", error(TestHost.call("GET", "/settings/export/items", "alice", null)));
        assertEquals("Permission denied", error(TestHost.call("DELETE", "/settings/export/" + id + "/JIRAUSER10100", "alice", null)));

        // Import and a whitelist entry for the local feed server are needed before an EXTERNAL
        // calendar can be created at all.
        ICalImportTest.onlyWhitelist("DOMAIN_NAME", "http://127.0.0.1");
        String feed = IcsFeedServer.serve("/export/team.ics", "text/calendar", IcsFeedServer.file("team.ics"));
        int external = ICalImportTest.externalCalendar("alice", "Not exportable", feed);
        assertEquals("External calendars can't be exported", error(TestHost.call("POST", "/export/" + external, "alice", null)));
    }
}
