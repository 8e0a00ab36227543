/*
 * Pairs a validity flag with an error message, both fixed at construction, so a check can report
 * why it failed.
 */
package galravio.calendar.dto.external;

public class ValidationResult {
    private final boolean valid;
    private final String error;

    public boolean isValid() {
        return valid;
    }

    public String getError() {
        return error;
    }

    public ValidationResult(boolean valid, String error) {
        this.valid = valid;
        this.error = error;
    }
}
