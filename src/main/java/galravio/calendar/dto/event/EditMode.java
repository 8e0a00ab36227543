/*
 * The three values EventDatesForm carries in its editMode field.
 */
package galravio.calendar.dto.event;

public enum EditMode {
    SINGLE, FOLLOWING, ALL
}
