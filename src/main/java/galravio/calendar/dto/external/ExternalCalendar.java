/*
 * Reports the outcome of loading an external calendar. Success carries the event list, and failure
 * carries an error message. Both are built through the ok and failed factories.
 */
package galravio.calendar.dto.external;

import java.util.List;

public class ExternalCalendar {
    private boolean successful;
    private String error;
    private List<CalendarEvent> events;

    public static ExternalCalendar ok(List<CalendarEvent> events) {
        return new ExternalCalendar(true, null, events);
    }

    /**
     * The events list is null on failure, so check isSuccessful before reading it.
     */
    public static ExternalCalendar failed(String error) {
        return new ExternalCalendar(false, error, null);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getError() {
        return error;
    }

    public List<CalendarEvent> getEvents() {
        return events;
    }

    public ExternalCalendar(boolean successful, String error, List<CalendarEvent> events) {
        this.successful = successful;
        this.error = error;
        this.events = events;
    }
}
