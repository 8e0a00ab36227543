/*
 * Manages the logged-in user's color conditions as JSON REST endpoints under /color-conditions:
 * listing them, setting one active or inactive, deactivating them all, and creating, updating and
 * deleting them. Every handler resolves the user, runs the USE permission check and delegates to
 * ColorConditionService with that user. No check in this class matches a condition id to the user,
 * and none of these endpoints calls a license check.
 */
package galravio.calendar.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dto.conditions.ColorConditionDto;
import galravio.calendar.dto.conditions.ColorConditionForm;
import galravio.calendar.service.ColorConditionService;
import galravio.calendar.service.PermissionService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/color-conditions")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ColorConditionsResource {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ColorConditionService colorConditionService;
    private final PermissionService permissionService;

    public ColorConditionsResource(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                   ColorConditionService colorConditionService,
                                   PermissionService permissionService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.colorConditionService = colorConditionService;
        this.permissionService = permissionService;
    }

    @GET
    public List<ColorConditionDto> getUserColorConditions() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return colorConditionService.getUserColorConditions(user);
    }

    @POST
    @Path("/{id}/setActive/{active}")
    public void setActive(@PathParam("id") Integer id,
                          @PathParam("active") boolean active) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        colorConditionService.setActive(user, id, active);
    }

    @POST
    @Path("/deactivateAll")
    public void deactivateAll() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        colorConditionService.deactivateAll(user);
    }

    @POST
    public ColorConditionDto createFilter(ColorConditionForm form) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return colorConditionService.create(user, form);
    }

    @PUT
    @Path("/{id}")
    public ColorConditionDto updateFilter(ColorConditionForm form, @PathParam("id") Integer id) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return colorConditionService.update(user, id, form);
    }

    @DELETE
    @Path("/{id}")
    public void deleteFilter(@PathParam("id") Integer id) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        colorConditionService.delete(user, id);
    }
}
