/*
 * Unchecked exception carrying an error message and, optionally, the name of the field it
 * concerns; the message-only constructor leaves that field null.
 */
package galravio.calendar.util;

public class ValidationException extends RuntimeException {
    private final String field;

    public ValidationException(String field, String error) {
        super(error);
        this.field = field;
    }

    public ValidationException(String message) {
        super(message);
        field = null;
    }

    public String getField() {
        return field;
    }
}
