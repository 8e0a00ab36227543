/*
 * Persists a color rule attached to one Calendar in table CAL_COL_CON, with a required name,
 * field, operator, value and color. It shares the ColorConditionShape view with ColorCondition,
 * which is keyed by user key instead of by calendar.
 */
package galravio.calendar.model;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("CAL_COL_CON")
public interface CalendarColorCondition extends ColorConditionShape, Entity {
    /**
     * Indexed so that the rules of one calendar can be looked up by this column.
     */
    @NotNull
    @Indexed
    Calendar getCalendar();

    void setCalendar(Calendar calendar);

    @NotNull
    String getName();

    void setName(String name);

    @NotNull
    String getField();

    void setField(String field);

    @NotNull
    String getOperator();

    void setOperator(String operator);

    @NotNull
    String getValue();

    void setValue(String value);

    @NotNull
    String getColor();

    void setColor(String value);
}
