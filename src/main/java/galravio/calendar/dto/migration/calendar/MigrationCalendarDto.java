/*
 * Builds a self-contained description of one calendar for migration, copying scalar settings from
 * the model and turning related objects into lists of small beans. The calendar's type decides
 * which of jql, project or url is filled from its source data. Comma-separated field strings
 * become lists, color conditions and event types are copied, and permissions are copied except
 * project-role ones. The event types, and the JQL string used for filter calendars, come from the
 * caller rather than from the calendar.
 */
package galravio.calendar.dto.migration.calendar;

import galravio.calendar.model.Calendar;
import galravio.calendar.model.CalendarColorCondition;
import galravio.calendar.model.EventType;
import galravio.calendar.model.Permission;
import galravio.calendar.model.PermissionType;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.CalendarType;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class MigrationCalendarDto {
    private Long serverId;
    private String name;
    private String color;
    private CalendarType type;
    private Boolean withVersion;
    private Boolean eventsEnabled;
    private Boolean canManageEvents;
    private CalendarRole eventManagerRole;
    private String project;
    private String filter;
    private String jql;
    private String url;
    private String eventStart;
    private String eventEnd;
    private List<String> displayedFields;
    private List<String> eventFields;
    private boolean displayUserEventFieldsAsText;
    private List<MigrationColorCondition> colorConditions;
    private List<MigrationCalendarPermission> permissions;
    private List<MigrationEventType> eventTypes;
    /**
     * Stays false for beans built through the no-arg constructor and setters; create always sets
     * it to true.
     */
    private boolean withAccountIds = false;

    public static MigrationCalendarDto create(Calendar calendar, List<EventType> eventTypes, String jql) {
        MigrationCalendarDto dto = new MigrationCalendarDto();
        String sourceData = calendar.getSourceData();

        dto.setServerId((long) calendar.getID());
        dto.setName(calendar.getName());
        dto.setColor(calendar.getColor());
        dto.setWithVersion(calendar.getWithVersion());
        dto.setEventsEnabled(calendar.getEventsEnabled());
        dto.setEventManagerRole(calendar.getEventManagerRole());

        dto.setType(calendar.getType());
        // At most one of jql, project or url is set, chosen by type; a FILTER calendar takes the
        // caller's jql argument instead of its source data, and a type not listed here leaves all
        // three null.
        if (calendar.getType() == CalendarType.JQL) {
            dto.setJql(sourceData);
        } else if (calendar.getType() == CalendarType.FILTER) {
            dto.setJql(jql);
        } else if (calendar.getType() == CalendarType.PROJECT) {
            dto.setProject(sourceData);
        } else if (calendar.getType() == CalendarType.EXTERNAL) {
            dto.setUrl(sourceData);
        }

        dto.setEventStart(calendar.getEventStart());
        dto.setEventEnd(calendar.getEventEnd());
        // Splitting "a,b" gives [a, b]; an empty string gives a one-element list holding an empty
        // string, trailing empty parts are dropped, and the result is a fixed-size list that
        // rejects add.
        dto.setDisplayedFields(Arrays.asList(calendar.getDisplayedFields().split(",")));
        dto.setEventFields(Arrays.asList(calendar.getEventFields().split(",")));
        dto.setDisplayUserEventFieldsAsText(calendar.getDisplayUserEventFieldsAsText());

        dto.setColorConditions(new ArrayList<>());
        for(final CalendarColorCondition colorCondition : calendar.getColorConditions()) {
            // Only the ID, name, field, operator, value and color are copied; the two remaining
            // constructor slots are passed as null.
            dto.getColorConditions().add(new MigrationColorCondition(
                    colorCondition.getID(),
                    null,
                    colorCondition.getName(),
                    colorCondition.getField(),
                    colorCondition.getOperator(),
                    colorCondition.getValue(),
                    colorCondition.getColor(),
                    null
            ));
        }

        dto.setPermissions(new ArrayList<>());
        for(final Permission permission : calendar.getPermissions()) {
            // Project-role permissions are left out of the copy; each permission of any other type
            // keeps its role and entity key.
            if (permission.getPermissionType() != PermissionType.PROJECT_ROLE) {
                dto.getPermissions().add(new MigrationCalendarPermission(permission.getPermissionType(), permission.getRole(), permission.getEntityKey()));
            }
        }

        dto.setEventTypes(new ArrayList<>());
        // A null eventTypes argument leaves an empty list rather than null.
        if (eventTypes != null) {
            for(final EventType eventType : eventTypes) {
                dto.getEventTypes().add(new MigrationEventType(
                        eventType.getID(),
                        eventType.getName(),
                        eventType.getIcon()
                ));
            }
        }

        dto.setWithAccountIds(true);

        return dto;
    }
}
