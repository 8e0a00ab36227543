/*
 * Declares one operation that records a warning message as text.
 */
package galravio.calendar.service;

public interface WarningService {
    void setWarning(String message);
}
