/*
 * Lets the logged-in user read and change their own reminder configuration at /reminder/settings.
 * Both handlers fetch the current user, check PermissionService.USE for that user, and then hand
 * the same user to ReminderService. The user given to the service comes from the authentication
 * context, not from the request body.
 */
package galravio.calendar.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dto.rem.ReminderConfigurationDto;
import galravio.calendar.dto.rem.ReminderConfigurationForm;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.ReminderService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/reminder/settings")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ReminderConfigurationResource {
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final PermissionService permissionService;
    private final ReminderService reminderService;

    public ReminderConfigurationResource(
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            PermissionService permissionService, ReminderService reminderService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.permissionService = permissionService;
        this.reminderService = reminderService;
    }

    /**
     * GET and POST share the class path; GET returns the stored settings as a DTO.
     */
    @GET
    public ReminderConfigurationDto getConfiguration() {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return reminderService.getConfiguration(user);
    }

    @POST
    public void updateConfiguration(ReminderConfigurationForm configurationForm) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        reminderService.updateConfiguration(user, configurationForm);
    }
}
