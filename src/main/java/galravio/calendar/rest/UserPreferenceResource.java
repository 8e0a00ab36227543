/*
 * Offers one REST endpoint for the logged-in user to drop a calendar from their favorites at
 * /calendar/userPreference/favorite/{calendarId}. The handler reads the current user, checks
 * PermissionService.USE for them, and then asks UserCalendarService to remove the calendar for
 * that user, who comes from the authentication context rather than from the request.
 */
package galravio.calendar.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.service.PermissionService;
import galravio.calendar.service.UserCalendarService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/calendar/userPreference")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UserPreferenceResource {
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserCalendarService userCalendarService;
    private final PermissionService permissionService;

    public UserPreferenceResource(
            @ComponentImport final JiraAuthenticationContext jiraAuthenticationContext,
            UserCalendarService userCalendarService, PermissionService permissionService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userCalendarService = userCalendarService;
        this.permissionService = permissionService;
    }

    @DELETE
    @Path("favorite/{calendarId}")
    public void removeFavoriteCalendars(@PathParam("calendarId") Integer calendarId) {
        final ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(loggedInUser, ImmutableSet.of(PermissionService.USE));
        // Despite the plural method name, each call passes a single calendar id to removeCalendar,
        // and the response has no body.
        userCalendarService.removeCalendar(loggedInUser, calendarId);
    }
}
