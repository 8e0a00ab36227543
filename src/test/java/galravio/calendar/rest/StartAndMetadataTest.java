package galravio.calendar.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.scheduler.config.JobId;

import galravio.calendar.service.PermissionService;

import host.HostScheduler;
import host.TestHost;
import host.TestHost.Answer;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

/**
 * Jobs 1 and 2: the host starts the plug-in from its descriptor, and the client's metadata calls.
 */
public class StartAndMetadataTest {

    @Test
    public void startRunsUpgradeTasksAndSchedulesJobs() throws Exception {
        GlobalPermissionManager permissions = TestHost.bean(GlobalPermissionManager.class);
        assertTrue(permissions.getGroupNamesWithPermission(PermissionService.USE).contains("jira-software-users"));
        assertTrue(permissions.getGroupNamesWithPermission(PermissionService.USE).contains("jira-administrators"));
        assertTrue(permissions.getGroupNamesWithPermission(PermissionService.EXPORT).contains("jira-software-users"));
        assertEquals(2, TestHost.bean(HostScheduler.class).getJobs().size());
        assertTrue(TestHost.bean(HostScheduler.class).getJobs().keySet().stream().map(JobId::toString).anyMatch(it -> it.contains("eminder")));
    }

    @Test
    public void userMetaAnswersTheUsersSettingsWithoutLicence() throws Exception {
        Answer answer = TestHost.call("GET", "/calendar/config/userMeta", "alice", null);
        assertEquals(200, answer.status());
        JsonNode meta = answer.json();
        assertEquals("America/New_York", meta.get("time-zone").asText());
        assertEquals("en-US", meta.get("locale").asText());
        assertEquals(TestHost.get().getBaseUrl(), meta.get("jira-url").asText());
        assertEquals("false", meta.get("doitb-calendar-licensed").asText());
        assertEquals("{}", TestHost.call("GET", "/metadata/issuePanel", "alice", null).body());
    }

    @Test
    public void filterSearchListsTheSavedFiltersTheUserCanSeeByName() throws Exception {
        JsonNode own = TestHost.call("GET", "/calendar/config/eventSources/filter?filter=open", "alice", null).json();
        assertEquals(1, own.get("total").asInt());
        assertEquals("Alice's open work", own.get("items").get(0).get("name").asText());
        assertEquals(0, TestHost.call("GET", "/calendar/config/eventSources/filter?filter=open", "admin", null).json().get("total").asInt());
        JsonNode shared = TestHost.call("GET", "/calendar/config/eventSources/filter?filter=demo", "bob", null).json();
        assertEquals("project = DEMO", shared.get("items").get(0).get("jql").asText());
    }

    @Test
    public void anonymousAndUsersWithoutUsePermissionAreRefused() throws Exception {
        assertEquals(401, TestHost.call("GET", "/calendar/config/userMeta", null, null).status());
        assertEquals(401, TestHost.call("GET", "/calendar/config/userMeta", "nobody", null).status());
        Answer refused = TestHost.call("GET", "/calendar/config/userMeta", "carol", null);
        assertEquals(500, refused.status());
        assertEquals("Permission denied", refused.json().get("error").asText());
        Answer picker = TestHost.call("GET", "/calendar/picker", null, null);
        assertEquals(200, picker.status());
        assertEquals(0, picker.json().get("total").asInt());
    }

    @Test
    public void aWebErrorKeepsItsStatus() throws Exception {
        assertEquals(404, TestHost.call("GET", "/calendar/abc", "alice", null).status());
    }
}
