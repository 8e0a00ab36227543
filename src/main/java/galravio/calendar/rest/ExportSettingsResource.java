/*
 * Exposes the export settings (an on/off flag plus backward and forward periods) and a paged list
 * of export items with per-item deletion, delegating each operation to ExportSecretService. The
 * three getters call the service without a user. The setters, the item listing and the deletion
 * pass the logged-in user taken from the authentication context. Scalar settings travel as
 * SingleValueDto in both directions, and the resource keeps no state beyond its two injected
 * collaborators.
 */
package galravio.calendar.rest;

import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import galravio.calendar.dto.Page;
import galravio.calendar.dto.SingleValueDto;
import galravio.calendar.dto.secret.ExportDto;
import galravio.calendar.service.ExportSecretService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang.StringUtils;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/settings/export")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class ExportSettingsResource {

    private final JiraAuthenticationContext authenticationContext;
    private final ExportSecretService exportSecretService;

    public ExportSettingsResource(@ComponentImport JiraAuthenticationContext authenticationContext,
                                  ExportSecretService exportSecretService) {
        this.authenticationContext = authenticationContext;
        this.exportSecretService = exportSecretService;
    }

    @GET
    @Path("/enabled")
    public SingleValueDto<Boolean> isExportEnabled() {
        return new SingleValueDto<>(exportSecretService.isExportEnabled());
    }

    @PUT
    @Path("/enabled")
    public void setExportEnabled(SingleValueDto<Boolean> value) {
        exportSecretService.setExportEnabled(authenticationContext.getLoggedInUser(), value.getValue());
    }

    @GET
    @Path("/backwardPeriod")
    public SingleValueDto<Integer> getBackwardPeriod() {
        return new SingleValueDto<>(exportSecretService.getBackwardPeriod());
    }

    @PUT
    @Path("/backwardPeriod")
    public void setBackwardPeriod(SingleValueDto<Integer> value) {
        exportSecretService.setBackwardPeriod(authenticationContext.getLoggedInUser(), value.getValue());
    }

    @GET
    @Path("/forwardPeriod")
    public SingleValueDto<Integer> getForwardPeriod() {
        return new SingleValueDto<>(exportSecretService.getForwardPeriod());
    }

    @PUT
    @Path("/forwardPeriod")
    public void setForwardPeriod(SingleValueDto<Integer> value) {
        exportSecretService.setForwardPeriod(authenticationContext.getLoggedInUser(), value.getValue());
    }

    @GET
    @Path("/items")
    public Page<ExportDto> getExportItems(@QueryParam("page") int page,
                                          @QueryParam("calendarId") Integer calendarId,
                                          @QueryParam("userKey") String userKey) {
        // A missing page query parameter binds to 0 because the parameter is a primitive int,
        // while a missing calendarId stays null. The userKey is trimmed to null, so " bob "
        // reaches the service as "bob", and an absent, empty or whitespace-only value reaches it
        // as null.
        return exportSecretService.getAllExports(authenticationContext.getLoggedInUser(), page, calendarId, StringUtils.trimToNull(userKey));
    }

    @DELETE
    @Path("/{calendarId}/{accountId}")
    public void deleteExportItem(@PathParam("calendarId") int calendarId, @PathParam("accountId") String accountId)
            throws GetException {
        // Both values come from the path, e.g. DELETE /settings/export/12/abc gives calendarId 12
        // and accountId "abc". A non-numeric calendarId segment cannot bind to int and does not
        // reach this method. A GetException from the service propagates out of the request.
        exportSecretService.deleteSecret(authenticationContext.getLoggedInUser(), calendarId, accountId);
    }

}
