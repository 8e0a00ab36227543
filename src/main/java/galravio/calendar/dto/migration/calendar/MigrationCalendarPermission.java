/*
 * Holds one calendar permission as type, role and entity key; MigrationCalendarDto.create fills it
 * through the all-args constructor, so field order matters.
 */
package galravio.calendar.dto.migration.calendar;

import galravio.calendar.model.PermissionType;
import galravio.calendar.rest.v2.CalendarRole;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MigrationCalendarPermission {
    private PermissionType type;
    private CalendarRole role;
    private String entityKey;
}
