/*
 * Subscribes or unsubscribes the logged-in user to reminders for one calendar, with the calendar
 * id taken from the class-level path /calendar/{calendarId}/reminder. Each action reads the
 * current user, checks PermissionService.USE, and then calls ReminderService with the user and
 * that id.
 */
package galravio.calendar.rest;

import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.service.PermissionService;
import galravio.calendar.service.ReminderService;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/calendar/{calendarId}/reminder")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ReminderResource {
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final PermissionService permissionService;
    private final ReminderService reminderService;

    public ReminderResource(
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            PermissionService permissionService, ReminderService reminderService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.permissionService = permissionService;
        this.reminderService = reminderService;
    }

    @POST
    @Path("/subscribe")
    public void subscribe(@PathParam("calendarId") Integer calendarId) throws GetException {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        reminderService.subscribe(user, calendarId);
    }

    @POST
    @Path("/unsubscribe")
    public void unsubscribe(@PathParam("calendarId") Integer calendarId) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        reminderService.unsubscribe(user, calendarId);
    }
}
