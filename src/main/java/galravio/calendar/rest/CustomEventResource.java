/*
 * Exposes JSON endpoints for creating, editing, moving, reading and deleting custom calendar
 * events. Each endpoint takes the logged-in user from JiraAuthenticationContext, requires the USE
 * permission and then delegates to CustomEventService. The four writing endpoints call
 * LicenseService.checkLicense before any user or form work, while the two reads skip that call.
 * Date strings in incoming forms are parsed on the form object itself before the service receives
 * it.
 */
package galravio.calendar.rest;

import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dto.event.EditMode;
import galravio.calendar.dto.event.EventDatesForm;
import galravio.calendar.dto.event.EventDto;
import galravio.calendar.dto.event.EventForm;
import galravio.calendar.model.Calendar;
import galravio.calendar.rest.v2.CustomEventInfo;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.CustomEventService;
import galravio.calendar.service.LicenseService;
import galravio.calendar.service.PermissionService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/custom-event")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CustomEventResource
{
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final CustomEventService customEventService;
    private final PermissionService permissionService;
    private final CalendarService calendarService;
    private final LicenseService licenseService;

    public CustomEventResource(JiraAuthenticationContext jiraAuthenticationContext,
                               CustomEventService customEventService,
                               PermissionService permissionService,
                               CalendarService calendarService,
                               LicenseService licenseService)
    {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.customEventService = customEventService;
        this.permissionService = permissionService;
        this.calendarService = calendarService;
        this.licenseService = licenseService;
    }

    /**
     * Permission is checked before parseDates here. The calendar id is optional: without one a
     * null calendar goes to the service, otherwise getCalendarObject resolves it for this user and
     * any GetException propagates out of the request.
     */
    @POST
    public void createEvent(EventForm form) throws GetException
    {
        licenseService.checkLicense();

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        form.parseDates();
        Integer calendarId = form.getCalendarId();
        Calendar calendar = calendarId != null ? calendarService.getCalendarObject(user, calendarId) : null;
        customEventService.createEvent(user, calendar, form);
    }

    /**
     * Unlike create, the form's dates are parsed before the permission check, and no calendar is
     * resolved here; the service locates the event by the path id.
     */
    @PUT
    @Path("/{id}")
    public void updateEvent(@PathParam("id") Integer id, EventForm form)
    {
        licenseService.checkLicense();

        form.parseDates();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        customEventService.updateEvent(user, id, form);
    }

    /**
     * Changes only an event's dates through the narrower EventDatesForm, parsed before the
     * permission check as in update.
     */
    @PUT
    @Path("/{id}/dates")
    public void moveEvent(@PathParam("id") Integer id, EventDatesForm form)
    {
        licenseService.checkLicense();

        form.parseDates();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        customEventService.moveEvent(user, id, form);
    }

    /**
     * The editMode argument is bound from the deleteMode query parameter, the same name
     * deleteEvent uses, and is null when the parameter is absent.
     */
    @GET
    @Path("/{id}")
    public EventDto getEvent(@PathParam("id") Integer id, @QueryParam("deleteMode") EditMode editMode)
    {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return customEventService.getEvent(user, id, editMode);
    }

    /**
     * Returns the CustomEventInfo view of an event instead of the full EventDto, under the same
     * USE-only guard as getEvent.
     */
    @GET
    @Path("/{id}/info")
    public CustomEventInfo getEventInfo(@PathParam("id") Integer id)
    {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return customEventService.getEventInfo(user, id);
    }

    /**
     * Both query parameters are optional and arrive as null when omitted: deleteMode selects the
     * EditMode and deleteOccurr names an occurrence, and CustomEventService.deleteEvent decides
     * how they combine.
     */
    @DELETE
    @Path("/{id}")
    public void deleteEvent(@PathParam("id") Integer id,
                            @QueryParam("deleteMode") EditMode deleteMode,
                            @QueryParam("deleteOccurr") Long deleteOccurrence)
    {
        licenseService.checkLicense();

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        customEventService.deleteEvent(user, id, deleteMode, deleteOccurrence);
    }
}
