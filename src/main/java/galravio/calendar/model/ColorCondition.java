/*
 * Stores a per-user color rule with the same name, field, operator, value and color columns as
 * CalendarColorCondition, plus an active flag; ColorConditionShape lets both be handled alike.
 */
package galravio.calendar.model;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface ColorCondition extends Entity, ColorConditionShape {
    @NotNull
    String getUserKey();

    void setUserKey(String userKey);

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

    /**
     * Boxed Boolean but marked non-null, so creating a row needs a value for it.
     */
    @NotNull
    Boolean getActive();

    void setActive(Boolean active);
}
