/*
 * Serves the customer-facing JSM side with two read-only endpoints: the calendars visible to the
 * current user and a metadata map for the client. The calendar list is gated only on a valid
 * license. The metadata requires a logged-in active user, an available JSM helper and at least one
 * service desk for that user. The metadata holds the same five string keys as MetaResource's
 * issue-panel endpoint, built the same way but under these different conditions.
 */
package galravio.calendar.rest;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import galravio.calendar.jsm.JsmHelper;
import galravio.calendar.jsm.JsmHelperFactory;
import galravio.calendar.rest.v2.UserCalendarDto;
import galravio.calendar.service.JsmService;
import galravio.calendar.service.LicenseService;

import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/jsm")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class JsmClientResource {

	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final ApplicationProperties applicationProperties;
	private final JsmHelperFactory jsmHelperFactory;
	private final TimeZoneManager timeZoneManager;
	private final LicenseService licenseService;
	private final JsmService jsmService;

	public JsmClientResource(JiraAuthenticationContext jiraAuthenticationContext,
	                         @ComponentImport ApplicationProperties applicationProperties,
	                         JsmHelperFactory jsmHelperFactory,
	                         @ComponentImport TimeZoneManager timeZoneManager,
	                         LicenseService licenseService,
	                         JsmService jsmService) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.applicationProperties = applicationProperties;
		this.jsmHelperFactory = jsmHelperFactory;
		this.timeZoneManager = timeZoneManager;
		this.licenseService = licenseService;
		this.jsmService = jsmService;
	}

	@GET
	@Path("/calendars")
	public List<UserCalendarDto> getCustomerCalendars() {
		if (!licenseService.isValidLicense()) {
			// An invalid license yields an empty JSON array rather than an error status.
			return ImmutableList.of();
		}
		return jsmService.getCustomerCalendars(jiraAuthenticationContext.getLoggedInUser());
	}

	@GET
	@Path("/metaData")
	public Map<String, String> getMetaData() {
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
		// An empty Optional from the factory short-circuits the condition below to an empty map.
		Optional<JsmHelper> jsmHelper = jsmHelperFactory.get();
		// The null check comes first so isActive and hasAvailableServiceDesks are never called
		// with a null user. Every failing condition returns the same empty map, so callers cannot
		// tell which one applied.
		if (user == null || !user.isActive() || !jsmHelper.isPresent() || !jsmHelper.get().hasAvailableServiceDesks(user)) {
			return ImmutableMap.of();
		}
		Locale locale = jiraAuthenticationContext.getLocale();
		// A locale whose country is "UK" is replaced by Locale.UK, so Locale("en","UK") is
		// reported as "en-GB" instead of "en-UK". The week rules below are then derived from GB.
		if (locale.getCountry().equals("UK")) {
			locale = Locale.UK;
		}
		Map<String, String> result = new HashMap<>();
		result.put("time-zone", timeZoneManager.getTimeZoneforUser(user).toZoneId().toString());
		result.put("locale", locale.toLanguageTag());
		result.put("jira-url", applicationProperties.getString("jira.baseurl"));
		// DayOfWeek values run from 1 (Monday) to 7 (Sunday), so a US locale produces "7" and
		// Locale.UK produces "1".
		result.put("first-day-of-week", String.valueOf(WeekFields.of(locale).getFirstDayOfWeek().getValue()));
		// The license flag is sent as the text "true" or "false" because every value in the map is
		// a string.
		result.put("doitb-calendar-licensed", Objects.toString(licenseService.isValidLicense()));
		return result;
	}
}
