/*
 * Lists the event types offered for one calendar. It resolves the logged-in user, requires the USE
 * permission, loads the calendar through CalendarService and returns what EventTypeService gives
 * for that calendar.
 */
package galravio.calendar.rest;

import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.rest.v2.EventTypeDto;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.EventTypeService;
import galravio.calendar.service.PermissionService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/custom-event/type")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class EventTypeResource
{

    private final JiraAuthenticationContext authenticationContext;
    private final PermissionService permissionService;
    private final EventTypeService eventTypeService;
    private final CalendarService calendarService;

    public EventTypeResource(JiraAuthenticationContext authenticationContext,
                             PermissionService permissionService,
                             EventTypeService eventTypeService,
                             CalendarService calendarService)
    {
        this.authenticationContext = authenticationContext;
        this.permissionService = permissionService;
        this.eventTypeService = eventTypeService;
        this.calendarService = calendarService;
    }

    /**
     * The method returns whatever getEventTypes yields for the resolved calendar. The permission
     * check runs before the calendar lookup, and a GetException from getCalendarObject is not
     * caught here, so it propagates to the REST layer.
     */
    @GET
    @Path("/forCalendar/{calendarId}")
    public List<EventTypeDto> getSystemTypes(@PathParam("calendarId") Integer calendarId) throws GetException
    {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return eventTypeService.getEventTypes(user, calendarService.getCalendarObject(user, calendarId));
    }
}
