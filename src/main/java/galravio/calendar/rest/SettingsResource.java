/*
 * Reads and writes global plugin settings under /settings/global: the issue limit and the glance
 * settings, which pair an on/off flag with a list of projects where it is disabled. Unlike the
 * per-user resources, every handler checks the SYSTEM_ADMIN global permission for the logged-in
 * user before touching PluginDataService, and no user is passed on, since these values are shared
 * by all users.
 */
package galravio.calendar.rest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dto.SingleValueDto;
import galravio.calendar.rest.v2.GlanceSettingsDto;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.PluginDataService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/settings/global")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SettingsResource {

    private final JiraAuthenticationContext authenticationContext;
    private final PermissionService permissionService;
    private final PluginDataService pluginDataService;

    public SettingsResource(@ComponentImport JiraAuthenticationContext authenticationContext,
                            PermissionService permissionService,
                            PluginDataService pluginDataService) {
        this.authenticationContext = authenticationContext;
        this.permissionService = permissionService;
        this.pluginDataService = pluginDataService;
    }

    @PUT
    @Path("/issueLimit")
    public void setIssueLimit(final SingleValueDto<Integer> value) {
        permissionService.checkPermissions(authenticationContext.getLoggedInUser(), ImmutableSet.of(GlobalPermissionKey.SYSTEM_ADMIN));
        // A null value leaves the stored limit unchanged instead of clearing it, so a body holding
        // 500 sets 500 while a body with no value is a no-op.
        if (value.getValue() != null) {
            pluginDataService.setIssueLimit(value.getValue());
        }
    }

    @GET
    @Path("/glance")
    public GlanceSettingsDto getGlanceSettings() {
        permissionService.checkPermissions(authenticationContext.getLoggedInUser(), ImmutableSet.of(GlobalPermissionKey.SYSTEM_ADMIN));
        // The DTO is built from two separate reads of PluginDataService: the disabled flag and the
        // project list.
        return new GlanceSettingsDto(pluginDataService.isGlanceDisabled(), pluginDataService.getGlanceDisabledProjects());
    }

    @PUT
    @Path("/glance")
    public void updateGlanceSettings(final GlanceSettingsDto settingsDto) {
        permissionService.checkPermissions(authenticationContext.getLoggedInUser(), ImmutableSet.of(GlobalPermissionKey.SYSTEM_ADMIN));
        // Flag and project list are written one after the other from the same body; unlike
        // setIssueLimit, nothing here skips a null value.
        pluginDataService.setGlanceDisabled(settingsDto.getDisabled());
        pluginDataService.setGlanceDisabledProjects(settingsDto.getDisabledProjects());
    }
}
