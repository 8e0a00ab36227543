package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.timezone.TimeZoneManager;

import galravio.calendar.rest.JsmCalendarsTest;
import galravio.calendar.service.ExportSecretService;
import galravio.calendar.service.GoogleCalendarSyncService;
import galravio.calendar.service.LicenseService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.web.CalendarAction;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * Job 18: the calendar and admin pages rendered from their actions and views, and the web items and
 * panels of the descriptor shown as their conditions decide.
 */
public class PagesTest {

    private static HttpResponse<String> page(String path, String user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestHost.get().getBaseUrl() + path));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void calendarPageCarriesTheUsersPropertiesWithoutTheUnlicensedMenuItem() throws Exception {
        HttpResponse<String> calendar = page("/secure/GalraVioCalendar.jspa", "alice");
        assertEquals(200, calendar.statusCode());
        String body = calendar.body();
        assertTrue(body, body.contains("data-time-zone=\"America/New_York\""));
        assertTrue(body.contains("data-first-day-of-week=\"7\""));
        assertTrue(body.contains("data-is-admin=\"false\""));
        assertTrue(body.contains("data-license-valid=\"false\""));
        assertTrue(body.contains("data-export-available=\"true\""));
        assertTrue(body.contains("data-jira-url=\"" + TestHost.get().getBaseUrl() + "\""));
        assertFalse(body.contains("galravio-calendar-menu"));
    }

    @Test
    public void pagesRefuseUsersWithoutTheirPermission() throws Exception {
        assertEquals(403, page("/secure/GalraVioCalendar.jspa", "carol").statusCode());
        assertEquals(401, page("/secure/GalraVioCalendar.jspa", null).statusCode());
        assertEquals(403, page("/secure/admin/GalraVioCalendarAdmin.jspa", "alice").statusCode());
        HttpResponse<String> admin = page("/secure/admin/GalraVioCalendarAdmin.jspa", "admin");
        assertEquals(200, admin.statusCode());
        assertTrue(admin.body().contains("data-is-admin=\"true\""));
    }

    @Test
    public void ukCountryLocaleBecomesLocaleUkWithMondayFirst() throws Exception {
        HostUsers users = TestHost.get().getUsers();
        users.setLoggedInUser(new HostUser(new ObjectMapper().readTree("{\"key\": \"JIRAUSER10101\", \"name\": \"bob\", \"locale\": \"en_UK\"}")));
        try {
            CalendarAction action = new CalendarAction(TestHost.bean(ApplicationProperties.class), TestHost.bean(TimeZoneManager.class),
                    TestHost.bean(LicenseService.class), TestHost.bean(PermissionService.class),
                    TestHost.bean(ExportSecretService.class), TestHost.bean(GoogleCalendarSyncService.class));
            assertEquals("success", action.execute());
            assertEquals(Locale.UK, action.getLocale());
            assertEquals("1", action.getFirstDayOfWeek());
        } finally {
            users.setLoggedInUser(null);
        }
    }

    @Test
    public void issueGlancePanelHidesWhenDisabledForAllOrForTheProject() throws Exception {
        String panel = "id=\"galravio-calendar-issue-glance\"";
        try {
            assertTrue(page("/browse/DEMO-1", "admin").body().contains("data-issue-key=\"DEMO-1\""));
            TestHost.call("PUT", "/settings/global/glance", "admin", Map.of("disabled", true, "disabledProjects", new String[0]));
            assertFalse(page("/browse/DEMO-1", "admin").body().contains(panel));
            TestHost.call("PUT", "/settings/global/glance", "admin", Map.of("disabled", false, "disabledProjects", new String[]{"10000"}));
            assertFalse(page("/browse/DEMO-1", "admin").body().contains(panel));
            assertTrue(page("/browse/OPS-1", "admin").body().contains(panel));
        } finally {
            TestHost.call("PUT", "/settings/global/glance", "admin", Map.of("disabled", false, "disabledProjects", new String[0]));
        }
    }

    @Test
    public void portalShowsTheMenuOrPanelToCustomersWhenCalendarsAreOffered() throws Exception {
        String portal = "/servicedesk/customer/portals";
        int calendar = JsmCalendarsTest.basicCalendar("Portal", null);
        try {
            TestHost.call("POST", "/settings/jsm/calendar", "admin", Map.of("calendarId", calendar));
            TestHost.call("POST", "/settings/jsm/panel", "admin", Map.of("value", false));
            TestHost.call("POST", "/settings/jsm/menu", "admin", Map.of("value", false));
            assertFalse(page(portal, "carol").body().contains("galravio-calendar-jsm"));
            TestHost.call("POST", "/settings/jsm/panel", "admin", Map.of("value", true));
            String body = page(portal, "carol").body();
            assertTrue(body, body.contains("id=\"galravio-calendar-jsm-panel\""));
            assertFalse(body.contains("galravio-calendar-jsm-menu"));
            assertFalse(page(portal, "alice").body().contains("galravio-calendar-jsm"));
            TestHost.call("POST", "/settings/jsm/panel", "admin", Map.of("value", false));
            TestHost.call("POST", "/settings/jsm/menu", "admin", Map.of("value", true));
            body = page(portal, "carol").body();
            assertTrue(body.contains("id=\"galravio-calendar-jsm-menu\""));
            assertFalse(body.contains("galravio-calendar-jsm-panel"));
        } finally {
            TestHost.call("DELETE", "/settings/jsm/calendar/" + calendar, "admin", null);
            TestHost.call("POST", "/settings/jsm/menu", "admin", Map.of("value", false));
        }
    }
}
