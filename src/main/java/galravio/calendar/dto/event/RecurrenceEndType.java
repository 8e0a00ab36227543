/*
 * The values RecurrenceForm's endType field can hold.
 */
package galravio.calendar.dto.event;

public enum RecurrenceEndType {
    NEVER,
    DATE,
    OCCURRENCE
}
