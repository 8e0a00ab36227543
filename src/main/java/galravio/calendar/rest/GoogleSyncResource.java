/*
 * Handles the per-user Google Calendar connection: checking and deleting the stored credential,
 * finishing the OAuth2 authorization-code callback and switching sync on or off per calendar.
 * Administrators can also read and replace the Google client-secret file. Every endpoint resolves
 * the logged-in user and checks permissions before calling GoogleCalendarSyncService: USE for user
 * operations and ADMINISTER for client secrets. The callback first validates its query parameters
 * and only then checks permissions. Client secrets cross the API as a pretty-printed JSON string
 * inside a wrapper DTO, converted by one shared Jackson ObjectMapper.
 */
package galravio.calendar.rest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dto.google.GoogleClientSecretFileDto;
import galravio.calendar.dto.google.GoogleClientSecretFileWrapperDto;
import galravio.calendar.service.GoogleCalendarSyncService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.util.ValidationException;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.map.ObjectMapper;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/googleSync")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class GoogleSyncResource {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final GoogleCalendarSyncService googleCalendarSyncService;
    private final PermissionService permissionService;
    /**
     * One mapper per resource instance serves both parsing incoming client-secret text and writing
     * the indented text returned to the caller.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public GoogleSyncResource(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                              GoogleCalendarSyncService googleCalendarSyncService,
                              PermissionService permissionService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.googleCalendarSyncService = googleCalendarSyncService;
        this.permissionService = permissionService;
    }

    @GET
    @Path("/checkAuth")
    public Boolean checkGoogleAuth() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return googleCalendarSyncService.hasCredential(user);
    }

    @DELETE
    @Path("/token")
    public void deleteGoogleToken() throws Exception {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        googleCalendarSyncService.deleteGoogleToken(user);
    }

    @GET
    @Path("/clientSecrets")
    public GoogleClientSecretFileWrapperDto getClientSecrets() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        try {
            GoogleClientSecretFileWrapperDto result = new GoogleClientSecretFileWrapperDto();
            // The secrets object from the service is serialised to indented JSON text and stored
            // as a string in the wrapper, not as a nested object.
            result.setClientSecrets(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(googleCalendarSyncService.getClientSecrets()));
            return result;
        } catch (IOException e) {
            // A serialisation failure does not surface as an error. The caller gets a fresh
            // wrapper on which this method has set no clientSecrets.
            return new GoogleClientSecretFileWrapperDto();
        }
    }

    @PUT
    @Path("/clientSecrets")
    public GoogleClientSecretFileWrapperDto updateClientSecrets(GoogleClientSecretFileWrapperDto clientSecretDto) throws Exception {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        // The submitted text is parsed into the typed DTO before the service is called, so
        // malformed JSON raises a Jackson exception and the service is never reached.
        GoogleClientSecretFileDto clientSecretFileDto = objectMapper.readValue(clientSecretDto.getClientSecrets(), GoogleClientSecretFileDto.class);
        GoogleClientSecretFileWrapperDto updated = new GoogleClientSecretFileWrapperDto();
        // The response shows what the service returns after the update, serialised the same way as
        // in getClientSecrets.
        updated.setClientSecrets(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(googleCalendarSyncService.updateClientSecrets(clientSecretFileDto)));
        return updated;
    }

    @GET
    @Path("/oauth2callback")
    @Produces(MediaType.TEXT_HTML)
    public String googleOauth2Callback(
            @QueryParam("code") String code,
            @QueryParam("state") String state,
            @QueryParam("error") String error,
            @QueryParam("error_description") String errorDescription,
            @QueryParam("error_uri") String errorUri) throws Exception {
        // An error reported on the callback fails the request immediately, with the error value as
        // the message. This happens before the code check and the permission check.
        if (error != null) {
            throw new RuntimeException(error);
        }
        // Without an error, the authorization code is mandatory because it is what the service
        // exchanges for the user's credential.
        if (code == null) {
            throw new ValidationException("Authorization code must be specified");
        }
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        googleCalendarSyncService.authorizeCode(user, code);
        // The returned HTML only runs window.close(), which closes the window that loaded the
        // callback when the browser allows it.
        return "<script>window.close();</script>";
    }

    @PUT
    @Path("/{calendarId}/{enabled}")
    public void invertGoogleSync(@PathParam("calendarId") int calendarId, @PathParam("enabled") boolean enabled) throws Exception {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        if (!enabled) {
            googleCalendarSyncService.disableSync(calendarId, user);
        } else {
            googleCalendarSyncService.enableSync(calendarId, user, true);
        }
    }

}
