/*
 * Manages per-calendar export secrets and serves an iCalendar feed built from a calendar's events.
 * Five endpoints require the logged-in user to hold USE and EXPORT, and they delegate secret and
 * field settings to ExportSecretService. The anonymous feed endpoint asks that service for the
 * events matching a calendar id and secret. It turns each event into an ical4j VEvent with dates,
 * summary, UID and, depending on type, a link, description or location, then returns a
 * StreamingOutput that serializes the finished calendar when the response is written. Failures
 * during the build are logged and yield null, and the authentication context's user from entry is
 * restored afterwards.
 */
package galravio.calendar.rest;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dto.ExportResult;
import galravio.calendar.dto.SingleValueDto;
import galravio.calendar.dto.secret.ExportSecretInfo;
import galravio.calendar.rest.v2.CalendarEventDto;
import galravio.calendar.rest.v2.CustomCalendarEventDto;
import galravio.calendar.rest.v2.DisplayFieldValues;
import galravio.calendar.rest.v2.MultiTextFieldValue;
import galravio.calendar.rest.v2.TextFieldValue;
import galravio.calendar.rest.v2.UserFieldValue;
import galravio.calendar.rest.v2.jira.JiraEpicLink;
import galravio.calendar.service.ExportSecretService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.util.Dates;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.extensions.property.WrCalName;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.Name;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RefreshInterval;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Url;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.property.XProperty;
import net.fortuna.ical4j.util.Uris;
import net.fortuna.ical4j.validate.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/export")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ExportResource
{
    /**
     * Used for all-day values: an ISO date with dashes is reprinted as eight digits for year,
     * month and day, with no zone involved.
     */
    private static final DateTimeFormatter ICAL_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Timed values are printed in the override zone Dates.UTC_TZ, so any zoned or offset input is
     * converted before printing, and the literal Z suffix marks the text as UTC.
     */
    private static final DateTimeFormatter ICAL_DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(Dates.UTC_TZ);

    private final Logger logger = LoggerFactory.getLogger(ExportResource.class);

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ApplicationProperties applicationProperties;
    private final ExportSecretService exportSecretService;
    private final PermissionService permissionService;
    private final I18nResolver i18nHelper;

    public ExportResource(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                          @ComponentImport ApplicationProperties applicationProperties,
                          ExportSecretService exportSecretService,
                          PermissionService permissionService,
                          I18nResolver i18nHelper)
    {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.applicationProperties = applicationProperties;
        this.exportSecretService = exportSecretService;
        this.permissionService = permissionService;
        this.i18nHelper = i18nHelper;
    }

    /**
     * All five secret-management endpoints share one guard: the user must hold both USE and EXPORT
     * before ExportSecretService is called with the path calendar id.
     */
    @GET
    @Path("/{calendarId}")
    public ExportSecretInfo getInfo(@PathParam("calendarId") int calendarId) throws GetException
    {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE, PermissionService.EXPORT));
        return exportSecretService.getInfo(user, calendarId);
    }

    /**
     * The feed path below contains the secret as a segment, so refreshing the secret changes the
     * feed address clients must use.
     */
    @POST
    @Path("/{calendarId}")
    public ExportSecretInfo refreshSecret(@PathParam("calendarId") int calendarId) throws GetException
    {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE, PermissionService.EXPORT));
        return exportSecretService.refreshSecret(user, calendarId);
    }

    /**
     * The body wraps a set of field names, and only the unwrapped set reaches overrideFields;
     * resetFields below takes no body.
     */
    @POST
    @Path("/{calendarId}/fields")
    public ExportSecretInfo overrideFields(@PathParam("calendarId") int calendarId,
                                           SingleValueDto<Set<String>> fields) throws GetException
    {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE, PermissionService.EXPORT));
        return exportSecretService.overrideFields(user, calendarId, fields.getValue());
    }

    @POST
    @Path("/{calendarId}/resetFields")
    public ExportSecretInfo resetFields(@PathParam("calendarId") int calendarId) throws GetException
    {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE, PermissionService.EXPORT));
        return exportSecretService.resetFields(user, calendarId);
    }

    @DELETE
    @Path("/{calendarId}")
    public void deleteSecret(@PathParam("calendarId") int calendarId) throws GetException
    {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE, PermissionService.EXPORT));
        exportSecretService.deleteSecret(user, calendarId);
    }

    @GET
    @AnonymousAllowed
    @Produces("text/calendar")
    @Path("/feed/{secret}/{calendarId}.ics")
    public StreamingOutput getExportedEvents(@PathParam("calendarId") int calendarId,
                                             @PathParam("secret") String secret,
                                             @HeaderParam("user-agent") String userAgent)
    {
        // The user logged in at entry, which is null for an anonymous request, is kept so the
        // finally block can put it back after getEvents and the conversion.
        ApplicationUser initialUser = jiraAuthenticationContext.getLoggedInUser();
        try
        {
            jiraAuthenticationContext.setLoggedInUser(initialUser);
            // ExportResult bundles the events with the calendar name and the zone used below to
            // place timed custom events.
            ExportResult exportResult = exportSecretService.getEvents(calendarId, secret);
            List<CalendarEventDto> events = exportResult.getEvents();
            Calendar calendar = new Calendar();
            calendar.getProperties().add(new ProdId("-//Example Planner//iCal4j 2.2.0//EN"));
            calendar.getProperties().add(Version.VERSION_2_0);
            calendar.getProperties().add(CalScale.GREGORIAN);
            calendar.getProperties().add(Method.PUBLISH);

            // supported refresh tags of various calendars clients
            ParameterList refreshParams = new ParameterList();
            // Both refresh hints carry the same ISO 8601 duration of 30 minutes; RefreshInterval
            // also needs the VALUE=DURATION parameter.
            refreshParams.add(Value.DURATION);
            calendar.getProperties().add(new RefreshInterval(refreshParams, "PT30M"));
            calendar.getProperties().add(new XProperty("X-PUBLISHED-TTL", "PT30M"));

            // The calendar name is written twice, as the X-WR-CALNAME extension and as the
            // standard NAME property, so a client reading either one shows it.
            calendar.getProperties().add(new WrCalName(null, exportResult.getCalendarName()));

            calendar.getProperties().add(new Name(null, exportResult.getCalendarName()));

            for (CalendarEventDto event : events)
            {
                VEvent vEvent = new VEvent();
                // All-day events get DATE values, so start and end must be plain ISO dates; a
                // missing end leaves DTEND out.
                if (event.isAllDay())
                {
                    vEvent.getProperties().add(new DtStart(new Date(LocalDate.parse(event.getStart(),
                            DateTimeFormatter.ISO_LOCAL_DATE).format(ICAL_DATE))));
                    if (event.getEnd() != null)
                    {
                        vEvent.getProperties().add(new DtEnd(new Date(LocalDate.parse(event.getEnd(),
                                DateTimeFormatter.ISO_LOCAL_DATE).format(ICAL_DATE))));
                    }
                }
                else
                {
                    // Custom events (Type.EVENT) carry local date-times without an offset, so they
                    // are placed in the export zone before conversion to UTC; every other type
                    // must carry an ISO offset, which is converted directly. For example, a custom
                    // start of 09:00 in a zone at UTC+2 prints as T070000Z after the date digits.
                    vEvent.getProperties().add(new DtStart(new DateTime(event.getType() == CalendarEventDto.Type.EVENT
                            ? LocalDateTime.parse(event.getStart()).atZone(exportResult.getZoneId()).format(ICAL_DATE_TIME)
                            : OffsetDateTime.parse(event.getStart(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).format(ICAL_DATE_TIME))));
                    if (event.getEnd() != null)
                    {
                        vEvent.getProperties().add(new DtEnd(new DateTime(event.getType() == CalendarEventDto.Type.EVENT
                                ? LocalDateTime.parse(event.getEnd()).atZone(exportResult.getZoneId()).format(ICAL_DATE_TIME)
                                : OffsetDateTime.parse(event.getEnd(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).format(ICAL_DATE_TIME))));
                    }
                }
                // The plain title is the summary for every non-issue event; issue events replace
                // it below with fragments joined by single spaces.
                String summary = event.getTitle();
                if (event.getType() == CalendarEventDto.Type.ISSUE)
                {
                    // Issue events must have non-null display fields. Each present field adds a
                    // fragment in a fixed order: people, epic, parent, status, type, priority, key
                    // and title, labels, components, extra text fields, then the description.
                    DisplayFieldValues fields = event.getDisplayFields();
                    List<String> fragments = new ArrayList<>();
                    if (fields.getReporter() != null)
                    {
                        fragments.add("(R: " + fields.getReporter().getDisplayName() + ")");
                    }
                    if (fields.getAssignee() != null)
                    {
                        fragments.add("(A: " + fields.getAssignee().getDisplayName() + ")");
                    }
                    if (fields.getCustomUsers() != null)
                    {
                        for (UserFieldValue customUser : fields.getCustomUsers())
                        {
                            fragments.add("(" + customUser.getFieldLabel() + ": " + customUser.getDisplayName() + ")");
                        }
                    }
                    // The key and summary display fields act only as switches; the text written
                    // later comes from the event's issue key and title.
                    boolean showKey = fields.getKey() != null;
                    boolean showSummary = fields.getSummary() != null;
                    boolean showEpic = fields.getEpicLink() != null;
                    if (showEpic)
                    {
                        JiraEpicLink epicLink = fields.getEpicLink();
                        fragments.add("[Epic]" + epicLink.getKey() + ": " + epicLink.getName());
                        // A slash separates the epic from the issue's own key or summary, and it
                        // is left out when neither of those follows.
                        if (showKey || showSummary)
                        {
                            fragments.add("/");
                        }
                    }
                    boolean showParentKey = fields.getParentKey() != null;
                    boolean showParentSummary = fields.getParentSummary() != null;
                    boolean showParentType = fields.getParentIssueType() != null;
                    // The parent part is an optional bracketed parent type, then key and summary
                    // joined by " - ", or whichever of the two exists. Its trailing slash also
                    // appears when only the issue type follows, which the epic's slash does not.
                    if (showParentKey || showParentSummary || showParentType)
                    {
                        if (showParentType)
                        {
                            fragments.add("[" + fields.getParentIssueType().getName() + "]");
                        }
                        if (showParentKey && showParentSummary)
                        {
                            fragments.add(fields.getParentKey() + " - " + fields.getParentSummary());
                        }
                        else if (showParentKey)
                        {
                            fragments.add(fields.getParentKey());
                        }
                        else if (showParentSummary)
                        {
                            fragments.add(fields.getParentSummary());
                        }
                        if (showKey || showSummary || fields.getIssueType() != null)
                        {
                            fragments.add("/");
                        }
                    }
                    if (fields.getStatus() != null)
                    {
                        fragments.add("[" + fields.getStatus().getName() + "]");
                    }
                    if (fields.getIssueType() != null)
                    {
                        fragments.add("[" + fields.getIssueType().getName() + "]");
                    }
                    if (fields.getPriority() != null)
                    {
                        fragments.add("[" + fields.getPriority().getName() + "]");
                    }
                    // For example, with status Open, issue type Task, and both key and summary
                    // shown, the summary reads "[Open] [Task] KEY-1 - Fix login".
                    if (showKey && showSummary)
                    {
                        fragments.add(event.getIssueKey() + " - " + event.getTitle());
                    }
                    else if (showKey)
                    {
                        fragments.add(event.getIssueKey());
                    }
                    else if (showSummary)
                    {
                        fragments.add(event.getTitle());
                    }
                    if (fields.getLabels() != null)
                    {
                        for (String label : fields.getLabels())
                        {
                            fragments.add("(l: " + label + ")");
                        }
                    }
                    if (fields.getComponents() != null)
                    {
                        for (String component : fields.getComponents())
                        {
                            fragments.add("(c: " + component + ")");
                        }
                    }
                    // The multi-value and single-value text lists are iterated without a null
                    // check, so they must be non-null, though they may be empty. Values a and b
                    // under label L give the fragment "(L: a, b)".
                    for (MultiTextFieldValue value : fields.getMultiTextValues())
                    {
                        fragments.add("(" + value.getLabel() + ": " + String.join(", ", value.getValues()) + ")");
                    }
                    for (TextFieldValue textValue : fields.getTextValues())
                    {
                        fragments.add("[" + textValue.getLabel() + ": " + textValue.getValue() + "]");
                    }
                    if (fields.getDescription() != null)
                    {
                        // StringUtils.abbreviate caps the description at 256 characters, ending a
                        // shortened text with "...".
                        fragments.add(StringUtils.abbreviate(fields.getDescription(), 256));
                    }
                    summary = String.join(" ", fragments);
                }
                vEvent.getProperties().add(new Summary(summary));
                // The UID joins calendar id and event id, so calendar 7 and event id 42 give
                // "7_42"; the same event keeps one identity across feed refreshes, letting clients
                // update it instead of adding a copy.
                vEvent.getProperties().add(new Uid(calendarId + "_" + event.getId()));
                if (event.getType() == CalendarEventDto.Type.ISSUE)
                {
                    // The issue link is the jira.baseurl application property followed by /browse/
                    // and the issue key.
                    String issueUrl = applicationProperties.getString("jira.baseurl") + "/browse/" + event.getIssueKey();
                    vEvent.getProperties().add(new Url(Uris.create(issueUrl)));

                    String descriptionString = null;
                    if (event.getIssueInfo() != null)
                    {
                        descriptionString = event.getIssueInfo().toFormatString(i18nHelper);
                    }
                    // For these two client checks, one an exact user-agent match and one a
                    // case-insensitive substring test, the issue URL also goes into the
                    // description. It comes first, followed by a blank line, or stands alone when
                    // there is no issue info.
                    if ("Google-Calendar-Importer".equals(userAgent)
                            || StringUtils.containsIgnoreCase(userAgent, "outlook"))
                    {
                        if (descriptionString == null)
                        {
                            descriptionString = issueUrl;
                        }
                        else
                        {
                            descriptionString = issueUrl + "\n\n" + descriptionString;
                        }
                    }
                    // An issue with no issue info and a non-matching user agent gets no
                    // DESCRIPTION at all.
                    if (descriptionString != null)
                    {
                        vEvent.getProperties().add(new Description(descriptionString));
                    }
                }
                else if (event.getType() == CalendarEventDto.Type.EVENT && event instanceof CustomCalendarEventDto)
                {
                    // Only EVENT objects that are CustomCalendarEventDto carry a description and
                    // location; the instanceof test guards the cast for any other EVENT DTO.
                    CustomCalendarEventDto dto = (CustomCalendarEventDto) event;
                    if (dto.getDescription() != null) vEvent.getProperties().add(new Description(dto.getDescription()));
                    if (dto.getLocation() != null) vEvent.getProperties().add(new Location(dto.getLocation()));
                }
                calendar.getComponents().add(vEvent);
            }

            // JAX-RS runs the returned StreamingOutput only when it writes the response, after
            // this method and its finally block have finished, so the catch blocks below do not
            // cover serialization errors.
            return output ->
            {
                try
                {
                    // CalendarOutputter(false) writes without validating the calendar.
                    // ValidationException is still declared, and StreamingOutput.write allows only
                    // IOException, so it is wrapped.
                    new CalendarOutputter(false).output(calendar, output);
                }
                catch (ValidationException e)
                {
                    throw new IOException(e);
                }
            };
        }
        catch (SecurityException e)
        {
            // A SecurityException is logged only at debug level and, like any other failure, makes
            // the method return null, so the feed request gets no calendar body.
            logger.debug("SecurityException", e);
            return null;
        }
        catch (Throwable t)
        {
            // Catching Throwable also covers date parse failures and runtime errors from the event
            // conversion; each is logged at error level with its stack trace.
            logger.error("Export ics calendar", t);
            return null;
        }
        finally
        {
            // Restores the user captured at entry on every exit path, including both null returns.
            jiraAuthenticationContext.setLoggedInUser(initialUser);
        }
    }
}
