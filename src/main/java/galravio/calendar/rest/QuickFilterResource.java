/*
 * Exposes a user's quick filters as JSON REST under /quick-filter: listing all available or only
 * favorite filters, marking favorites, toggling active state, and creating, updating and deleting
 * filters. Every handler follows the same order: read the logged-in user from the authentication
 * context, run the permission check for PermissionService.USE with that user, then pass the same
 * user to QuickFilterService, which does the actual work. The class keeps no state beyond its
 * three injected collaborators.
 */
package galravio.calendar.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dto.qf.QuickFilterDto;
import galravio.calendar.dto.qf.QuickFilterForm;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.QuickFilterService;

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

@Path("/quick-filter")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class QuickFilterResource {
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final QuickFilterService quickFilterService;
    private final PermissionService permissionService;

    public QuickFilterResource(
            @ComponentImport final JiraAuthenticationContext jiraAuthenticationContext,
            QuickFilterService quickFilterService, PermissionService permissionService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.quickFilterService = quickFilterService;
        this.permissionService = permissionService;
    }

    /**
     * GET and POST on the bare /quick-filter path are told apart only by HTTP method: GET lists,
     * POST creates.
     */
    @GET
    public List<QuickFilterDto> getUserFilters() {
        // getLoggedInUser gives null for an anonymous request; there is no null test here, so the
        // permission check receives it unchanged.
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return quickFilterService.getAvailableFilters(user);
    }

    @GET
    @Path("/favorite")
    public List<QuickFilterDto> getFavoriteFilters() {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return quickFilterService.getFavoriteFilters(user);
    }

    /**
     * POST adds and DELETE removes on the same /{id}/favorite path; the filter id comes from the
     * URL, not from a body.
     */
    @POST
    @Path("/{id}/favorite")
    public void addFavorite(@PathParam("id") Integer id) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        quickFilterService.addFavorite(user, id);
    }

    @DELETE
    @Path("/{id}/favorite")
    public void removeFavorite(@PathParam("id") Integer id) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        quickFilterService.removeFavorite(user, id);
    }

    /**
     * The active flag is read from the path and converted to a primitive boolean, so
     * /5/setActive/true turns filter 5 on, and any text other than true, in any letter case, reads
     * as false.
     */
    @POST
    @Path("/{id}/setActive/{active}")
    public void setActive(@PathParam("id") Integer id, @PathParam("active") boolean active) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        quickFilterService.setActive(user, id, active);
    }

    @POST
    @Path("/deactivateAll")
    public void deactivateAll() {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        quickFilterService.deactivateAll(user);
    }

    /**
     * The JSON body is bound to QuickFilterForm, and the service's returned DTO becomes the
     * response.
     */
    @POST
    public QuickFilterDto createFilter(QuickFilterForm quickFilterForm) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return quickFilterService.create(user, quickFilterForm);
    }

    @PUT
    @Path("/{id}")
    public QuickFilterDto updateFilter(QuickFilterForm quickFilterForm, @PathParam("id") Integer id) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return quickFilterService.update(user, id, quickFilterForm);
    }

    @DELETE
    @Path("/{id}")
    public void deleteFilter(@PathParam("id") Integer id) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        quickFilterService.delete(user, id);
    }
}
