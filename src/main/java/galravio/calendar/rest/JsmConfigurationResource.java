/*
 * Admin settings for the JSM integration: listing, adding and removing calendars exposed to JSM,
 * reading the combined configuration, and toggling the panel and menu flags. Each endpoint is a
 * single call to JsmService with the logged-in user. The resource makes no permission check
 * itself.
 */
package galravio.calendar.rest;

import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import galravio.calendar.dto.SingleValueDto;
import galravio.calendar.dto.jsm.JsmCalendarDto;
import galravio.calendar.dto.jsm.JsmCalendarForm;
import galravio.calendar.dto.jsm.JsmConfiguration;
import galravio.calendar.service.JsmService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.springframework.beans.factory.annotation.Autowired;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/settings/jsm")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class JsmConfigurationResource {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final JsmService jsmService;

    @Autowired
    public JsmConfigurationResource(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                    JsmService jsmService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.jsmService = jsmService;
    }

    /**
     * The path has no leading slash and resolves to /settings/jsm/calendar, the same address the
     * POST below uses.
     */
    @GET
	@Path("calendar")
    public List<JsmCalendarDto> getAll() {
        return jsmService.getAll(jiraAuthenticationContext.getLoggedInUser());
    }

    @POST
	@Path("calendar")
    public void create(JsmCalendarForm form) throws GetException {
        jsmService.addCalendar(jiraAuthenticationContext.getLoggedInUser(), form);
    }

    @DELETE
	@Path("calendar/{calendarId}")
    public void delete(@PathParam("calendarId") Integer calendarId) {
        jsmService.deleteCalendar(jiraAuthenticationContext.getLoggedInUser(), calendarId);
    }

    @GET
    public JsmConfiguration getConfiguration() {
        return jsmService.getConfiguration(jiraAuthenticationContext.getLoggedInUser());
    }

    @POST
	@Path("panel")
    public void setPanelEnabled(SingleValueDto<Boolean> value) {
        jsmService.setPanelEnabled(jiraAuthenticationContext.getLoggedInUser(), value.getValue());
    }

    @POST
	@Path("menu")
    public void setMenuEnabled(SingleValueDto<Boolean> value) {
        jsmService.setMenuEnabled(jiraAuthenticationContext.getLoggedInUser(), value.getValue());
    }

}
