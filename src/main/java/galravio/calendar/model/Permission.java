/*
 * Grants a CalendarRole on a Calendar to the grantee named by the entity key, of the given
 * PermissionType, in table Share. None of its columns is marked non-null.
 */
package galravio.calendar.model;

import galravio.calendar.rest.v2.CalendarRole;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("Share")
public interface Permission extends Entity {
  Calendar getCalendar();

  void setCalendar(Calendar value);

  PermissionType getPermissionType();

  void setPermissionType(PermissionType type);

  String getEntityKey();

  void setEntityKey(String entityKey);

  CalendarRole getRole();

  void setRole(CalendarRole calendarRole);
}
