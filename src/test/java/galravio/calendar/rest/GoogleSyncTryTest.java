package galravio.calendar.rest;

import com.atlassian.scheduler.config.JobRunnerKey;
import galravio.calendar.dto.event.EventForm;
import galravio.calendar.model.Calendar;
import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.rest.v2.CalendarConfigDto;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.CustomEventService;
import host.GoogleReplacement;
import host.HostScheduler;
import host.TestHost;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class GoogleSyncTryTest {
    static final ObjectMapper JSON = new ObjectMapper().setAnnotationIntrospector(new org.codehaus.jackson.map.AnnotationIntrospector.Pair(new org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector(), new org.codehaus.jackson.xc.JaxbAnnotationIntrospector()));

    @Test
    public void tryIt() throws Exception {
        GoogleReplacement google = GoogleReplacement.start(0).useForSync();
        String secrets = "{\"web\":{\"client_id\":\"client-id-123456\",\"client_secret\":\"secret-abcdef-123\",\"project_id\":\"p\"}}";
        System.out.println("PUT secrets " + TestHost.call("PUT", "/googleSync/clientSecrets", "admin", java.util.Map.of("clientSecrets", secrets)).body());
        System.out.println("GET secrets " + TestHost.call("GET", "/googleSync/clientSecrets", "admin", null).body());
        System.out.println("checkAuth " + TestHost.call("GET", "/googleSync/checkAuth", "alice", null).body());
        System.out.println("cb noCode " + TestHost.call("GET", "/googleSync/oauth2callback", "alice", null).body());
        System.out.println("cb error " + TestHost.call("GET", "/googleSync/oauth2callback?error=access_denied", "alice", null).body());
        System.out.println("cb bad " + TestHost.call("GET", "/googleSync/oauth2callback?code=nope", "alice", null).body());
        System.out.println("cb " + TestHost.call("GET", "/googleSync/oauth2callback?code=" + google.consent(), "alice", null).body());
        System.out.println("checkAuth " + TestHost.call("GET", "/googleSync/checkAuth", "alice", null).body());
        CalendarForm form = JSON.readValue("{\"name\":\"Sync try\",\"type\":\"BASIC\",\"color\":\"#336699\",\"displayedFields\":[],\"eventFields\":[\"summary\"],\"eventManagerRole\":\"ADMIN\",\"eventsEnabled\":true,\"permissions\":[{\"type\":\"USER\",\"entityKey\":\"JIRAUSER10100\",\"role\":\"ADMIN\"}],\"colorConditions\":[],\"eventTypes\":[{\"name\":\"Meeting\",\"icon\":\"event\"}]}", CalendarForm.class);
        CalendarConfigDto cal = TestHost.as("alice", () -> TestHost.bean(CalendarService.class).createCalendar(TestHost.user("alice"), form));
        int id = cal.getId();
        int type = cal.getEventTypes().get(0).getId();
        System.out.println("cal " + id + " type " + type);
        System.out.println("enable " + TestHost.call("PUT", "/googleSync/" + id + "/true", "alice", null).status());
        String[] events = {
            "{\"editMode\":\"ALL\",\"name\":\"Timed\",\"calendarId\":%d,\"typeId\":%d,\"allDay\":false,\"startDate\":\"2030-03-04\",\"startTime\":\"09:30\",\"endDate\":\"2030-03-04\",\"endTime\":\"10:00\"}",
            "{\"editMode\":\"ALL\",\"name\":\"AllDay\",\"calendarId\":%d,\"typeId\":%d,\"allDay\":true,\"startDate\":\"2030-03-05\",\"endDate\":\"2030-03-06\"}",
            "{\"editMode\":\"ALL\",\"name\":\"Weekly\",\"calendarId\":%d,\"typeId\":%d,\"allDay\":false,\"startDate\":\"2030-03-04\",\"startTime\":\"09:00\",\"endDate\":\"2030-03-04\",\"endTime\":\"09:15\",\"recurrence\":{\"type\":\"WEEKLY\",\"interval\":1,\"weekDays\":[\"MONDAY\",\"FRIDAY\"],\"endType\":\"DATE\",\"endDate\":\"2030-06-01\"}}",
            "{\"editMode\":\"ALL\",\"name\":\"DailyAllDay\",\"calendarId\":%d,\"typeId\":%d,\"allDay\":true,\"startDate\":\"2030-03-04\",\"recurrence\":{\"type\":\"DAILY\",\"interval\":2,\"endType\":\"OCCURRENCE\",\"endAfter\":5}}",
            "{\"editMode\":\"ALL\",\"name\":\"TwoDayWeekly\",\"calendarId\":%d,\"typeId\":%d,\"allDay\":true,\"startDate\":\"2030-03-05\",\"endDate\":\"2030-03-06\",\"recurrence\":{\"type\":\"WEEKLY\",\"interval\":1,\"weekDays\":[\"TUESDAY\"],\"endType\":\"NEVER\"}}",
            "{\"editMode\":\"ALL\",\"name\":\"OneDay\",\"calendarId\":%d,\"typeId\":%d,\"allDay\":true,\"startDate\":\"2030-03-08\"}"
        };
        for (String e : events) {
            EventForm ef = JSON.readValue(String.format(e, id, type), EventForm.class);
            ef.parseDates();
            Calendar c = TestHost.bean(CalendarService.class).getCalendar(id);
            try {
                TestHost.as("alice", () -> { TestHost.bean(CustomEventService.class).createEvent(TestHost.user("alice"), c, ef); return null; });
            } catch (Exception ex) { ex.printStackTrace(); }
        }
        HostScheduler s = TestHost.bean(HostScheduler.class);
        System.out.println("run " + s.runNow(JobRunnerKey.of("galravio.calendar.googleSync")));
        String gid = TestHost.bean(galravio.calendar.service.UserCalendarService.class).get(id, "JIRAUSER10100").getGoogleCalendarId();
        System.out.println("gcal " + google.getCalendar(gid));
        for (java.util.Map<String,Object> ev : google.getEvents(gid)) System.out.println("EV " + JSON.writeValueAsString(ev));
        java.util.List<java.util.Map<String,Object>> evs = google.getEvents(gid);
        google.changeEvent(gid, (String) evs.get(0).get("id"), java.util.Map.of("start", java.util.Map.of("dateTime", "2030-03-11T15:00:00-04:00"), "end", java.util.Map.of("dateTime", "2030-03-11T16:30:00-04:00")));
        google.changeEvent(gid, (String) evs.get(1).get("id"), java.util.Map.of("start", java.util.Map.of("date", "2030-03-20"), "end", java.util.Map.of("date", "2030-03-22")));
        System.out.println("run2 " + s.runNow(JobRunnerKey.of("galravio.calendar.googleSync")));
        for (int e = 1; e <= 6; e++) { final int ee = e; System.out.println("JIRA " + JSON.writeValueAsString(TestHost.as("alice", () -> TestHost.bean(CustomEventService.class).getEvent(TestHost.user("alice"), ee, galravio.calendar.dto.event.EditMode.ALL)))); }
        for (java.util.Map<String,Object> ev : google.getEvents(gid)) System.out.println("EV " + JSON.writeValueAsString(ev));
    }
}
