/*
 * Exposes calendar event operations as JSON REST endpoints under /calendar/events. Each handler
 * reads the logged-in user from the Jira authentication context and passes that user to the
 * service that does the work: CalendarEventService, or CustomEventService for issue lookups. All
 * handlers except the JSM one first run a USE permission check. Only the move endpoint also calls
 * the license check, and it does so after the permission check. The resource keeps no state of its
 * own beyond the injected services.
 */
package galravio.calendar.rest;

import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dto.event.IssueGlanceDto;
import galravio.calendar.dto.qf.FilterJoinType;
import galravio.calendar.rest.v2.BacklogDto;
import galravio.calendar.rest.v2.CalendarEventDto;
import galravio.calendar.rest.v2.EventMoveForm;
import galravio.calendar.rest.v2.IssueInfo;
import galravio.calendar.service.CalendarEventService;
import galravio.calendar.service.CustomEventService;
import galravio.calendar.service.LicenseService;
import galravio.calendar.service.PermissionService;

import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/calendar/events")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CalendarEventResource {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final CalendarEventService calendarEventService;
    private final CustomEventService customEventService;
    private final PermissionService permissionService;
    private final LicenseService licenseService;

    public CalendarEventResource(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                 CalendarEventService calendarEventService,
                                 CustomEventService customEventService,
                                 PermissionService permissionService,
                                 LicenseService licenseService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.calendarEventService = calendarEventService;
        this.customEventService = customEventService;
        this.permissionService = permissionService;
        this.licenseService = licenseService;
    }


    @GET
    @Path("{calendarId}/event/{eventId}/info")
    public IssueInfo getEventInfo(@PathParam("calendarId") int calendarId,
                                  @PathParam("eventId") long eventId) throws GetException {
        // The user is null for an anonymous request and is passed on unchanged, first to the
        // permission check and then to the service.
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        // The calendar id, the event id and the user go to the service together. Here the event id
        // is a numeric long, while moveEvent takes it as a String.
        return calendarEventService.getEventInfo(user, calendarId, eventId);
    }

    @GET
    @Path("{calendarId}")
    public List<CalendarEventDto> getEvents(@PathParam("calendarId") int calendarId,
                                            @QueryParam("start") String start,
                                            @QueryParam("end") String end,
                                            @QueryParam("filter") Set<Integer> filters,
                                            @QueryParam("filterJoinType") FilterJoinType filterJoinType,
                                            @QueryParam("colorConditions") Set<Integer> colorConditions) throws Exception {
        // start and end are passed on as raw strings without parsing, so their accepted format is
        // whatever findEvents handles.
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        // Repeated filter and colorConditions query parameters are collected into sets, so
        // ?filter=3&filter=3&filter=5 arrives as {3, 5}. An absent collection parameter arrives as
        // an empty set, and a missing filterJoinType arrives as null.
        return calendarEventService.findEvents(calendarId, start, end, filters, filterJoinType, colorConditions, user);
    }

    @GET
    @Path("{calendarId}/backlog")
    public BacklogDto getBacklog(@PathParam("calendarId") int calendarId,
                                 @QueryParam("filter") Set<Integer> filters,
                                 @QueryParam("filterJoinType") FilterJoinType filterJoinType) throws GetException, SearchException {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        // Uses the same filter set and join type as getEvents but no date range. The user comes
        // second here, whereas findEvents takes it last.
        return calendarEventService.getBacklog(calendarId, user, filters, filterJoinType);
    }


    @GET
    @Path("/byIssue")
    public IssueGlanceDto getEventsByIssue(@QueryParam("issueId") long issueId,
                                           @QueryParam("tz") String timeZoneParam) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        // No calendar id is involved: the issue id alone selects the events, and the lookup goes
        // to CustomEventService rather than CalendarEventService.
        return customEventService.getEventsByIssue(user, issueId);
    }

    @GET
    @Path("/jsm/{calendarId}")
    public List<CalendarEventDto> getJsmEvents(@PathParam("calendarId") int calendarId,
                                               @QueryParam("start") String start,
                                               @QueryParam("end") String end) throws Exception {
        // Unlike the other endpoints in this class, no permission or license check is made here.
        // The user, possibly null, goes straight to findJsmEvents along with the raw start and end
        // strings.
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        return calendarEventService.findJsmEvents(calendarId, start, end, user);
    }

    @PUT
    @Path("{calendarId}/event/{eventId}/move")
    public CalendarEventDto moveEvent(@PathParam("calendarId") int calendarId,
                                      @PathParam("eventId") String eventId,
                                      EventMoveForm form) throws Exception {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // The JSON body is bound to EventMoveForm. The permission check runs first, then the
        // license check, and only after both does the service move the event and return a
        // CalendarEventDto.
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        licenseService.checkLicense();
        return calendarEventService.moveEvent(user, calendarId, eventId, form);
    }

}
