/*
 * Jira web action behind the calendar page, guarded by the plugin's USE permission and accepting
 * only GET at both class and method level. execute runs the permission check and nothing else. The
 * getters then supply page settings: admin and export rights, base URL, time zone, locale and
 * first weekday, license state, and Google sync state. Each getter asks an injected Jira or plugin
 * service at call time, mostly for the logged-in user, and nothing is cached between calls.
 */
package galravio.calendar.web;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.model.LicenseStatus;
import galravio.calendar.service.ExportSecretService;
import galravio.calendar.service.GoogleCalendarSyncService;
import galravio.calendar.service.LicenseService;
import galravio.calendar.service.PermissionService;

import java.time.temporal.WeekFields;
import java.util.Locale;

@SupportedMethods({RequestMethod.GET})
public class CalendarAction extends JiraWebActionSupport {
    private final ApplicationProperties applicationProperties;
    private final TimeZoneManager timeZoneManager;
    private final LicenseService licenseService;
    private final PermissionService permissionService;
    private final ExportSecretService exportSecretService;
    private final GoogleCalendarSyncService googleCalendarSyncService;

    public CalendarAction(@ComponentImport ApplicationProperties applicationProperties,
                          @ComponentImport TimeZoneManager timeZoneManager,
                          LicenseService licenseService,
                          PermissionService permissionService,
                          ExportSecretService exportSecretService,
                          GoogleCalendarSyncService googleCalendarSyncService) {
        this.applicationProperties = applicationProperties;
        this.timeZoneManager = timeZoneManager;
        this.licenseService = licenseService;
        this.permissionService = permissionService;
        this.exportSecretService = exportSecretService;
        this.googleCalendarSyncService = googleCalendarSyncService;
    }

    @Override
    @SupportedMethods({RequestMethod.GET})
    @SuppressWarnings("unused")
    public String execute() {
        // The check's outcome is not read here; "success" is returned whenever checkPermissions
        // returns normally.
        permissionService.checkPermissions(getLoggedInUser(), ImmutableSet.of(PermissionService.USE));
        return "success";
    }

    @SuppressWarnings("unused")
    public boolean getIsAdmin() {
        // True when PermissionService reports Jira's global ADMINISTER permission for the
        // logged-in user.
        return permissionService.hasPermission(getLoggedInUser(), GlobalPermissionKey.ADMINISTER);
    }

    @SuppressWarnings("unused")
    public String getJiraUrl() {
        // Raw value of the jira.baseurl application property.
        return applicationProperties.getString("jira.baseurl");
    }

    @SuppressWarnings("unused")
    public String getTimeZone() {
        // The logged-in user's Jira time zone, converted to a java.time zone id string such as
        // UTC.
        return timeZoneManager.getTimeZoneforUser(getLoggedInUser()).toZoneId().toString();
    }

    @SuppressWarnings("unused")
    public LicenseStatus getLicenseStatus() {
        return licenseService.getLicenseStatus();
    }

    @Override
    public Locale getLocale() {
        Locale locale = super.getLocale();
        // A country code of literally "UK" is not the ISO code "GB", so such a locale is replaced
        // by Locale.UK (en_GB); all other locales pass through unchanged, and getFirstDayOfWeek
        // relies on this result.
        if (locale.getCountry().equals("UK")) {
            return Locale.UK;
        }
        return locale;
    }

    @SuppressWarnings("unused")
    public String getFirstDayOfWeek() {
        // ISO weekday number of the locale's first day of the week, from 1 for Monday to 7 for
        // Sunday; en_GB gives "1" and en_US gives "7".
        return String.valueOf(WeekFields.of(getLocale()).getFirstDayOfWeek().getValue());
    }

    @SuppressWarnings("unused")
    public boolean isExportEnabled() {
        // Export switch from ExportSecretService; it does not depend on the current user.
        return exportSecretService.isExportEnabled();
    }

    @SuppressWarnings("unused")
    public boolean isExportAvailable() {
        // Whether the logged-in user holds the plugin's EXPORT permission, independent of the
        // export switch.
        return permissionService.hasPermission(getLoggedInUser(), PermissionService.EXPORT);
    }

    @SuppressWarnings("unused")
    public boolean isGoogleSyncAvailable() {
        // Google sync counts as available once valid client secrets exist; isGoogleSyncTokenExist
        // then reports whether the logged-in user has a credential, and getGoogleSyncAuthUrl
        // supplies the authorization URL.
        return googleCalendarSyncService.hasValidClientSecrets();
    }

    @SuppressWarnings("unused")
    public boolean isGoogleSyncTokenExist() {
        return googleCalendarSyncService.hasCredential(getLoggedInUser());
    }

    @SuppressWarnings("unused")
    public String getGoogleSyncAuthUrl() {
        return googleCalendarSyncService.getAuthorizationUrl();
    }
}
