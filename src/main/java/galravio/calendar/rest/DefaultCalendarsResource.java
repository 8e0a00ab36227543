/*
 * Serves the default-calendar settings endpoints: create an entry, toggle its always-add flag,
 * delete it, and list entries page by page. No method makes checks of its own; each passes the
 * logged-in user and the request data straight to DefaultCalendarService and returns its DTOs as
 * JSON.
 */
package galravio.calendar.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import galravio.calendar.dto.Page;
import galravio.calendar.dto.SingleValueDto;
import galravio.calendar.dto.defcal.DefaultCalendarDto;
import galravio.calendar.dto.defcal.DefaultCalendarForm;
import galravio.calendar.service.DefaultCalendarService;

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

@Path("/settings/defaultCalendar")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class DefaultCalendarsResource
{
    private final JiraAuthenticationContext authenticationContext;
    private final DefaultCalendarService defaultCalendarService;

    public DefaultCalendarsResource(@ComponentImport JiraAuthenticationContext authenticationContext,
                                    DefaultCalendarService defaultCalendarService)
    {
        this.authenticationContext = authenticationContext;
        this.defaultCalendarService = defaultCalendarService;
    }


    @POST
    public DefaultCalendarDto create(DefaultCalendarForm form)
    {
        return defaultCalendarService.create(authenticationContext.getLoggedInUser(), form);
    }

    /**
     * The Boolean arrives wrapped in SingleValueDto, and only its unwrapped value reaches the
     * service.
     */
    @PUT
    @Path("/{id}/alwaysAdd")
    public DefaultCalendarDto setAlwaysAdd(@PathParam("id") Integer id, SingleValueDto<Boolean> alwaysAdd)
    {
        return defaultCalendarService.setAlwaysAdd(authenticationContext.getLoggedInUser(), id, alwaysAdd.getValue());
    }

    @DELETE
    @Path("/{id}")
    public void delete(@PathParam("id") Integer id)
    {
        defaultCalendarService.delete(authenticationContext.getLoggedInUser(), id);
    }


    /**
     * Because page is a primitive int, JAX-RS binds 0 when the query parameter is missing, while
     * orderBy and order become null; the service interprets all three.
     */
    @GET
    @Path("/all")
    public Page<DefaultCalendarDto> getAll(@QueryParam("page") int page,
                                           @QueryParam("orderBy") String orderBy,
                                           @QueryParam("order") String order)
    {
        return defaultCalendarService.getAll(authenticationContext.getLoggedInUser(), page, orderBy, order);
    }
}
