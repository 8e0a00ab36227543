/*
 * Exercises Google Calendar sync end to end against a local Google replacement that is started
 * once for the class and seeded with client secrets. In each test alice authorises through the
 * OAuth callback and switches sync on for a calendar, which gives the id of the calendar made in
 * Google. The test then fires the sync job, compares the replacement's events with the plugin's
 * data, changes events on the Google side and fires the job again to see the changes come back.
 * Sync is switched off at the end of each test, and DEMO-9's due date is restored in a finally
 * block.
 */
package galravio.calendar.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.scheduler.config.JobRunnerKey;

import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.service.CalendarEventService;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.CustomEventService;
import galravio.calendar.service.UserCalendarService;
import galravio.calendar.service.impl.GoogleCalendarSyncServiceImpl;

import host.GoogleReplacement;
import host.HostScheduler;
import host.TestHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 16: Google Calendar sync against host.GoogleReplacement (Google's token server and Calendar
 * API on a local port). Users authorise and switch sync over REST; the every-minute job is fired
 * through the host's scheduler. alice's zone is America/New_York.
 */
public class GoogleSyncTest {
    /**
     * The job key the sync job is registered under; runSync fires it through the host scheduler.
     */
    private static final JobRunnerKey SYNC = JobRunnerKey.of("galravio.calendar.googleSync");
    /**
     * alice's user key, as UserCalendarService looks records up by key while REST calls take the
     * name "alice".
     */
    private static final String ALICE = "JIRAUSER10100";
    /**
     * Shared by every test and started and stopped once per class, so events and calendars from
     * earlier tests stay in it.
     */
    private static GoogleReplacement google;

    @BeforeClass
    public static void startGoogle() throws Exception {
        google = GoogleReplacement.start(0).useForSync();
        String secrets = "{\"web\":{\"client_id\":\"1234567890-client.apps\",\"client_secret\":\"GOCSPX-secret-value\",\"project_id\":\"galravio\"}}";
        // Stored once for the class, because authorising and syncing in every test depend on these
        // secrets.
        assertEquals(200, TestHost.call("PUT", "/googleSync/clientSecrets", "admin", Map.of("clientSecrets", secrets)).status());
    }

    @AfterClass
    public static void stopGoogle() {
        google.stop();
    }

    private static void authorise() throws Exception {
        // consent() gives a code from the replacement, and the callback must exchange it for a
        // token and answer 200.
        assertEquals(200, TestHost.call("GET", "/googleSync/oauth2callback?code=" + google.consent(), "alice", null).status());
    }

    /** alice switches sync on for the calendar; answers the id of the calendar made in Google. */
    private static String syncOn(int calendarId) throws Exception {
        authorise();
        // The calendar id and the value true are both taken from the path.
        assertEquals(204, TestHost.call("PUT", "/googleSync/" + calendarId + "/true", "alice", null).status());
        return TestHost.bean(UserCalendarService.class).get(calendarId, ALICE).getGoogleCalendarId();
    }

    private static void runSync() throws Exception {
        // Fails the test right away if the job run does not report success.
        assertTrue(TestHost.bean(HostScheduler.class).runNow(SYNC).isSuccess());
    }

    /** The calendar's events in Google by summary. */
    private static Map<String, Map<String, Object>> inGoogle(String calendarId) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        // Keyed by summary, so if two events share a summary the later one in the list wins.
        google.getEvents(calendarId).forEach(event -> result.put((String) event.get("summary"), event));
        return result;
    }

    /** A person moves the event in Google. */
    private static void move(String calendarId, Map<String, Object> event, String kind, String start, String end) {
        // kind picks "date" for all-day events or "dateTime" for timed ones, and it is used for
        // both start and end.
        google.changeEvent(calendarId, (String) event.get("id"), Map.of("start", Map.of(kind, start), "end", Map.of(kind, end)));
    }

    private static JsonNode customEvent(int id) throws Exception {
        return TestHost.call("GET", "/custom-event/" + id, "alice", null).json();
    }

    @Test
    public void job16AuthoriseSwitchOnPushPullAndSwitchOff() throws Exception {
        String secrets = TestHost.call("GET", "/googleSync/clientSecrets", "admin", null).json().get("clientSecrets").asText();
        // Only the first eight characters of each value stay readable. The 22-character client_id
        // shows 8 and 14 asterisks, and the 19-character secret shows 8 and 11 asterisks, so the
        // length is kept.
        assertTrue(secrets.contains("\"12345678**************\"") && secrets.contains("\"GOCSPX-s***********\""));
        assertEquals("Permission denied", TestHost.call("GET", "/googleSync/clientSecrets", "alice", null).json().get("error").asText());

        // Drops any token left by another test, so the checks below start unauthorised.
        assertEquals(204, TestHost.call("DELETE", "/googleSync/token", "alice", null).status());
        assertEquals("false", TestHost.call("GET", "/googleSync/checkAuth", "alice", null).body());
        // A Google error in the callback is passed back as the error text.
        assertEquals("access_denied", TestHost.call("GET", "/googleSync/oauth2callback?error=access_denied", "alice", null).json().get("error").asText());
        // A callback carrying neither code nor error is answered with a 500.
        assertEquals(500, TestHost.call("GET", "/googleSync/oauth2callback", "alice", null).status());
        // A code the token server does not know is refused, and the error body is passed through.
        assertTrue(TestHost.call("GET", "/googleSync/oauth2callback?code=made-up", "alice", null).body().contains("invalid_grant"));
        // None of the failed callbacks leaves alice authorised.
        assertEquals("false", TestHost.call("GET", "/googleSync/checkAuth", "alice", null).body());
        authorise();
        assertEquals("true", TestHost.call("GET", "/googleSync/checkAuth", "alice", null).body());

        // Index 0 of the array is the calendar id used in the sync URLs.
        int[] calendar = CustomEventsTest.calendar("Google job", "ADMIN", false);
        CustomEventsTest.create("alice", calendar, "'name':'Review','allDay':false,'startDate':'2030-03-04','startTime':'09:30','endDate':'2030-03-04','endTime':'10:00'");
        String inGoogle = syncOn(calendar[0]);
        assertEquals("Google job", google.getCalendar(inGoogle).get("summary"));
        // The Google calendar takes its zone from alice, the owner.
        assertEquals("America/New_York", google.getCalendar(inGoogle).get("timeZone"));

        // Expires the replacement's tokens before the run, and the run must still succeed.
        google.expireTokens();
        runSync();
        Map<String, Object> review = inGoogle(inGoogle).get("Review");
        // 09:30 in New York on 2030-03-04 is still standard time (UTC-5), so the pushed start is
        // 14:30Z and the end at 10:00 is 15:00Z.
        assertEquals(Map.of("dateTime", "2030-03-04T14:30:00.000Z"), review.get("start"));
        assertEquals(Map.of("dateTime", "2030-03-04T15:00:00.000Z"), review.get("end"));

        // The move uses -04:00 because 2030-03-11 falls after the switch to daylight time.
        move(inGoogle, review, "dateTime", "2030-03-11T15:00:00-04:00", "2030-03-11T16:30:00-04:00");
        runSync();
        JsonNode moved = customEvent(CustomEventsTest.id(calendar, "Review"));
        // The pulled times are stored as alice's wall-clock time: 15:00-04:00 stays 15:00 on the
        // custom event.
        assertEquals("2030-03-11 15:00:00 2030-03-11 16:30:00", moved.get("startDate").asText() + " " + moved.get("startTime").asText()
                + " " + moved.get("endDate").asText() + " " + moved.get("endTime").asText());

        assertEquals(204, TestHost.call("PUT", "/googleSync/" + calendar[0] + "/false", "alice", null).status());
        CustomEventsTest.create("alice", calendar, "'name':'Later','allDay':true,'startDate':'2030-03-06'");
        runSync();
        // With sync off, an event created afterwards is not pushed by the next run.
        assertFalse(inGoogle(inGoogle).containsKey("Later"));
        assertEquals(204, TestHost.call("DELETE", "/googleSync/token", "alice", null).status());
        // Deleting the token leaves alice unauthorised again.
        assertEquals("false", TestHost.call("GET", "/googleSync/checkAuth", "alice", null).body());
    }

    @Test
    public void singleAndRecurringAllDayAndTimedEventsArePushedInTheOwnersZoneAndSurviveTheirEcho() throws Exception {
        int[] calendar = CustomEventsTest.calendar("Google push", "ADMIN", false);
        CustomEventsTest.create("alice", calendar, "'name':'One day','allDay':true,'startDate':'2030-03-08'");
        CustomEventsTest.create("alice", calendar, "'name':'Two days','allDay':true,'startDate':'2030-03-05','endDate':'2030-03-06'");
        CustomEventsTest.create("alice", calendar, "'name':'Standup','allDay':false,'startDate':'2030-03-04','startTime':'09:00',"
                + "'endDate':'2030-03-04','endTime':'09:15','recurrence':{'type':'WEEKLY','interval':1,'weekDays':['MONDAY'],'endType':'DATE','endDate':'2030-06-03'}");
        CustomEventsTest.create("alice", calendar, "'name':'Offsite','allDay':true,'startDate':'2030-03-05','endDate':'2030-03-06',"
                + "'recurrence':{'type':'DAILY','interval':2,'endType':'OCCURRENCE','endAfter':5}");
        CustomEventsTest.create("alice", calendar, "'name':'Gym','allDay':true,'startDate':'2030-03-07','recurrence':{'type':'DAILY','interval':1,'endType':'NEVER'}");
        String inGoogle = syncOn(calendar[0]);
        runSync();

        Map<String, Map<String, Object>> events = inGoogle(inGoogle);
        // Google's all-day end date is exclusive, so a one-day event on 03-08 ends on 03-09.
        assertEquals(List.of(Map.of("date", "2030-03-08"), Map.of("date", "2030-03-09")), List.of(events.get("One day").get("start"), events.get("One day").get("end")));
        // The two-day event 03-05 to 03-06 ends on 03-07 in Google for the same reason.
        assertEquals(Map.of("date", "2030-03-07"), events.get("Two days").get("end"));
        Map<String, Object> standup = events.get("Standup");
        // UNTIL is the end of the end date in alice's zone, so the 09:00 occurrence that day is kept
        assertEquals(List.of("RRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=MO;UNTIL=20300604T035959Z"), standup.get("recurrence"));
        // Timed recurring events carry the owner's zone next to the UTC start, and 09:00 at UTC-5
        // becomes 14:00Z.
        assertEquals(Map.of("dateTime", "2030-03-04T14:00:00.000Z", "timeZone", "America/New_York"), standup.get("start"));
        // An OCCURRENCE end with endAfter 5 becomes COUNT=5, and the interval is copied as it
        // stands.
        assertEquals(List.of("RRULE:FREQ=DAILY;INTERVAL=2;COUNT=5"), events.get("Offsite").get("recurrence"));
        assertEquals(List.of(Map.of("date", "2030-03-05"), Map.of("date", "2030-03-07")), List.of(events.get("Offsite").get("start"), events.get("Offsite").get("end")));
        // A recurrence that never ends still gets a one-day all-day span, 03-07 to an exclusive
        // 03-08.
        assertEquals(Map.of("date", "2030-03-08"), events.get("Gym").get("end"));

        // The first run reads its own pushes back (recurring events are not skipped): the dates stay.
        JsonNode offsite = customEvent(CustomEventsTest.id(calendar, "Offsite"));
        // Had the echo been read as a change, the exclusive end 03-07 could have come back as a
        // wider span.
        assertEquals("2030-03-05 2030-03-06", offsite.get("startDate").asText() + " " + offsite.get("endDate").asText());
        assertEquals("09:00:00", customEvent(CustomEventsTest.id(calendar, "Standup")).get("startTime").asText());
        TestHost.call("PUT", "/googleSync/" + calendar[0] + "/false", "alice", null);
    }

    @Test
    public void changesInGoogleComeBackToAllDayCustomEventsAndIssueDueDates() throws Exception {
        int[] calendar = CustomEventsTest.calendar("Google pull", "ADMIN", false);
        CustomEventsTest.create("alice", calendar, "'name':'Trip','allDay':true,'startDate':'2030-04-01','endDate':'2030-04-02'");
        String inGoogle = syncOn(calendar[0]);
        runSync();
        move(inGoogle, inGoogle(inGoogle).get("Trip"), "date", "2030-04-10", "2030-04-13");
        runSync();
        JsonNode trip = customEvent(CustomEventsTest.id(calendar, "Trip"));
        // The Google range 04-10 to an exclusive 04-13 is stored as an inclusive 04-10 to 04-12.
        assertEquals("2030-04-10 2030-04-12", trip.get("startDate").asText() + " " + trip.get("endDate").asText());
        TestHost.call("PUT", "/googleSync/" + calendar[0] + "/false", "alice", null);

        // A JQL calendar on DEMO-9's due date alone (no end field); DEMO-9 is put back afterwards.
        CalendarForm form = new ObjectMapper().convertValue(Map.of("name", "Google issues", "type", "JQL", "jql", "key = DEMO-9",
                "eventStart", "duedate", "color", "#3366cc", "eventFields", List.of("summary"), "displayedFields", List.of(),
                "colorConditions", List.of(), "permissions", List.of(Map.of("type", "USER", "role", "ADMIN", "entityKey", ALICE))), CalendarForm.class);
        // Created through the service as alice instead of over REST, and only the new id is kept.
        int issues = TestHost.as("alice", () -> TestHost.bean(CalendarService.class).createCalendar(TestHost.user("alice"), form)).getId();
        try {
            String issuesInGoogle = syncOn(issues);
            // The issue's updated time is captured before the first run, to show below that
            // pushing the issue leaves it untouched.
            Object updated = issue().getUpdated();
            runSync();
            Map<String, Object> event = inGoogle(issuesInGoogle).get("DEMO-9: Spring clean-up");
            // With only a due date, the issue becomes a one-day all-day event, 02-10 to an
            // exclusive 02-11.
            assertEquals(List.of(Map.of("date", "2027-02-10"), Map.of("date", "2027-02-11")), List.of(event.get("start"), event.get("end")));
            assertEquals(updated, issue().getUpdated());

            move(issuesInGoogle, event, "date", "2027-02-20", "2027-02-21");
            runSync();
            // Moving the event in Google writes the new start back as DEMO-9's due date.
            assertEquals("2027-02-20", issue().getDueDate().toLocalDateTime().toLocalDate().toString());
        } finally {
            TestHost.call("PUT", "/googleSync/" + issues + "/false", "alice", null);
            // Puts the due date back to 2027-02-10, as seen at the push, even when an assertion
            // above failed.
            setDueDate("10/Feb/27");
        }
    }

    private static MutableIssue issue() throws Exception {
        return TestHost.as("alice", () -> TestHost.bean(IssueService.class).getIssue(TestHost.user("alice"), "DEMO-9").getIssue());
    }

    private static void setDueDate(String date) throws Exception {
        TestHost.as("alice", () -> {
            IssueService issues = TestHost.bean(IssueService.class);
            ApplicationUser alice = TestHost.user("alice");
            IssueInputParameters parameters = issues.newIssueInputParameters();
            parameters.setDueDate(date);
            // Validation and the update run as alice, because issue edits are checked against the
            // acting user.
            return issues.update(alice, issues.validateUpdate(alice, issue().getId(), parameters));
        });
    }

    @Test
    public void aCalendarDeletedInGoogleTurnsSyncOff() throws Exception {
        int[] calendar = CustomEventsTest.calendar("Google deleted", "ADMIN", false);
        String inGoogle = syncOn(calendar[0]);
        runSync();
        // The first run leaves sync on while the calendar still exists in Google.
        assertTrue(TestHost.bean(UserCalendarService.class).get(calendar[0], ALICE).isGoogleSyncEnabled());
        google.deleteCalendar(inGoogle);
        runSync();
        assertFalse(TestHost.bean(UserCalendarService.class).get(calendar[0], ALICE).isGoogleSyncEnabled());
        // Once the calendar is gone the run switches sync off and does not make the calendar
        // again.
        assertNull(google.getCalendar(inGoogle));

        // After a restart, switching sync on may be the first call of the service: the calendar is made anew.
        GoogleCalendarSyncServiceImpl restarted = new GoogleCalendarSyncServiceImpl(TestHost.bean(ApplicationProperties.class),
                TestHost.bean(JiraAuthenticationContext.class), TestHost.bean(TimeZoneManager.class), TestHost.bean(UserManager.class),
                TestHost.bean(IssueService.class), TestHost.bean(CustomFieldManager.class), TestHost.bean(JiraHome.class),
                TestHost.bean(DateTimeFormatter.class), TestHost.bean(UserCalendarService.class), TestHost.bean(CalendarEventService.class),
                TestHost.bean(CustomEventService.class));
        TestHost.as("alice", () -> {
            // Switching sync on through a freshly built service must succeed without any earlier
            // call on that instance.
            restarted.enableSync(calendar[0], TestHost.user("alice"), false);
            return null;
        });
        assertTrue(TestHost.bean(UserCalendarService.class).get(calendar[0], ALICE).isGoogleSyncEnabled());
        TestHost.call("PUT", "/googleSync/" + calendar[0] + "/false", "alice", null);
    }
}
