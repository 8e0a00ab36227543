/*
 * Manages import of external calendars: the overall import switch, the whitelist switch, whitelist
 * entry create/update/delete, and a manual cache flush. Each whitelist change calls
 * WhitelistService first and then flushes ExternalCalendarFetcherService's cache, so the flush
 * follows every successful change. Only the read endpoint and the explicit flush check ADMINISTER
 * here. The other endpoints hand the logged-in user to the service they call.
 */
package galravio.calendar.rest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dto.SingleValueDto;
import galravio.calendar.dto.whitelist.ImportSettingsDto;
import galravio.calendar.dto.whitelist.WhitelistItemDto;
import galravio.calendar.dto.whitelist.WhitelistItemForm;
import galravio.calendar.service.ExternalCalendarFetcherService;
import galravio.calendar.service.ExternalEventService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.WhitelistService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/settings/import")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class ImportResource {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ExternalCalendarFetcherService externalCalendarFetcherService;
    private final ExternalEventService externalEventService;
    private final PermissionService permissionService;
    private final WhitelistService whitelistService;

    public ImportResource(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                          ExternalCalendarFetcherService externalCalendarFetcherService,
                          ExternalEventService externalEventService,
                          PermissionService permissionService,
                          WhitelistService whitelistService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.externalCalendarFetcherService = externalCalendarFetcherService;
        this.externalEventService = externalEventService;
        this.permissionService = permissionService;
        this.whitelistService = whitelistService;
    }

    @GET
    @Path("/")
    public ImportSettingsDto getWhitelist() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        // The three values are read by separate service calls, so the DTO combines reads that are
        // not taken atomically.
        ImportSettingsDto result = new ImportSettingsDto();
        result.setEnabled(externalEventService.isEnabled());
        result.setWhitelistEnabled(whitelistService.isWhitelistEnabled());
        result.setItems(whitelistService.getWhitelist(user));
        return result;
    }


    @POST
    @Path("/setEnabled")
    public void setImportEnabled(SingleValueDto<Boolean> value) {
        // Unlike the whitelist endpoints, turning import on or off does not flush the fetcher
        // cache.
        externalEventService.setEnabled(jiraAuthenticationContext.getLoggedInUser(), value.getValue());
    }

    @POST
    @Path("/whitelist/setEnabled")
    public void setWhitelistEnabled(SingleValueDto<Boolean> value) {
        whitelistService.setWhitelistEnabled(jiraAuthenticationContext.getLoggedInUser(), value.getValue());
        // The flush runs only after the service call returns. If the service throws, the cache is
        // left as it was.
        externalCalendarFetcherService.flushCache();
    }

    @POST
    @Path("/whitelist")
    public WhitelistItemDto addWhitelistItem(WhitelistItemForm form) {
        // The created entry is captured before flushing so it can be returned once the cache is
        // cleared.
        WhitelistItemDto result = whitelistService.addWhitelistEntry(jiraAuthenticationContext.getLoggedInUser(), form);
        externalCalendarFetcherService.flushCache();
        return result;
    }

    @PUT
    @Path("/whitelist/{id}")
    public WhitelistItemDto updateWhitelistItem(@PathParam("id") int id, WhitelistItemForm form) {
        // The update follows the same order: change the entry, flush, then return the service's
        // result.
        WhitelistItemDto result = whitelistService.updateWhitelistEntry(jiraAuthenticationContext.getLoggedInUser(), id, form);
        externalCalendarFetcherService.flushCache();
        return result;
    }

    @DELETE
    @Path("/whitelist/{id}")
    public void deleteWhitelistItem(@PathParam("id") int id) {
        // Deletion also flushes afterwards, so entries cached under the removed rule do not
        // survive the change.
        whitelistService.removeWhitelistEntry(jiraAuthenticationContext.getLoggedInUser(), id);
        externalCalendarFetcherService.flushCache();
    }

    @POST
    @Path("/flushCache")
    public void flushCache() {
        // The permission check is made here because the fetcher's flush receives no user to check
        // against.
        permissionService.checkPermissions(jiraAuthenticationContext.getLoggedInUser(), ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        externalCalendarFetcherService.flushCache();
    }
}
