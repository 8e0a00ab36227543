/*
 * Reports license validity and LicenseStatus, and runs a license check.
 */
package galravio.calendar.service;

import galravio.calendar.model.LicenseStatus;

public interface LicenseService {

    boolean isValidLicense();

    void checkLicense();

    LicenseStatus getLicenseStatus();
}
