/*
 * Reads the plugin license from the license manager and reduces it to a valid or invalid status.
 * checkLicense turns an invalid status into a ValidationException. The license is read again on
 * each call, so a change to it shows up on the next check.
 */
package galravio.calendar.service.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import galravio.calendar.model.LicenseStatus;
import galravio.calendar.service.LicenseService;
import galravio.calendar.util.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseServiceImpl implements LicenseService {
    private final PluginLicenseManager pluginLicenseManager;

    @Autowired
    public LicenseServiceImpl(@ComponentImport PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public boolean isValidLicense() {
        return getLicenseStatus().isValid();
    }

    /**
     * Guard for operations that need a license, throwing instead of returning a flag.
     */
    @Override
    public void checkLicense() {
        if (!isValidLicense()) {
            throw new ValidationException("License is invalid");
        }
    }

    @Override
    public LicenseStatus getLicenseStatus() {
        // A missing license and a present but invalid one both map to the same invalid status.
        Option<PluginLicense> licenseOption = pluginLicenseManager.getLicense();
        if (licenseOption.isDefined()) {
            PluginLicense license = licenseOption.get();
            if (license.isValid()) {
                return LicenseStatus.ok();
            } else {
                return LicenseStatus.invalid();
            }
        } else {
            return LicenseStatus.invalid();
        }
    }
}
