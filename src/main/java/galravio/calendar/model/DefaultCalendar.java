/*
 * Pairs a Calendar with a group name and an always-add flag; every column is non-null and
 * settable.
 */
package galravio.calendar.model;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface DefaultCalendar extends Entity {

    @NotNull
    Calendar getCalendar();
    void setCalendar(Calendar calendar);

    @NotNull
    String getGroupName();
    void setGroupName(String groupName);

    @NotNull
    Boolean getAlwaysAdd();
    void setAlwaysAdd(Boolean alwaysAdd);

}
