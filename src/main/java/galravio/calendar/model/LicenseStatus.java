/*
 * Immutable valid-or-invalid flag; the private constructor means instances come only from ok() or
 * invalid().
 */
package galravio.calendar.model;

public class LicenseStatus {

    private final boolean valid;

    private LicenseStatus(boolean valid) {
        this.valid = valid;
    }

    public static LicenseStatus ok() {
        return new LicenseStatus(true);
    }

    public static LicenseStatus invalid() {
        return new LicenseStatus(false);
    }

    public boolean isValid() {
        return valid;
    }
}
