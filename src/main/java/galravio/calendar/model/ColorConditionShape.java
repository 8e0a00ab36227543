/*
 * Read-only view of a color rule that both color-condition entities implement.
 */
package galravio.calendar.model;

public interface ColorConditionShape {
    String getName();
    String getField();
    String getOperator();
    String getValue();
    String getColor();
}
