package galravio.calendar.rest;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.scheduler.config.JobRunnerKey;
import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.rest.v2.CalendarConfigDto;
import galravio.calendar.service.CalendarService;
import host.GoogleReplacement;
import host.HostScheduler;
import host.TestHost;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class GoogleSyncTry2Test {
    static final ObjectMapper JSON = new ObjectMapper();

    String due(String key) throws Exception {
        return TestHost.as("alice", () -> { var i = TestHost.bean(IssueService.class).getIssue(TestHost.user("alice"), key).getIssue(); return i.getKey() + " due=" + i.getDueDate() + " updated=" + i.getUpdated(); });
    }

    @Test
    public void tryIt() throws Exception {
        GoogleReplacement google = GoogleReplacement.start(0).useForSync();
        String secrets = "{\"web\":{\"client_id\":\"client-id-123456\",\"client_secret\":\"secret-abcdef-123\",\"project_id\":\"p\"}}";
        TestHost.call("PUT", "/googleSync/clientSecrets", "admin", java.util.Map.of("clientSecrets", secrets));
        System.out.println("cb " + TestHost.call("GET", "/googleSync/oauth2callback?code=" + google.consent(), "alice", null).body());
        for (String end : new String[]{null, "customfield_10000"}) {
            String f = "{\"name\":\"Issues " + end + "\",\"type\":\"JQL\",\"jql\":\"key = DEMO-4\",\"eventStart\":\"duedate\"," + (end == null ? "" : "\"eventEnd\":\"" + end + "\",")
                + "\"color\":\"#336699\",\"displayedFields\":[],\"eventFields\":[\"summary\"],\"permissions\":[{\"type\":\"USER\",\"entityKey\":\"JIRAUSER10100\",\"role\":\"ADMIN\"}],\"colorConditions\":[]}";
            CalendarForm form = JSON.readValue(f, CalendarForm.class);
            CalendarConfigDto cal = TestHost.as("alice", () -> TestHost.bean(CalendarService.class).createCalendar(TestHost.user("alice"), form));
            int id = cal.getId();
            System.out.println("enable " + TestHost.call("PUT", "/googleSync/" + id + "/true", "alice", null).status());
            HostScheduler s = TestHost.bean(HostScheduler.class);
            System.out.println("before " + due("DEMO-4"));
            System.out.println("run " + s.runNow(JobRunnerKey.of("galravio.calendar.googleSync")));
            System.out.println("after1 " + due("DEMO-4"));
            String gid = TestHost.bean(galravio.calendar.service.UserCalendarService.class).get(id, "JIRAUSER10100").getGoogleCalendarId();
            for (java.util.Map<String,Object> ev : google.getEvents(gid)) System.out.println("EV " + JSON.writeValueAsString(ev));
            java.util.List<java.util.Map<String,Object>> evs = google.getEvents(gid);
            google.changeEvent(gid, (String) evs.get(0).get("id"), java.util.Map.of("start", java.util.Map.of("date", "2030-03-20"), "end", java.util.Map.of("date", "2030-03-21")));
            for (java.util.Map<String,Object> ev : google.getEvents(gid)) System.out.println("EV " + JSON.writeValueAsString(ev));
            System.out.println("run2 " + s.runNow(JobRunnerKey.of("galravio.calendar.googleSync")));
            System.out.println("after " + due("DEMO-4"));
            System.out.println("run3 " + s.runNow(JobRunnerKey.of("galravio.calendar.googleSync")));
            for (java.util.Map<String,Object> ev : google.getEvents(gid)) System.out.println("EV " + JSON.writeValueAsString(ev));
            System.out.println("disable " + TestHost.call("PUT", "/googleSync/" + id + "/false", "alice", null).status());
        }
    }
}
