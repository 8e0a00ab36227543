/*
 * Tests for custom events: they are written by calling CustomEventService as the acting user
 * inside TestHost.as, then read back through the REST event list, event info and issue glance
 * endpoints. Test JSON is written with single quotes and read by a mapper taken from the REST JSON
 * provider. calendar makes a BASIC calendar and returns its id with its one event type id. create,
 * update and delete wrap the service calls, while list and id read events back for assertions. The
 * tests cover time zones per viewer, recurrence expansion, single/following/all edits,
 * manager-only writes, field refusals, the issue glance lists, and the glance display condition.
 */
package galravio.calendar.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.event.EditMode;
import galravio.calendar.dto.event.EventDatesForm;
import galravio.calendar.dto.event.EventForm;
import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.CustomEventService;
import galravio.calendar.service.PluginDataService;
import galravio.calendar.util.ValidationException;
import galravio.calendar.web.IssueGlanceCondition;

import host.TestHost;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * Jobs 7 and 8: custom events with recurrence, written behind the licence check through
 * CustomEventService as the resources call it, read over REST; and the issue glance.
 */
public class CustomEventsTest {
    /** Reads bodies as the REST provider does (Jackson and JAXB annotations). */
    private static final ObjectMapper FORMS = new JacksonJaxbJsonProvider().locateMapper(Object.class, MediaType.APPLICATION_JSON_TYPE);

    /** JSON written with ' for ". */
    private static <T> T form(String json, Class<T> type) throws Exception {
        // Every single quote becomes a double quote, so test values must not contain an
        // apostrophe.
        return FORMS.readValue(json.replace('\'', '"'), type);
    }

    /** A BASIC calendar of alice (ADMIN), bob on it as USER when asked; answers {calendar id, event type id}. */
    static int[] calendar(String name, String eventManagers, boolean withBob) throws Exception {
        // The name is spliced into the JSON as is. eventManagers becomes eventManagerRole, and
        // withBob adds JIRAUSER10101 with the USER role.
        CalendarForm form = form("{'name':'" + name + "','type':'BASIC','color':'#3366cc','displayedFields':[],'eventFields':['summary'],"
                + "'colorConditions':[],'eventManagerRole':'" + eventManagers + "','eventTypes':[{'name':'Meeting','icon':'meeting'}],"
                + "'permissions':[{'type':'USER','role':'ADMIN','entityKey':'JIRAUSER10100'}"
                + (withBob ? ",{'type':'USER','role':'USER','entityKey':'JIRAUSER10101'}" : "") + "]}", CalendarForm.class);
        int id = TestHost.as("alice", () -> TestHost.bean(CalendarService.class).createCalendar(TestHost.user("alice"), form)).getId();
        // This returns {calendar id, event type id}. The calendar has one type, "Meeting", so
        // index 0 is it.
        return new int[]{id, TestHost.call("GET", "/custom-event/type/forCalendar/" + id, "alice", null).json().get(0).get("id").asInt()};
    }

    private static CustomEventService events() throws Exception {
        return TestHost.bean(CustomEventService.class);
    }

    /** POST /custom-event behind its licence check. */
    static void create(String user, int[] calendar, String fields) throws Exception {
        // Every create uses editMode ALL. The caller's fields are appended after calendarId and
        // typeId.
        EventForm form = form("{'calendarId':" + calendar[0] + ",'typeId':" + calendar[1] + ",'editMode':'ALL'," + fields + "}", EventForm.class);
        // The form's date strings are parsed before the service sees it. The move form in the edit
        // test gets the same step.
        form.parseDates();
        TestHost.as(user, () -> {
            ApplicationUser who = TestHost.user(user);
            // The calendar object is loaded as the same user and passed to createEvent along with
            // the form.
            events().createEvent(who, TestHost.bean(CalendarService.class).getCalendarObject(who, calendar[0]), form);
            return null;
        });
    }

    /** PUT /custom-event/{id} behind its licence check. */
    static void update(String user, int id, int[] calendar, String fields) throws Exception {
        // Unlike create, no editMode is fixed here, so the caller supplies editMode and, for
        // SINGLE or FOLLOWING, editOccurrence.
        EventForm form = form("{'calendarId':" + calendar[0] + ",'typeId':" + calendar[1] + "," + fields + "}", EventForm.class);
        form.parseDates();
        TestHost.as(user, () -> {
            events().updateEvent(TestHost.user(user), id, form);
            return null;
        });
    }

    /**
     * For EditMode.ALL the occurrence is null. For SINGLE it is the occurrence number.
     */
    static void delete(String user, int id, EditMode mode, Long occurrence) throws Exception {
        TestHost.as(user, () -> {
            events().deleteEvent(TestHost.user(user), id, mode, occurrence);
            return null;
        });
    }

    static JsonNode listed(String user, int[] calendar, String start, String end) throws Exception {
        // Start and end go straight into the query, so ISO dates are expected.
        return TestHost.call("GET", "/calendar/events/" + calendar[0] + "?start=" + start + "&end=" + end, user, null).json();
    }

    /** The event list as "title start", in start order. */
    static List<String> list(String user, int[] calendar, String start, String end) throws Exception {
        List<String> result = new ArrayList<>();
        // Each entry reads "title start". An all-day event's start is a date; a timed event's
        // start is a date and time.
        listed(user, calendar, start, end).forEach(event -> result.add(event.get("title").asText() + " " + event.get("start").asText()));
        // This sorts by the text after the last space, that is the start. ISO strings compare
        // correctly as text: "2031-03-04T10:00:00" sorts before "2031-03-05". List.sort is stable,
        // so equal starts keep their listed order.
        result.sort((a, b) -> a.substring(a.lastIndexOf(' ')).compareTo(b.substring(b.lastIndexOf(' '))));
        return result;
    }

    /** The stored id of the (first) event of that title. */
    static int id(int[] calendar, String title) throws Exception {
        // This searches a wide window as alice and returns originalId, so for a recurring event it
        // gives the series id, not an occurrence.
        for (JsonNode event : listed("alice", calendar, "2000-01-01", "2040-01-01")) {
            if (event.get("title").asText().equals(title)) {
                return event.get("originalId").asInt();
            }
        }
        throw new AssertionError("No event " + title);
    }

    /** The refused field of a ValidationException, or the exception's class. */
    private static String refusal(Callable<?> work) {
        // This answers "accepted" if the work succeeds, the refused field for a
        // ValidationException, or the simple class name of any other exception, such as
        // "SecurityException".
        try {
            work.call();
            return "accepted";
        } catch (ValidationException e) {
            return e.getField();
        } catch (Exception e) {
            return e.getClass().getSimpleName();
        }
    }

    @Test
    public void customEventsAreWrittenBehindTheLicenceAndListedInEachViewersZone() throws Exception {
        // Alice manages the calendar as ADMIN. Bob is a plain USER, so he can read events but, as
        // checked below, not edit them.
        int[] calendar = calendar("Events job", "ADMIN", true);
        create("alice", calendar, "'name':'Planning','startDate':'2031-03-04','startTime':'10:00','endDate':'2031-03-04','endTime':'11:00',"
                + "'location':'Room 1','userKeys':['JIRAUSER10100','JIRAUSER10101'],'eventIssues':[{'issueKey':'DEMO-2'}]");
        create("alice", calendar, "'name':'Offsite','allDay':true,'startDate':'2031-03-05','endDate':'2031-03-06'");

        // Alice sees Planning at 10:00 in her own zone. The all-day Offsite lists a bare date.
        assertEquals(List.of("Planning 2031-03-04T10:00:00", "Offsite 2031-03-05"), list("alice", calendar, "2031-03-01", "2031-03-31"));
        JsonNode planning = listed("bob", calendar, "2031-03-01", "2031-03-31").get(0);
        // Bob sees the same event at 15:00, so the list is rendered in each viewer's zone.
        assertEquals("2031-03-04T15:00:00", planning.get("start").asText());
        // Users come back in userKeys order, so index 1 is bob.
        assertEquals("bob", planning.get("users").get(1).get("name").asText());
        assertEquals("DEMO-2", planning.get("issues").get(0).get("key").asText());
        // Offsite was saved ending 2031-03-06, but the list shows 2031-03-07, the day after its
        // last day.
        assertEquals("2031-03-07", listed("bob", calendar, "2031-03-01", "2031-03-31").get(1).get("end").asText());

        int id = planning.get("originalId").asInt();
        JsonNode info = TestHost.call("GET", "/custom-event/" + id + "/info", "bob", null).json();
        assertEquals("Room 1", info.get("location").asText());
        // Bob is not an event manager here, so the info marks the event not editable.
        assertFalse(info.get("editable").asBoolean());
        // The stored start time reads back as entered in alice's zone.
        assertEquals("10:00:00", TestHost.call("GET", "/custom-event/" + id, "alice", null).json().get("startTime").asText());
        // A direct REST POST is refused by the licence check; the tests therefore call the service
        // directly.
        assertEquals("License is invalid", TestHost.call("POST", "/custom-event", "alice", Map.of("name", "x")).json().get("error").asText());
    }

    @Test
    public void eachRecurrenceRuleExpandsToItsOccurrences() throws Exception {
        int[] calendar = calendar("Recurrence rules", "USER", false);
        // Every second day, five times from 03-03: 03, 05, 07, 09, 11.
        create("alice", calendar, "'name':'Daily','startDate':'2031-03-03','startTime':'09:00','endDate':'2031-03-03','endTime':'09:30',"
                + "'recurrence':{'type':'DAILY','interval':2,'endType':'OCCURRENCE','endAfter':5}");
        // Mondays and Thursdays up to and including 03-20 give six occurrences: 03, 06, 10, 13,
        // 17, 20.
        create("alice", calendar, "'name':'Weekly','startDate':'2031-03-03','startTime':'14:00',"
                + "'recurrence':{'type':'WEEKLY','interval':1,'weekDays':['MONDAY','THURSDAY'],'endType':'DATE','endDate':'2031-03-20'}");
        create("alice", calendar, "'name':'Monthly','allDay':true,'startDate':'2031-01-15','recurrence':{'type':'MONTHLY','interval':1,'endType':'OCCURRENCE','endAfter':3}");
        // A series that never ends is cut by the view. The view ends 2033-12-31, so three February
        // dates show.
        create("alice", calendar, "'name':'Yearly','allDay':true,'startDate':'2031-02-10','recurrence':{'type':'YEARLY','interval':1,'endType':'NEVER'}");

        List<String> all = list("alice", calendar, "2031-01-01", "2033-12-31");
        assertEquals(List.of("Daily 2031-03-03T09:00:00", "Daily 2031-03-05T09:00:00", "Daily 2031-03-07T09:00:00",
                "Daily 2031-03-09T09:00:00", "Daily 2031-03-11T09:00:00"), only(all, "Daily"));
        assertEquals(List.of("Weekly 2031-03-03T14:00:00", "Weekly 2031-03-06T14:00:00", "Weekly 2031-03-10T14:00:00",
                "Weekly 2031-03-13T14:00:00", "Weekly 2031-03-17T14:00:00", "Weekly 2031-03-20T14:00:00"), only(all, "Weekly"));
        // the last occurrence, late on the end date, is found by a view of that day alone
        assertEquals(List.of("Weekly 2031-03-20T14:00:00"), only(list("alice", calendar, "2031-03-20", "2031-03-21"), "Weekly"));
        assertEquals(List.of("Monthly 2031-01-15", "Monthly 2031-02-15", "Monthly 2031-03-15"), only(all, "Monthly"));
        assertEquals(List.of("Yearly 2031-02-10", "Yearly 2032-02-10", "Yearly 2033-02-10"), only(all, "Yearly"));
    }

    /**
     * Matching on title plus a space keeps, say, "Daily" apart from a longer title that starts the
     * same way.
     */
    private static List<String> only(List<String> events, String title) {
        return events.stream().filter(it -> it.startsWith(title + " ")).toList();
    }

    @Test
    public void oneFollowingOrAllOccurrencesAreEditedMovedAndDeleted() throws Exception {
        int[] calendar = calendar("Edit modes", "USER", false);
        // Six daily occurrences from 04-07 to 04-12. Occurrences are numbered from 1, so
        // occurrence 2 is 04-08.
        String rule = "'recurrence':{'type':'DAILY','interval':1,'endType':'OCCURRENCE','endAfter':6}";
        create("alice", calendar, "'name':'Standup','startDate':'2031-04-07','startTime':'09:00','endDate':'2031-04-07','endTime':'09:30'," + rule);
        int series = id(calendar, "Standup");

        // This renames and retimes only occurrence 2 (04-08), which becomes "Late" at 11:00.
        update("alice", series, calendar, "'name':'Late','startDate':'2031-04-08','startTime':'11:00','editMode':'SINGLE','editOccurrence':2");
        // This moves only occurrence 3 (04-09) to 08:00, through moveEvent rather than
        // updateEvent.
        EventDatesForm move = form("{'startDate':'2031-04-09','startTime':'08:00','allDay':false,'editMode':'SINGLE','editOccurrence':3}", EventDatesForm.class);
        move.parseDates();
        TestHost.as("alice", () -> {
            events().moveEvent(TestHost.user("alice"), series, move);
            return null;
        });
        // FOLLOWING from occurrence 5 (04-11) replaces the rest of the series with "New", two days
        // from 04-11. Occurrence 6 (04-12) therefore comes from the new rule.
        update("alice", series, calendar, "'name':'New','startDate':'2031-04-11','startTime':'10:00','editMode':'FOLLOWING','editOccurrence':5,"
                + "'recurrence':{'type':'DAILY','interval':1,'endType':'OCCURRENCE','endAfter':2}");
        // This deletes only occurrence 4 (04-10), so the list below has no event that day.
        delete("alice", series, EditMode.SINGLE, 4L);
        assertEquals(List.of("Standup 2031-04-07T09:00:00", "Late 2031-04-08T11:00:00", "Standup 2031-04-09T08:00:00",
                "New 2031-04-11T10:00:00", "New 2031-04-12T10:00:00"), list("alice", calendar, "2031-04-01", "2031-04-30"));

        // An ALL edit with a four-day rule changes only the unmodified first occurrence, to
        // "Daily" at 09:15. Late, the moved 04-09, the deleted 04-10 and the New events all stay
        // as they were.
        update("alice", series, calendar, "'name':'Daily','startDate':'2031-04-07','startTime':'09:15','editMode':'ALL',"
                + "'recurrence':{'type':'DAILY','interval':1,'endType':'OCCURRENCE','endAfter':4}");
        assertEquals(List.of("Daily 2031-04-07T09:15:00", "Late 2031-04-08T11:00:00", "Standup 2031-04-09T08:00:00",
                "New 2031-04-11T10:00:00", "New 2031-04-12T10:00:00"), list("alice", calendar, "2031-04-01", "2031-04-30"));

        // Deleting ALL removes the series and its single-occurrence changes. The New events made
        // by the FOLLOWING edit remain.
        delete("alice", series, EditMode.ALL, null);
        assertEquals(List.of("New 2031-04-11T10:00:00", "New 2031-04-12T10:00:00"), list("alice", calendar, "2031-04-01", "2031-04-30"));
    }

    @Test
    public void onlyEventManagersChangeEventsAndBadInputIsRefused() throws Exception {
        // Managers are ADMIN, and bob is only a USER on this calendar.
        int[] calendar = calendar("Managers", "ADMIN", true);
        String event = "'name':'Kept','startDate':'2031-05-05','startTime':'10:00'";
        // Bob's create, delete and update are each refused with a SecurityException.
        assertEquals("SecurityException", refusal(() -> { create("bob", calendar, event); return null; }));
        create("alice", calendar, event);
        int kept = id(calendar, "Kept");
        assertEquals("SecurityException", refusal(() -> { delete("bob", kept, EditMode.ALL, null); return null; }));
        assertEquals("SecurityException", refusal(() -> { update("bob", kept, calendar, event + ",'editMode':'ALL'"); return null; }));

        String bad = "'name':'Bad','startDate':'2031-05-05','startTime':'10:00'";
        // An end before the start is refused on endDate.
        assertEquals("endDate", refusal(() -> { create("alice", calendar, bad + ",'endDate':'2031-05-05','endTime':'09:00'"); return null; }));
        // An unknown user key is refused on users.
        assertEquals("users", refusal(() -> { create("alice", calendar, bad + ",'userKeys':['nobody']"); return null; }));
        // An unknown issue key is refused on issues.
        assertEquals("issues", refusal(() -> { create("alice", calendar, bad + ",'eventIssues':[{'issueKey':'NOPE-1'}]"); return null; }));
        // Here bob is an event manager, on a calendar whose managers are USER, yet linking OPS-1
        // is still refused on issues.
        assertEquals("issues", refusal(() -> { create("bob", calendar("Bob manages", "USER", true), bad + ",'eventIssues':[{'issueKey':'OPS-1'}]"); return null; }));
        // A WEEKLY rule with no week days is refused on recurrence.weekDays.
        assertEquals("recurrence.weekDays", refusal(() -> { create("alice", calendar, bad + ",'recurrence':{'type':'WEEKLY','interval':1,'endType':'NEVER'}"); return null; }));
        // A recurrence end date before the event's start is refused on recurrence.endDate.
        assertEquals("recurrence.endDate", refusal(() -> { create("alice", calendar, bad
                + ",'recurrence':{'type':'DAILY','interval':1,'endType':'DATE','endDate':'2031-05-01'}"); return null; }));
        // Only the first event is stored. None of the refused writes left an event behind.
        assertEquals(List.of("Kept 2031-05-05T10:00:00"), list("alice", calendar, "2031-05-01", "2031-05-31"));
    }

    @Test
    public void theIssueGlanceListsUpcomingAndPastLinkedEventsInDateOrder() throws Exception {
        // Bob is on the shared calendar but not on the own one, so his glance leaves out
        // "Private".
        int[] shared = calendar("Glance shared", "USER", true);
        int[] own = calendar("Glance own", "USER", false);
        // Dates are taken as today in America/New_York, so the expected glance dates match the
        // dates the events are created with.
        LocalDate today = LocalDate.now(ZoneId.of("America/New_York"));
        String link = ",'eventIssues':[{'issueKey':'DEMO-3'}]";
        create("alice", shared, "'name':'Later','startDate':'" + today.plusDays(9) + "','startTime':'08:00'" + link);
        create("alice", shared, "'name':'Sooner','startDate':'" + today.plusDays(3) + "','startTime':'17:00'" + link);
        // A weekly series that began 13 days ago, on tomorrow's weekday (-13 days falls on the
        // same weekday as +1). It is expected only in the upcoming list, at tomorrow's occurrence.
        create("alice", shared, "'name':'Weekly','startDate':'" + today.minusDays(13) + "','startTime':'12:00'" + link
                + ",'recurrence':{'type':'WEEKLY','interval':1,'weekDays':['" + today.plusDays(1).getDayOfWeek() + "'],'endType':'NEVER'}");
        create("alice", shared, "'name':'Done','startDate':'" + today.minusDays(5) + "','startTime':'08:00'" + link);
        // Two all-day days, -20 and -19. The past list shows it once, at -19.
        create("alice", shared, "'name':'Old','allDay':true,'startDate':'" + today.minusDays(20) + "'" + link
                + ",'recurrence':{'type':'DAILY','interval':1,'endType':'OCCURRENCE','endAfter':2}");
        create("alice", own, "'name':'Private','startDate':'" + today.plusDays(2) + "','startTime':'09:00'" + link);
        // all-day days are stepped in UTC, not in alice's zone west of it
        LocalDate monday = today.minusWeeks(6).with(DayOfWeek.MONDAY);
        // Mondays and Wednesdays ending on monday+9, a Wednesday. The past list expects only that
        // last day, proving the final occurrence is counted.
        create("alice", shared, "'name':'Pair','allDay':true,'startDate':'" + monday + "'" + link
                + ",'recurrence':{'type':'WEEKLY','interval':1,'weekDays':['MONDAY','WEDNESDAY'],'endType':'DATE','endDate':'" + monday.plusDays(9) + "'}");

        // Upcoming events are listed nearest first. Past events are listed oldest first, each at
        // its latest past occurrence.
        assertEquals(List.of("Weekly " + today.plusDays(1), "Private " + today.plusDays(2), "Sooner " + today.plusDays(3),
                "Later " + today.plusDays(9)), glance("alice", "upcomingEvents"));
        assertEquals(List.of("Pair " + monday.plusDays(9), "Old " + today.minusDays(19), "Done " + today.minusDays(5)), glance("alice", "pastEvents"));
        assertEquals(List.of("Weekly", "Sooner", "Later"), glance("bob", "upcomingEvents").stream().map(it -> it.split(" ")[0]).toList());

        // The condition reads glance settings through PluginDataService, and the settings are
        // changed over REST between checks.
        IssueGlanceCondition condition = new IssueGlanceCondition(TestHost.bean(PluginDataService.class));
        IssueService issues = TestHost.bean(IssueService.class);
        // The helper carries no request, only the issue in its context. Issue 10102 is the DEMO-3
        // that glance queries, and OPS-1 is in another project.
        JiraHelper demo = new JiraHelper(null, Map.of("issue", issues.getIssue(TestHost.user("alice"), 10102L).getIssue()));
        JiraHelper ops = new JiraHelper(null, Map.of("issue", issues.getIssue(TestHost.user("alice"), "OPS-1").getIssue()));
        try {
            // Disabling project 10000 hides the glance on the DEMO issue but not on OPS-1.
            TestHost.call("PUT", "/settings/global/glance", "admin", Map.of("disabled", false, "disabledProjects", List.of("10000")));
            assertFalse(condition.shouldDisplay(TestHost.user("alice"), demo));
            assertTrue(condition.shouldDisplay(TestHost.user("alice"), ops));
            // Disabling the glance globally hides it everywhere, the disabled projects aside.
            TestHost.call("PUT", "/settings/global/glance", "admin", Map.of("disabled", true, "disabledProjects", List.of()));
            assertFalse(condition.shouldDisplay(TestHost.user("alice"), ops));
        } finally {
            // The settings are reset even on failure, so other tests see the glance enabled.
            TestHost.call("PUT", "/settings/global/glance", "admin", Map.of("disabled", false, "disabledProjects", List.of()));
        }
    }

    /** One glance list of DEMO-3 as "title date", this test's calendars only. */
    private static List<String> glance(String user, String which) throws Exception {
        List<String> result = new ArrayList<>();
        // The byIssue reply holds "upcomingEvents" and "pastEvents" arrays. The which argument
        // picks one.
        TestHost.call("GET", "/calendar/events/byIssue?issueId=10102", user, null).json().get(which).forEach(event -> {
            // Keeping only calendars named "Glance ..." shuts out events from other tests'
            // calendars that may also link the issue.
            if (event.get("calendarName").asText().startsWith("Glance ")) {
                result.add(event.get("title").asText() + " " + event.get("zonedStart").asText());
            }
        });
        return result;
    }
}
