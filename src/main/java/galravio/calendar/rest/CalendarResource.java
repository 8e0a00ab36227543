/*
 * Serves calendar-level JSON REST operations under /calendar: reading a calendar's configuration,
 * view and stats; creating, updating and deleting calendars; listing and adding a user's
 * calendars; setting visibility; and a paged picker. Handlers resolve the logged-in user, run the
 * USE permission check, and delegate to CalendarService, except the picker, which queries
 * CalendarPickerDao directly. The create, update, delete and add endpoints call the license check
 * first, before the user is even read. The picker is the only endpoint marked anonymous-allowed,
 * and it returns an empty page at once when nobody is logged in.
 */
package galravio.calendar.rest;

import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dao.CalendarPickerDao;
import galravio.calendar.dto.Page;
import galravio.calendar.rest.v2.CalendarConfigDto;
import galravio.calendar.rest.v2.CalendarDto;
import galravio.calendar.rest.v2.CalendarStats;
import galravio.calendar.rest.v2.CalendarUsageDto;
import galravio.calendar.rest.v2.UserCalendarDto;
import galravio.calendar.rest.v2.form.AddCalendarsForm;
import galravio.calendar.rest.v2.form.CalendarForm;
import galravio.calendar.service.CalendarService;
import galravio.calendar.service.LicenseService;
import galravio.calendar.service.PermissionService;

import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/calendar")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CalendarResource {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final PermissionService permissionService;
    private final CalendarService calendarService;
    private final CalendarPickerDao calendarPickerDao;
    private final LicenseService licenseService;


    /**
     * Only the authentication context is imported as a host Jira component; the permission,
     * calendar and license services and the picker DAO are injected as plugin components.
     */
    public CalendarResource(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                            PermissionService permissionService,
                            CalendarService calendarService,
                            CalendarPickerDao calendarPickerDao,
                            LicenseService licenseService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.permissionService = permissionService;
        this.calendarService = calendarService;
        this.calendarPickerDao = calendarPickerDao;
        this.licenseService = licenseService;
    }


    @GET
    @Path("{calendarId}")
    public CalendarConfigDto getCalendar(@PathParam("calendarId") int calendarId) throws GetException {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        // Returns the CalendarConfigDto for the id. The /view endpoint below returns a CalendarDto
        // for the same kind of id instead.
        return calendarService.getCalendar(user, calendarId);
    }


    @GET
    @Path("/view/{calendarId}")
    public CalendarDto getViewCalendar(@PathParam("calendarId") int calendarId) throws GetException {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return calendarService.getViewCalendar(user, calendarId);
    }


    @GET
    @Path("/forGadget")
    public List<UserCalendarDto> getForGadget(@QueryParam("calendarId") Set<Integer> calendarIds) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return calendarService.findCalendars(user, calendarIds);
    }

    @POST
    public CalendarConfigDto createCalendar(CalendarForm calendarForm) throws GetException {
        // The license check comes before the user lookup and the USE check, so it applies whoever
        // the caller is.
        licenseService.checkLicense();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return calendarService.createCalendar(user, calendarForm);
    }

    @GET
    @Path("{calendarId}/stats")
    public CalendarStats getCalendarStats(@PathParam("calendarId") int calendarId) throws GetException {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return calendarService.getCalendarStats(user, calendarId);
    }

    @PUT
    @Path("/{id}")
    public CalendarConfigDto updateCalendar(@PathParam("id") int id, CalendarForm calendarForm) throws GetException {
        licenseService.checkLicense();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return calendarService.updateCalendar(user, id, calendarForm);
    }

    @DELETE
    @Path("{id}")
    public void deleteCalendar(@PathParam("id") int id) throws GetException {
        licenseService.checkLicense();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        calendarService.deleteCalendar(user, id);
    }

    /**
     * Marked anonymous-allowed so that calls without a login still reach this method. Omitted
     * flags default to false and the page index defaults to 0.
     */
    @GET
    @Path("/picker")
    @AnonymousAllowed
    public Page<CalendarUsageDto> getCalendarsForPicker(@QueryParam("query") String query,
                                                        @QueryParam("page") @DefaultValue("0") int page,
                                                        @QueryParam("hideAdded") @DefaultValue("false") boolean hideAdded,
                                                        @QueryParam("withEventsEnabled") @DefaultValue("false") boolean withEventsEnabled,
                                                        @QueryParam("onlyAdded") @DefaultValue("false") boolean onlyAdded,
                                                        @QueryParam("withPopularity") @DefaultValue("false") boolean withPopularity) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // An anonymous caller gets an empty page straight away, without the permission check or
        // the DAO query.
        if (user == null) {
            return new Page<>(ImmutableList.of(), 0L, 0L, 1L);
        }
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        // The arguments follow the order user, query, page, hideAdded, onlyAdded,
        // withEventsEnabled, withPopularity. This swaps onlyAdded and withEventsEnabled relative
        // to this method's parameter list, so any edit must keep matching the DAO's own parameter
        // order.
        return calendarPickerDao.findForPicker(
                user, query, page, hideAdded, onlyAdded, withEventsEnabled, withPopularity);
    }

    @GET
    @Path("forUser")
    public List<CalendarDto> getUserCalendars() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        // Takes no parameters; which calendars come back depends only on the logged-in user.
        return calendarService.getUserCalendars(user);
    }

    @PUT
    @Path("/{calendarId}/visibility/{visible}")
    public void invertVisibility(@PathParam("calendarId") int calendarId,
                                 @PathParam("visible") boolean visible) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        calendarService.updateCalendarVisibility(calendarId, user, visible);
    }

    @POST
    @Path("/add")
    public List<UserCalendarDto> addCalendars(AddCalendarsForm calendarsForm) throws GetException {
        // Requires a license like the other writing endpoints. The form goes to the service with
        // the user, and the reply is a list of UserCalendarDto, the same type the gadget endpoint
        // returns.
        licenseService.checkLicense();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        return calendarService.addCalendarsToUser(user, calendarsForm);
    }
}
