/*
 * Tests reminder subscriptions, reminder settings and the mails the reminder passes send, using
 * calendar helpers from CustomEventsTest. remind calls the four private passes of
 * ReminderServiceImpl by reflection on the object behind the Spring proxy, which skips
 * processReminders and its licence check, for a chosen window. It then returns the new reminder
 * mails whose subject matches a prefix, as sorted "user: subject" strings. Because the mail store
 * is shared, each test gives its events a unique prefix such as "R1 ", and remind looks only at
 * mails sent after it started.
 */
package galravio.calendar.rest;

import static galravio.calendar.rest.CustomEventsTest.calendar;
import static galravio.calendar.rest.CustomEventsTest.create;
import static galravio.calendar.rest.CustomEventsTest.id;
import static galravio.calendar.rest.CustomEventsTest.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.mail.Email;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import galravio.calendar.dto.event.EditMode;
import galravio.calendar.service.ReminderScheduler;
import galravio.calendar.service.ReminderService;
import galravio.calendar.service.impl.ReminderServiceImpl;

import host.HostMail;
import host.TestHost;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

/**
 * Job 15: reminder subscriptions and settings over REST, and the reminder passes that
 * processReminders runs behind its licence check, on windows chosen here.
 */
public class RemindersTest {
    private static List<Email> mails() throws Exception {
        return TestHost.bean(HostMail.class).getMails();
    }

    /** The mails the four passes send for the window, of events named with the prefix, as "user: subject". */
    private static List<String> remind(String since, String until, String prefix) throws Exception {
        // Mails sent before this call are skipped by taking the sublist from this count onwards.
        int before = mails().size();
        Object service = TestHost.bean(ReminderService.class);
        // The passes are private methods of the implementation, so when the bean is a Spring AOP
        // proxy the call goes to its target.
        Object target = AopUtils.isAopProxy(service) ? ((Advised) service).getTargetSource().getTarget() : service;
        // All four passes run so that timed, all-day and recurring events of both kinds are
        // covered in one window.
        for (String pass : List.of("processTimedEvents", "processAllDayEvents", "processRecurringTimedEvents", "processRecurringAllDayEvents")) {
            Method method = ReminderServiceImpl.class.getDeclaredMethod(pass, Instant.class, Instant.class);
            method.setAccessible(true);
            method.invoke(target, Instant.parse(since), Instant.parse(until));
        }
        List<String> result = new ArrayList<>();
        for (Email mail : mails().subList(before, mails().size())) {
            if (mail.getSubject().startsWith("Reminder for: " + prefix)) {
                result.add(mail.getTo().replace("@example.com", "") + ": " + mail.getSubject().substring("Reminder for: ".length()));
            }
        }
        // Sorted in natural order so the result does not depend on the order the passes sent
        // mails.
        result.sort(null);
        return result;
    }

    private static void subscribe(String user, int[] calendar, String what) throws Exception {
        // what is "subscribe" or "unsubscribe", which pick the endpoint under /reminder/.
        assertEquals(204, TestHost.call("POST", "/calendar/" + calendar[0] + "/reminder/" + what, user, null).status());
    }

    @Test
    public void dueEventsAreMailedToEachSubscriberFromTheTemplate() throws Exception {
        int[] calendar = calendar("Reminder job", "USER", true);
        subscribe("alice", calendar, "subscribe");
        subscribe("bob", calendar, "subscribe");
        create("alice", calendar, "'name':'R1 Launch','startDate':'2032-05-04','startTime':'10:00','endDate':'2032-05-04','endTime':'11:00',"
                + "'location':'Room 7','description':'Bring cake','eventIssues':[{'issueKey':'DEMO-2'}]");

        // The event starts at 10:00 in alice's zone, which is 14:00Z. Each user's default of 10
        // minutes gives 13:50Z, inside 13:00-14:00Z, and each subject is formatted in its
        // recipient's zone and locale.
        assertEquals(List.of("alice: R1 Launch @ May 4, 2032, 10:00 AM", "bob: R1 Launch @ 4 May 2032, 15:00"),
                remind("2032-05-04T13:00:00Z", "2032-05-04T14:00:00Z", "R1 "));
        Email mail = mails().stream().filter(it -> it.getSubject().contains("R1 Launch") && it.getTo().startsWith("alice")).findFirst().get();
        assertEquals("text/html", mail.getMimeType());
        for (String part : List.of("<h2>R1 Launch</h2>", "May 4, 2032, 11:00 AM", "Reminder job", "Room 7", "Bring cake",
                "href=\"" + TestHost.get().getBaseUrl() + "/browse/DEMO-2\">DEMO-2</a> Month view")) {
            assertTrue(part + " in " + mail.getBody(), mail.getBody().contains(part));
        }

        int sent = mails().size();
        // Through the public entry point the licence check applies and no mail is sent.
        TestHost.bean(ReminderService.class).processReminders(Instant.parse("2032-05-04T13:00:00Z"), Instant.parse("2032-05-04T14:00:00Z"));
        assertEquals("no licence, no mail", sent, mails().size());
        // The Reminders job is scheduled every 60,000 ms, that is once a minute.
        assertEquals(60_000L, TestHost.get().getScheduler().getJobs().get(JobId.of("Reminders")).getSchedule().getIntervalInMillis());
        // stopped, the plug-in's runner leaves the scheduler; started again, it is back
        JobRunnerKey reminders = JobRunnerKey.of("galravio.calendar.reminders");
        TestHost.bean(ReminderScheduler.class).onStop();
        assertNull(TestHost.get().getScheduler().runNow(reminders));
        TestHost.bean(ReminderScheduler.class).onStart();
        // After onStart the runner is registered again and a manual run succeeds.
        assertTrue(TestHost.get().getScheduler().runNow(reminders).isSuccess());
    }

    @Test
    public void settingsAreCheckedAndOnlySubscribersWithARoleAreReminded() throws Exception {
        JsonNode defaults = TestHost.call("GET", "/reminder/settings", "bob", null).json();
        // A user who never saved settings gets the defaults: 10 minutes before timed events, and 1
        // day before all-day events at 09:00.
        assertEquals("MINUTES 10 DAYS 1 09:00", defaults.get("timedNotificationType").asText() + " " + defaults.get("timedNotificationValue").asInt() + " "
                + defaults.get("allDayNotificationType").asText() + " " + defaults.get("allDayNotificationValue").asInt() + " " + defaults.get("allDayTime").asText());
        Map<String, Object> settings = Map.of("allDayNotificationType", "DAYS", "allDayNotificationValue", 1, "allDayTime", "9 o'clock",
                "timedNotificationType", "MINUTES", "timedNotificationValue", 30);
        // "9 o'clock" is not a valid time, so the save fails with a server error.
        assertEquals(500, TestHost.call("POST", "/reminder/settings", "alice", settings).status());
        Map<String, Object> tooLate = new java.util.HashMap<>(settings);
        tooLate.putAll(Map.of("allDayTime", "09:00", "timedNotificationValue", 90));
        // A 90-minute timed offset is refused with a validation message.
        assertEquals("The value is incorrect.", TestHost.call("POST", "/reminder/settings", "alice", tooLate).json().get("error").asText());

        int[] shared = calendar("Reminders shared", "USER", true);
        int[] own = calendar("Reminders own", "USER", false);
        subscribe("alice", shared, "subscribe");
        subscribe("bob", shared, "subscribe");
        subscribe("bob", own, "subscribe");
        // alice unsubscribes again, so only bob remains on the shared calendar.
        subscribe("alice", shared, "unsubscribe");
        create("alice", shared, "'name':'R2 Shared','startDate':'2032-05-11','startTime':'10:00'");
        create("alice", own, "'name':'R2 Own','startDate':'2032-05-11','startTime':'10:00'");
        // The event at 14:00Z gives bob's reminder at 13:50Z, inside the window. His subscription
        // to the calendar made with false produces no mail.
        assertEquals(List.of("bob: R2 Shared @ 11 May 2032, 15:00"), remind("2032-05-11T12:00:00Z", "2032-05-11T14:00:00Z", "R2 "));
    }

    @Test
    public void allDayAndTimedRemindersFollowEachUsersOwnSettings() throws Exception {
        assertEquals(204, TestHost.call("POST", "/reminder/settings", "alice", Map.of("allDayNotificationType", "DAYS", "allDayNotificationValue", 1,
                "allDayTime", "09:00", "timedNotificationType", "MINUTES", "timedNotificationValue", 30)).status());
        int[] calendar = calendar("Reminder offsets", "USER", true);
        subscribe("alice", calendar, "subscribe");
        subscribe("bob", calendar, "subscribe");
        create("alice", calendar, "'name':'R3 Call','startDate':'2032-06-10','startTime':'10:00'");
        create("alice", calendar, "'name':'R3 Holiday','allDay':true,'startDate':'2032-06-11','endDate':'2032-06-12'");

        // 10:00 in New York is 14:00Z: alice's 30 minutes before, bob's default 10 minutes before;
        // a window ending at 13:30 leaves alice's for the next one.
        assertEquals(List.of(), remind("2032-06-10T13:29:00Z", "2032-06-10T13:30:00Z", "R3 "));
        // The window starting at 13:30Z includes alice's reminder, which falls 30 minutes before
        // 14:00Z.
        assertEquals(List.of("alice: R3 Call @ June 10, 2032, 10:00 AM"), remind("2032-06-10T13:30:00Z", "2032-06-10T13:31:00Z", "R3 "));
        // bob's default of 10 minutes puts his reminder at 13:50Z.
        assertEquals(List.of("bob: R3 Call @ 10 June 2032, 15:00"), remind("2032-06-10T13:50:00Z", "2032-06-10T13:51:00Z", "R3 "));
        // All-day: the day before at about 09:00 in each user's own zone.
        assertEquals(List.of("bob: R3 Holiday @ 11 June 2032"), remind("2032-06-10T08:00:00Z", "2032-06-10T08:05:00Z", "R3 "));
        // alice's 09:00 on the previous day, in her zone, is 13:00Z.
        assertEquals(List.of("alice: R3 Holiday @ June 11, 2032"), remind("2032-06-10T13:00:00Z", "2032-06-10T13:05:00Z", "R3 "));
        assertTrue(mails().stream().anyMatch(it -> it.getSubject().contains("R3 Holiday") && it.getTo().startsWith("alice")
                && it.getBody().contains("<td>End</td><td>June 12, 2032</td>")));
    }

    @Test
    public void recurringOccurrencesAreRemindedOnceEachButNotDeletedOnes() throws Exception {
        int[] calendar = calendar("Reminder series", "USER", false);
        subscribe("alice", calendar, "subscribe");
        // The daily series has four occurrences, 5 to 8 July 2032, all at 09:00.
        create("alice", calendar, "'name':'R4 Daily','startDate':'2032-07-05','startTime':'09:00','recurrence':{'type':'DAILY','interval':1,'endType':'OCCURRENCE','endAfter':4}");
        // The yearly all-day series has no end, so its 2032 occurrence on 7 July falls in the
        // window.
        create("alice", calendar, "'name':'R4 Yearly','allDay':true,'startDate':'2030-07-07','recurrence':{'type':'YEARLY','interval':1,'endType':'NEVER'}");
        int series = id(calendar, "R4 Daily");
        // editOccurrence 2 is the second occurrence, 6 July, renamed and moved to 15:00.
        update("alice", series, calendar, "'name':'R4 Moved','startDate':'2032-07-06','startTime':'15:00','editMode':'SINGLE','editOccurrence':2");
        // Deleting occurrence 3 drops 7 July, so the daily series is reminded only on 5 and 8
        // July, plus the moved one on 6 July.
        CustomEventsTest.delete("alice", series, EditMode.SINGLE, 3L);

        assertEquals(List.of("alice: R4 Daily @ July 5, 2032, 9:00 AM", "alice: R4 Daily @ July 8, 2032, 9:00 AM",
                "alice: R4 Moved @ July 6, 2032, 3:00 PM", "alice: R4 Yearly @ July 7, 2032"),
                remind("2032-07-04T00:00:00Z", "2032-07-09T00:00:00Z", "R4 "));
    }

    @Test
    public void theLastOccurrenceOfASeriesEndingOnADateIsReminded() throws Exception {
        int[] calendar = calendar("Reminder series end", "USER", true);
        subscribe("bob", calendar, "subscribe");
        // Weekly on Tuesdays from 4 May until 18 May gives three occurrences: 4, 11 and 18 May.
        // The series end date is itself an occurrence.
        String weeklyUntil18May = "'startDate':'2032-05-04','recurrence':{'type':'WEEKLY','interval':1,'weekDays':['TUESDAY'],'endType':'DATE','endDate':'2032-05-18'}";
        create("alice", calendar, "'name':'R5 Release train','startTime':'16:00'," + weeklyUntil18May);
        create("alice", calendar, "'name':'R5 Audit','allDay':true," + weeklyUntil18May);

        // 16:00 in alice's zone is 20:00Z. bob's default of 10 minutes puts his reminder at
        // 19:50Z, shown as 21:00 in his zone.
        assertEquals(List.of("bob: R5 Release train @ 18 May 2032, 21:00"), remind("2032-05-18T19:50:00Z", "2032-05-18T19:51:00Z", "R5 "));
        // a run that catches up a day, as after a stop, still reaches the all-day series' last day
        assertEquals(List.of("bob: R5 Audit @ 18 May 2032"), remind("2032-05-17T08:00:00Z", "2032-05-18T08:00:00Z", "R5 "));
    }
}
