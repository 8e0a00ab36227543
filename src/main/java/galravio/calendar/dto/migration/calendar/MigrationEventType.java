/*
 * Holds one event type's server ID, name and icon; MigrationCalendarDto.create fills these
 * positionally in declaration order.
 */
package galravio.calendar.dto.migration.calendar;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MigrationEventType {
    private long serverId;
    private String name;
    private String icon;
}
