/*
 * Tests iCal import: EXTERNAL calendars whose events come from a feed served by IcsFeedServer. The
 * tests run through the REST API and the fetcher and whitelist beans. onlyWhitelist switches
 * import and the whitelist on and swaps in exactly the given entries. Every test needs those
 * entries before it can fetch. A @Before flush empties the fetch cache, because fetches, failed
 * ones included, stay cached until a flush or a whitelist change. The tests cover event expansion
 * in the user's zone, each whitelist type, redirect handling, feed type and port rules, and
 * caching.
 */
package galravio.calendar.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.external.ExternalCalendar;
import galravio.calendar.model.PermissionType;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.CalendarType;
import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.rest.v2.form.PermissionItemForm;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.ExternalCalendarFetcherService;
import galravio.calendar.service.WhitelistService;
import galravio.calendar.util.ValidationException;

import host.TestHost;
import host.TestHost.Answer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 14: an EXTERNAL calendar shows the events of an iCal feed (a local server on 127.0.0.1:80),
 * fetched only from whitelisted addresses, cached and expanded.
 */
public class ICalImportTest {

    /** An EXTERNAL calendar made by the user behind the licence check (as CalendarResource would). */
    static int externalCalendar(String user, String name, String url) throws Exception {
        // The form is built and passed to the service directly, running as the user through
        // TestHost.as, and the new calendar id is returned.
        return TestHost.as(user, () -> {
            ApplicationUser owner = TestHost.user(user);
            CalendarForm form = new CalendarForm();
            form.setName(name);
            form.setColor("#336699");
            form.setType(CalendarType.EXTERNAL);
            form.setUrl(url);
            PermissionItemForm permission = new PermissionItemForm();
            permission.setType(PermissionType.USER);
            permission.setRole(CalendarRole.ADMIN);
            permission.setEntityKey(owner.getKey());
            form.setPermissions(List.of(permission));
            form.setDisplayedFields(List.of());
            form.setEventFields(List.of("summary"));
            form.setColorConditions(List.of());
            form.setEventTypes(List.of());
            return TestHost.bean(CalendarService.class).createCalendar(owner, form).getId();
        });
    }

    /** Import on, the whitelist on and holding only the given items (type, expression, ...). */
    static void onlyWhitelist(String... items) throws Exception {
        // Items come in type/expression pairs. An odd count would make items[i + 1] throw on the
        // last pass.
        assertEquals(204, TestHost.call("POST", "/settings/import/setEnabled", "admin", Map.of("value", true)).status());
        assertEquals(204, TestHost.call("POST", "/settings/import/whitelist/setEnabled", "admin", Map.of("value", true)).status());
        // Every existing entry is deleted first, so entries left by earlier steps or tests never
        // widen what is let through. With no arguments the whitelist ends up on and empty.
        for (JsonNode item : TestHost.call("GET", "/settings/import/", "admin", null).json().get("items")) {
            assertEquals(204, TestHost.call("DELETE", "/settings/import/whitelist/" + item.get("id").asInt(), "admin", null).status());
        }
        for (int i = 0; i < items.length; i += 2) {
            assertEquals(200, addItem(items[i], items[i + 1]).status());
        }
    }

    private static Answer addItem(String type, String expression) throws Exception {
        return TestHost.call("POST", "/settings/import/whitelist", "admin", Map.of("type", type, "expression", expression));
    }

    private static ExternalCalendar fetch(String url) throws Exception {
        return TestHost.bean(ExternalCalendarFetcherService.class).fetch(url);
    }

    /**
     * Each test starts with an empty fetch cache. Without this, a result cached by an earlier test
     * could answer a fetch of the same URL.
     */
    @Before
    public void flush() throws Exception {
        TestHost.bean(ExternalCalendarFetcherService.class).flushCache();
    }

    @Test
    public void anExternalCalendarListsTheFeedsEventsInTheWindow() throws Exception {
        String url = IcsFeedServer.serve("/job/team.ics", "text/calendar", IcsFeedServer.file("team.ics"));
        onlyWhitelist("DOMAIN_NAME", "http://127.0.0.1");
        JsonNode settings = TestHost.call("GET", "/settings/import/", "admin", null).json();
        assertTrue(settings.get("enabled").asBoolean() && settings.get("whitelistEnabled").asBoolean());
        int id = externalCalendar("alice", "Team feed", url);
        // The window covers March 2030. Events are read from the calendar, and the calendar
        // fetches the feed.
        String path = "/calendar/events/" + id + "?start=2030-03-01&end=2030-03-31";

        JsonNode events = TestHost.call("GET", path, "alice", null).json();
        List<String> seen = new ArrayList<>();
        events.forEach(event -> seen.add(event.get("title").asText() + " " + event.get("start").asText() + "/" + event.get("end").asText()));
        // alice's zone is New York (UTC-5, UTC-4 from 10 March); the recurring stand-up is expanded
        assertEquals(List.of("Planning 2030-03-04T04:00:00/2030-03-04T05:00:00",
                "Stand-up 2030-03-01T03:00:00/2030-03-01T03:15:00", "Stand-up 2030-03-08T03:00:00/2030-03-08T03:15:00",
                "Stand-up 2030-03-15T04:00:00/2030-03-15T04:15:00", "Holiday 2030-03-20/2030-03-21"), seen);
        // Events come back in the order the list above shows, so index 0 is Planning and index 4
        // is the all-day Holiday.
        JsonNode planning = events.get(0);
        assertEquals("IMPORTED", planning.get("type").asText());
        assertEquals("Room 1", planning.get("location").asText());
        assertEquals("Plan the quarter", planning.get("description").asText());
        assertEquals("[{\"name\":\"Ann Lee\",\"address\":\"mailto:ann@example.com\",\"role\":\"Chair\",\"status\":\"approved\"},"
                + "{\"name\":\"Bo Kim\",\"address\":\"mailto:bo@example.com\",\"role\":\"Optional participant\",\"status\":\"declined\"}]",
                planning.get("attendees").toString());
        assertTrue(events.get(4).get("allDay").asBoolean());

        // With import off, the events call returns an empty array and explains why in the
        // X-DoItB-Warning header. Import is switched back on so the whitelist check below is what
        // refuses.
        assertEquals(204, TestHost.call("POST", "/settings/import/setEnabled", "admin", Map.of("value", false)).status());
        Answer off = TestHost.call("GET", path, "alice", null);
        assertEquals("[]", off.body());
        assertEquals("External calendars are disabled", off.response().headers().firstValue("X-DoItB-Warning").orElse(null));
        assertEquals(204, TestHost.call("POST", "/settings/import/setEnabled", "admin", Map.of("value", true)).status());

        int item = TestHost.call("GET", "/settings/import/", "admin", null).json().get("items").get(0).get("id").asInt();
        // The only entry becomes an exact match for a different URL, the feed URL plus "?other".
        // Changing the whitelist also drops the cached fetch, so the next read is checked again
        // and refused.
        Answer updated = TestHost.call("PUT", "/settings/import/whitelist/" + item, "admin", Map.of("type", "EXACT_URL", "expression", url + "?other"));
        assertEquals("EXACT_URL", updated.json().get("type").asText());
        Answer refused = TestHost.call("GET", path, "alice", null);
        assertEquals("[]", refused.body());
        assertEquals("Unable to fetch events for calendar \"Team feed\": URL is not whitelisted",
                refused.response().headers().firstValue("X-DoItB-Warning").orElse(null));
        assertEquals(204, TestHost.call("DELETE", "/settings/import/whitelist/" + item, "admin", null).status());
        assertEquals(0, TestHost.call("GET", "/settings/import/", "admin", null).json().get("items").size());
    }

    @Test
    public void eachWhitelistTypeMatchesItsOwnWay() throws Exception {
        WhitelistService whitelist = TestHost.bean(WhitelistService.class);
        String[][] cases = {
            // type, expression, a URL it lets through, a URL it stops
            {"DOMAIN_NAME", "http://127.0.0.1", "http://127.0.0.1/any/feed.ics", "https://127.0.0.1/feed.ics"},
            {"WILDCARD", "http://127.0.0.1/team-*.ics", "HTTP://127.0.0.1/TEAM-a.ics", "http://127.0.0.1/team-a.icsx"},
            // a star in the host stays in the host
            {"WILDCARD", "http://*.example.com/*", "http://cal.example.com/a/b.ics", "http://evil.test/.example.com/b.ics"},
            {"EXACT_URL", "http://127.0.0.1/exact.ics", "http://someone@127.0.0.1/exact.ics", "http://127.0.0.1/exact.ics?x=1"},
            {"REGEXP", "http://127\\.0\\.0\\.1/re/[a-z]+\\.ics", "http://127.0.0.1/re/feed.ics", "http://127.0.0.1/re/Feed.ics"},
        };
        // Each case resets the whitelist to that one entry, then checks one URL that passes and
        // one that is stopped.
        for (String[] item : cases) {
            onlyWhitelist(item[0], item[1]);
            assertTrue(item[0], whitelist.isWhitelisted(item[2]));
            assertFalse(item[0], whitelist.isWhitelisted(item[3]));
        }
        // An enabled, empty whitelist stops every URL. Switching the whitelist off lets any URL
        // through.
        onlyWhitelist();
        assertFalse(whitelist.isWhitelisted("http://127.0.0.1/feed.ics"));
        assertEquals(204, TestHost.call("POST", "/settings/import/whitelist/setEnabled", "admin", Map.of("value", false)).status());
        assertTrue(whitelist.isWhitelisted("http://anywhere.example/feed.ics"));
        // The whitelist is switched back on and emptied, so the final count of 0 shows that none
        // of the invalid additions below was stored.
        onlyWhitelist();

        assertEquals("Invalid format", addItem("DOMAIN_NAME", "http://127.0.0.1/feed.ics").json().get("error").asText());
        assertEquals("Scheme is required", addItem("DOMAIN_NAME", "127.0.0.1").json().get("error").asText());
        // The REGEXP expression is compiled when it is added, and the compile error's message
        // comes back as the error.
        assertTrue(addItem("REGEXP", "(feed").json().get("error").asText().startsWith("Unclosed group"));
        // Without a type, the entry is refused as "Required".
        assertEquals("Required", TestHost.call("POST", "/settings/import/whitelist", "admin", Map.of("expression", "x")).json().get("error").asText());
        assertEquals("Permission denied", TestHost.call("POST", "/settings/import/whitelist", "alice",
                Map.of("type", "REGEXP", "expression", ".*")).json().get("error").asText());
        assertEquals(0, TestHost.call("GET", "/settings/import/", "admin", null).json().get("items").size());
    }

    @Test
    public void aRedirectIsFollowedOnceAndCheckedAgainstTheWhitelist() throws Exception {
        onlyWhitelist("DOMAIN_NAME", "http://127.0.0.1");
        String feed = IcsFeedServer.serve("/redirect/team.ics", "text/calendar", IcsFeedServer.file("team.ics"));
        // A single 302 to a whitelisted feed is followed, and the four events of the feed are
        // read.
        String once = IcsFeedServer.redirect("/redirect/once", 302, feed);
        assertEquals(4, fetch(once).getEvents().size());
        // A redirect to another redirect is not followed a second time, so the fetch fails.
        assertEquals("Unable to fetch calendar data", fetch(IcsFeedServer.redirect("/redirect/twice", 301, once)).getError());
        // a relative Location has no scheme, so the whitelist stops it
        assertEquals("URL is not whitelisted", fetch(IcsFeedServer.redirect("/redirect/relative", 307, "/redirect/team.ics")).getError());
        assertEquals("URL is not whitelisted", fetch(IcsFeedServer.redirect("/redirect/away", 308, "http://localhost/redirect/team.ics")).getError());
        // A 303 is not followed, although its target is the whitelisted feed.
        assertEquals("Unable to fetch calendar data", fetch(IcsFeedServer.redirect("/redirect/other", 303, feed)).getError());
    }

    @Test
    public void aFeedNeedsACalendarTypeOrAnIcsPathAndPort80() throws Exception {
        // The star after the host lets any path and any port through. So the failures below come
        // from the fetcher's own rules, not from the whitelist.
        onlyWhitelist("WILDCARD", "http://127.0.0.1*");
        String team = IcsFeedServer.file("team.ics");
        // A text/calendar type with parameters, or an .ics path with text/plain, is enough for the
        // fetch to succeed.
        assertTrue(fetch(IcsFeedServer.serve("/type/feed", "text/calendar; charset=utf-8", team)).isSuccessful());
        assertTrue(fetch(IcsFeedServer.serve("/type/feed.ics", "text/plain", team)).isSuccessful());
        // an event with no SUMMARY and no UID is kept, untitled
        ExternalCalendar untitled = fetch(IcsFeedServer.serve("/type/untitled.ics", "text/calendar",
                team.replace("UID:planning-1@team\r\n", "").replace("SUMMARY:Planning\r\n", "")));
        assertTrue(untitled.isSuccessful());
        assertNull(untitled.getEvents().get(0).getTitle());
        // text/plain on a non-.ics path fails. A 404 fails as well, and so does a port other than
        // 80, even with the whitelist allowing it.
        assertEquals("Unable to fetch calendar data", fetch(IcsFeedServer.serve("/type/feed.txt", "text/plain", team)).getError());
        assertEquals("Unable to fetch calendar data", fetch("http://127.0.0.1/type/missing.ics").getError());
        assertEquals("Unable to fetch calendar data", fetch("http://127.0.0.1:8080/type/feed.ics").getError());
        try {
            // Creating the calendar already refuses port 8080, with a ValidationException on the
            // url field.
            externalCalendar("alice", "Other port", "http://127.0.0.1:8080/type/feed.ics");
            fail("a feed on port 8080 was accepted");
        } catch (ValidationException e) {
            assertEquals("url", e.getField());
        }
    }

    @Test
    public void fetchesAreCachedUntilAFlushOrAWhitelistChange() throws Exception {
        onlyWhitelist("DOMAIN_NAME", "http://127.0.0.1");
        String team = IcsFeedServer.file("team.ics");
        String url = IcsFeedServer.serve("/cache/team.ics", "text/calendar", team);
        assertEquals("Planning", fetch(url).getEvents().get(0).getTitle());
        // The server now answers the changed text, but the fetch still returns "Planning" from the
        // cache. The hit count of 1 shows the server was asked only once.
        IcsFeedServer.serve("/cache/team.ics", "text/calendar", team.replace("Planning", "Replanned"));
        assertEquals("Planning", fetch(url).getEvents().get(0).getTitle());
        assertEquals(1, IcsFeedServer.hits("/cache/team.ics"));
        // Only an administrator may flush. After the flush, the next fetch goes to the server
        // again and sees "Replanned".
        assertEquals("Permission denied", TestHost.call("POST", "/settings/import/flushCache", "alice", null).json().get("error").asText());
        assertEquals(204, TestHost.call("POST", "/settings/import/flushCache", "admin", null).status());
        assertEquals("Replanned", fetch(url).getEvents().get(0).getTitle());
        assertEquals(2, IcsFeedServer.hits("/cache/team.ics"));

        // a failed fetch is cached too, until the whitelist changes
        String late = "http://127.0.0.1/cache/late.ics";
        // Nothing is served at this path yet, so the fetch fails, and the failure is cached.
        // Serving the file does not help until adding an unrelated entry changes the whitelist.
        assertFalse(fetch(late).isSuccessful());
        IcsFeedServer.serve("/cache/late.ics", "text/calendar", team);
        assertFalse(fetch(late).isSuccessful());
        assertEquals(200, addItem("EXACT_URL", "http://127.0.0.1/unused.ics").status());
        assertTrue(fetch(late).isSuccessful());
    }
}
