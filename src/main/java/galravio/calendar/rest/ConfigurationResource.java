/*
 * Supplies client-side configuration under /calendar/config. One endpoint builds a flat string map
 * of the current user's time zone, locale, first day of the week, Jira base URL, license validity
 * and export flags. The other searches the saved Jira filters by name and returns the first page
 * of up to 50. Both resolve the logged-in user and run the USE permission check before querying
 * any Jira manager or service.
 */
package galravio.calendar.rest;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.sharing.SharedEntityColumn;
import com.atlassian.jira.sharing.search.SharedEntitySearchContext;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchParametersBuilder;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dto.Page;
import galravio.calendar.rest.v2.jira.JiraFilter;
import galravio.calendar.service.ExportSecretService;
import galravio.calendar.service.LicenseService;
import galravio.calendar.service.PermissionService;

import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;

@Path("/calendar/config")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ConfigurationResource {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final SearchRequestService searchRequestService;
    private final TimeZoneManager timeZoneManager;
    private final LocaleManager localeManager;
    private final ApplicationProperties applicationProperties;
    private final LicenseService licenseService;
    private final ExportSecretService exportSecretService;
    private final PermissionService permissionService;

    public ConfigurationResource(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                 @ComponentImport SearchRequestService searchRequestService,
                                 @ComponentImport TimeZoneManager timeZoneManager,
                                 @ComponentImport LocaleManager localeManager,
                                 @ComponentImport ApplicationProperties applicationProperties,
                                 LicenseService licenseService,
                                 ExportSecretService exportSecretService,
                                 PermissionService permissionService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.searchRequestService = searchRequestService;
        this.timeZoneManager = timeZoneManager;
        this.localeManager = localeManager;
        this.applicationProperties = applicationProperties;
        this.licenseService = licenseService;
        this.exportSecretService = exportSecretService;
        this.permissionService = permissionService;
    }

    @GET
    @Path("/userMeta")
    public Map<String, String> getUserMeta() {
        // Every value in the map is a string, so booleans and numbers are rendered with
        // String.valueOf as "true", "false" or "1".
        Map<String, String> result = new HashMap<>();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));
        Locale locale = localeManager.getLocaleFor(user);
        // A locale whose country code is "UK" is replaced by Locale.UK (en-GB), which also
        // discards its original language. The language tag and the week rules below then use the
        // GB region.
        if (locale.getCountry().equals("UK")) {
            locale = Locale.UK;
        }
        // The legacy TimeZone is converted to a ZoneId, so the client gets an id such as
        // Europe/London rather than a display name.
        result.put("time-zone", timeZoneManager.getTimeZoneforUser(user).toZoneId().toString());
        result.put("locale", locale.toLanguageTag());
        result.put("jira-url", applicationProperties.getString(APKeys.JIRA_BASEURL));
        // DayOfWeek.getValue counts Monday as 1 through Sunday as 7, so a GB locale yields "1" and
        // a US locale yields "7".
        result.put("first-day-of-week", String.valueOf(
                WeekFields.of(locale).getFirstDayOfWeek().getValue()));
        result.put("doitb-calendar-licensed", String.valueOf(licenseService.getLicenseStatus().isValid()));
        // isExportEnabled takes no user, so this flag is the same for every caller. Availability,
        // on the next entry, is a per-user EXPORT permission.
        result.put("doitb-calendar-export-enabled", String.valueOf(exportSecretService.isExportEnabled()));
        result.put("doitb-calendar-export-available", String.valueOf(
                permissionService.hasPermission(user, PermissionService.EXPORT)));
        return result;
    }

    @GET
    @Path("/eventSources/filter")
    public Page<JiraFilter> getFilterEventSources(@QueryParam("filter") String rawFilter) {
        // Blank or whitespace-only input becomes null, not an empty string, before it is set as
        // the name criterion.
        String filter = StringUtils.trimToNull(rawFilter);
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        permissionService.checkPermissions(user, ImmutableSet.of(PermissionService.USE));

        SharedEntitySearchParametersBuilder builder = new SharedEntitySearchParametersBuilder();
        builder.setName(filter);
        // Names are matched in wildcard mode, results are sorted by name ascending, and the search
        // uses the USE context.
        builder.setTextSearchMode(SharedEntitySearchParameters.TextSearchMode.WILDCARD);
        builder.setSortColumn(SharedEntityColumn.NAME, true);
        builder.setEntitySearchContext(SharedEntitySearchContext.USE);

        // Page position 0 and width 50 fetch only the first 50 matches. The Page below repeats
        // those numbers alongside the total, so 120 matching filters give 50 entries and a total
        // of 120.
        SharedEntitySearchResult<SearchRequest> searchResults = searchRequestService.search(
                new JiraServiceContextImpl(user), builder.toSearchParameters(), 0, 50);
        return new Page<>(
                searchResults.getResults()
                        .stream()
                        .map(JiraFilter::fromSearchRequest)
                        .collect(Collectors.toList()),
                searchResults.getTotalResultCount(),
                0L,
                50L);
    }

}
