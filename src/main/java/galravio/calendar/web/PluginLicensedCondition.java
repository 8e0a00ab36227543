/*
 * Web condition that shows its fragment only while LicenseService reports a valid license, asking
 * the service on every check and ignoring the user.
 */
package galravio.calendar.web;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.service.LicenseService;

public class PluginLicensedCondition extends AbstractWebCondition {
    private final LicenseService licenseService;

    public PluginLicensedCondition(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        return licenseService.isValidLicense();
    }

}
