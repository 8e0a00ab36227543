/*
 * Tests the service-desk customer portal path. System administrators offer calendars through
 * /settings/jsm, and customers then read them at /calendar/events/jsm/{id} with editing off and
 * private details removed. basicCalendar and demoCalendar build calendars as admin through the
 * services, offer posts the setting, and events reads March 2027. Offers count against a shared
 * limit, so tests that offer a calendar remove it again in finally blocks. The last test builds
 * its own DelegatingJsmHelper to follow the service-desk plugin being switched on.
 */
package galravio.calendar.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dao.JsmCalendarDao;
import galravio.calendar.dto.event.EditMode;
import galravio.calendar.dto.event.EventForm;
import galravio.calendar.jsm.DelegatingJsmHelper;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.CalendarType;
import galravio.calendar.rest.v2.EventTypeDto;
import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.CustomEventService;

import host.HostPlugins;
import host.TestHost;
import host.TestHost.Answer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

/**
 * Job 17: a system administrator offers calendars to service-desk customers (carol, a customer of
 * the data file's desk), who read them in the portal.
 */
public class JsmCalendarsTest {

    /** A PROJECT calendar of DEMO on due dates showing the assignee, made by admin behind the licence check. */
    private static int demoCalendar() throws Exception {
        // With no permissions set, the calendar is reachable only through its owner or an offer.
        // Assignee and reporter are among the displayed fields so the portal test can check they
        // are removed.
        return TestHost.as("admin", () -> {
            CalendarForm form = new CalendarForm();
            form.setName("Demo due dates");
            form.setColor("#336699");
            form.setType(CalendarType.PROJECT);
            form.setProject("10000");
            form.setEventStart("duedate");
            form.setPermissions(List.of());
            form.setDisplayedFields(List.of("assignee", "reporter"));
            form.setEventFields(List.of("summary", "assignee"));
            form.setColorConditions(List.of());
            return TestHost.bean(CalendarService.class).createCalendar(TestHost.user("admin"), form).getId();
        });
    }

    /** A BASIC calendar made by admin behind the licence check, with one custom event on 2027-03-10 if named. */
    public static int basicCalendar(String name, String event) throws Exception {
        // Runs wholly as admin, because both the calendar and the optional event are created by
        // admin.
        return TestHost.as("admin", () -> {
            ApplicationUser admin = TestHost.user("admin");
            CalendarForm form = new CalendarForm();
            form.setName(name);
            form.setColor("#336699");
            form.setType(CalendarType.BASIC);
            form.setEventsEnabled(true);
            form.setPermissions(List.of());
            form.setDisplayedFields(List.of());
            form.setEventFields(List.of("summary"));
            // Only calendar admins may manage its events, so portal readers cannot edit them.
            form.setEventManagerRole(CalendarRole.ADMIN);
            form.setColorConditions(List.of());
            EventTypeDto type = new EventTypeDto();
            type.setName("Meeting");
            type.setIcon("meeting");
            form.setEventTypes(List.of(type));
            int id = TestHost.bean(CalendarService.class).createCalendar(admin, form).getId();
            if (event != null) {
                EventForm eventForm = new EventForm();
                eventForm.setCalendarId(id);
                // The event type is read back from the stored calendar, because its id exists only
                // after createCalendar.
                eventForm.setTypeId(TestHost.bean(CalendarService.class).getCalendar(admin, id).getEventTypes().get(0).getId());
                eventForm.setName(event);
                eventForm.setLocation("Room 1");
                eventForm.setDescription("Agenda");
                eventForm.setUserKeys(List.of("JIRAUSER10100"));
                eventForm.setAllDay(true);
                // parseDates must run after the date strings are set, since it turns them into the
                // dates createEvent uses.
                eventForm.setStartDateVal("2027-03-10");
                eventForm.setEndDateVal("2027-03-10");
                eventForm.setEditMode(EditMode.ALL);
                eventForm.parseDates();
                TestHost.bean(CustomEventService.class).createEvent(admin, TestHost.bean(CalendarService.class).getCalendar(id), eventForm);
            }
            return id;
        });
    }

    private static Answer offer(String user, int calendarId) throws Exception {
        return TestHost.call("POST", "/settings/jsm/calendar", user, Map.of("calendarId", calendarId));
    }

    private static Answer events(String user, int calendarId) throws Exception {
        // The March 2027 range covers the one event, dated 2027-03-10.
        return TestHost.call("GET", "/calendar/events/jsm/" + calendarId + "?start=2027-03-01&end=2027-03-31", user, null);
    }

    @Test
    public void customersReadOfferedCalendarsReadOnly() throws Exception {
        int offered = basicCalendar("Support hours", "Maintenance window");
        int other = basicCalendar("Internal", null);
        assertEquals(204, offer("admin", offered).status());
        assertTrue(TestHost.call("GET", "/settings/jsm/calendar", "admin", null).body().contains("\"Support hours\""));
        // Turns the portal panel on and the menu off, and the configuration read below confirms
        // both values.
        assertEquals(204, TestHost.call("POST", "/settings/jsm/panel", "admin", Map.of("value", true)).status());
        assertEquals(204, TestHost.call("POST", "/settings/jsm/menu", "admin", Map.of("value", false)).status());
        JsonNode configuration = TestHost.call("GET", "/settings/jsm", "admin", null).json();
        assertTrue(configuration.get("panel").asBoolean());
        assertFalse(configuration.get("menu").asBoolean());

        // carol, a customer, gets the portal metadata: zone UTC, first day of week "7", and the
        // host's base URL.
        JsonNode meta = TestHost.call("GET", "/jsm/metaData", "carol", null).json();
        assertEquals("UTC", meta.get("time-zone").asText());
        assertEquals("7", meta.get("first-day-of-week").asText());
        assertEquals(TestHost.get().getBaseUrl(), meta.get("jira-url").asText());
        assertEquals("[]", TestHost.call("GET", "/jsm/calendars", "carol", null).body());

        Answer answer = events("carol", offered);
        assertEquals(answer.body(), 200, answer.status());
        assertEquals(1, answer.json().size());
        JsonNode event = answer.json().get(0);
        assertEquals("Maintenance window", event.get("title").asText());
        // The offered event comes back read-only, and its description, location and invited users
        // are withheld from the customer.
        assertFalse(event.get("editable").asBoolean());
        assertTrue(event.path("description").isNull() || event.path("description").isMissingNode());
        assertTrue(event.path("location").isNull() || event.path("location").isMissingNode());
        assertEquals(0, event.get("users").size());

        // A calendar that was never offered, and an offered one read by alice, who is not a
        // customer, are both refused with the same message.
        assertEquals("You can't access this calendar", events("carol", other).json().get("error").asText());
        assertEquals("You can't access this calendar", events("alice", offered).json().get("error").asText());
        assertEquals("{}", TestHost.call("GET", "/jsm/metaData", "alice", null).body());

        assertEquals(204, TestHost.call("DELETE", "/settings/jsm/calendar/" + offered, "admin", null).status());
        // Once the offer is deleted, the customer's read fails with a server error.
        assertEquals(500, events("carol", offered).status());
    }

    @Test
    public void issueEventsGoToAgentsWithJiraAccessWithoutAssignee() throws Exception {
        int calendar = demoCalendar();
        offer("admin", calendar);
        try {
            String range = calendar + "?start=2026-12-01&end=2026-12-31";
            // The normal endpoint shows the assignee to admin, which makes the later check on the
            // portal endpoint meaningful.
            assertTrue(TestHost.call("GET", "/calendar/events/" + range, "admin", null).body().contains("\"assignee\""));
            JsonNode events = TestHost.call("GET", "/calendar/events/jsm/" + range, "admin", null).json();
            assertTrue(events.toString().contains("\"ISSUE\""));
            for (JsonNode event : events) {
                // On the portal path issue events cannot be dragged, and the assignee and reporter
                // are removed even for an agent.
                assertFalse(event.get("startEditable").asBoolean());
                assertFalse(event.path("displayFields").has("assignee") || event.path("displayFields").has("reporter"));
            }
            // carol lacks Jira access, so she gets no issue events from the same calendar.
            assertEquals("[]", TestHost.call("GET", "/calendar/events/jsm/" + range, "carol", null).body());
        } finally {
            // The offer is removed so it does not count against the limit in other tests.
            TestHost.call("DELETE", "/settings/jsm/calendar/" + calendar, "admin", null);
        }
    }

    @Test
    public void onlySystemAdministratorsConfigureAndTenCalendarsAtMost() throws Exception {
        int calendar = basicCalendar("Offer limit", null);
        // ian is not a system administrator, so offering and reading the settings both fail.
        assertEquals(500, offer("ian", calendar).status());
        assertEquals(500, TestHost.call("GET", "/settings/jsm", "ian", null).status());
        JsmCalendarDao dao = TestHost.bean(JsmCalendarDao.class);
        List<Integer> added = new ArrayList<>();
        try {
            // Offers are added until the DAO counts 10, however many earlier tests left, so the
            // next offer hits the limit.
            while (dao.countAll() < 10) {
                int id = basicCalendar("Offered " + added.size(), null);
                assertEquals(204, offer("admin", id).status());
                added.add(id);
            }
            Answer refused = offer("admin", calendar);
            assertEquals("Too many calendars", refused.json().get("error").asText());
        } finally {
            // Only the offers made here are withdrawn. The refused calendar was never offered.
            for (int id : added) {
                TestHost.call("DELETE", "/settings/jsm/calendar/" + id, "admin", null);
            }
        }
    }

    @Test
    public void helperIsAbsentUntilTheServiceDeskPluginIsEnabled() throws Exception {
        HostPlugins plugins = TestHost.bean(HostPlugins.class);
        plugins.setServiceDeskEnabled(false);
        // The test host's plugin bean serves as both constructor arguments.
        DelegatingJsmHelper helper = new DelegatingJsmHelper(plugins, plugins);
        try {
            helper.afterPropertiesSet();
            // While the plugin is disabled the helper is empty. Enabling it afterwards makes get()
            // present without calling afterPropertiesSet again.
            assertFalse(helper.get().isPresent());
            plugins.setServiceDeskEnabled(true);
            assertTrue(helper.get().get().hasAvailableServiceDesks(TestHost.user("carol")));
            assertFalse(helper.get().get().hasAvailableServiceDesks(TestHost.user("alice")));
        } finally {
            // destroy releases the helper, and the plugin is switched back on for later tests.
            helper.destroy();
            plugins.setServiceDeskEnabled(true);
        }
    }
}
