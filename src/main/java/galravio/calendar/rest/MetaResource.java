/*
 * Serves the client-side settings an issue panel needs: the user's time zone ID, the locale tag,
 * the Jira base URL, the first day of the week as a number and the license flag as text. The map
 * is built only when the license is valid and the current user has the USE permission. In every
 * other case the endpoint returns an empty map.
 */
package galravio.calendar.rest;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableMap;

import galravio.calendar.service.LicenseService;
import galravio.calendar.service.PermissionService;

import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/metadata")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class MetaResource {

	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final ApplicationProperties applicationProperties;
	private final TimeZoneManager timeZoneManager;
	private final LicenseService licenseService;
	private final PermissionService permissionService;

	public MetaResource(JiraAuthenticationContext jiraAuthenticationContext,
	                    @ComponentImport ApplicationProperties applicationProperties,
	                    @ComponentImport TimeZoneManager timeZoneManager,
	                    LicenseService licenseService, PermissionService permissionService) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.applicationProperties = applicationProperties;
		this.timeZoneManager = timeZoneManager;
		this.licenseService = licenseService;
		this.permissionService = permissionService;
	}

	@GET
	@Path("/issuePanel")
	public Map<String, String> getForIssuePanel() {
		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
		// The license is tested before the permission. Because hasPermission is used as a boolean
		// condition, a false result here leads to an empty map rather than an error status.
		if (licenseService.isValidLicense()
				&& permissionService.hasPermission(user, PermissionService.USE)) {
			Locale locale = jiraAuthenticationContext.getLocale();
			// A locale reporting country "UK" is swapped for Locale.UK, so its tag becomes "en-GB"
			// and week rules come from GB. For example, the first day of the week resolves to
			// Monday and is sent as "1".
			if (locale.getCountry().equals("UK")) {
				locale = Locale.UK;
			}
			Map<String, String> result = new HashMap<>();
			// The time zone is sent as a zone ID string such as "Europe/Berlin".
			result.put("time-zone", timeZoneManager.getTimeZoneforUser(user).toZoneId().toString());
			result.put("locale", locale.toLanguageTag());
			result.put("jira-url", applicationProperties.getString("jira.baseurl"));
			result.put("first-day-of-week", String.valueOf(WeekFields.of(locale).getFirstDayOfWeek().getValue()));
			// The license is queried again rather than reusing the earlier result. It is normally
			// "true" here but reflects the second call.
			result.put("doitb-calendar-licensed", Objects.toString(licenseService.isValidLicense()));
			return result;
		}
		// The empty immutable map serialises as {}, which is also what a client receives when the
		// license is invalid.
		return ImmutableMap.of();
	}

}
