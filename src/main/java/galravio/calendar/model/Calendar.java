package galravio.calendar.model;

import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.CalendarType;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

/**
 * A calendar. sourceData holds the JQL (JQL), the saved-filter id (FILTER), the project id
 * (PROJECT), the feed URL (EXTERNAL) or "" (BASIC). displayedFields and eventFields are
 * comma-joined field ids; eventStart and eventEnd are Jira field ids.
 */
public interface Calendar extends Entity {
    @NotNull
    String getName();

    void setName(String name);

    @NotNull
    String getColor();

    void setColor(String color);

    @NotNull
    CalendarType getType();

    void setType(CalendarType type);

    @StringLength(StringLength.UNLIMITED)
    String getSourceData();

    void setSourceData(String sourceData);

    Boolean getWithVersion();

    void setWithVersion(Boolean withVersion);

    Boolean getEventsEnabled();

    void setEventsEnabled(Boolean eventsEnabled);

    CalendarRole getEventManagerRole();

    void setEventManagerRole(CalendarRole role);

    String getEventStart();

    void setEventStart(String eventStart);

    String getEventEnd();

    void setEventEnd(String eventEnd);

    @StringLength(StringLength.UNLIMITED)
    String getDisplayedFields();

    void setDisplayedFields(String displayedFields);

    @StringLength(StringLength.UNLIMITED)
    String getEventFields();

    void setEventFields(String eventFields);

    boolean getDisplayUserEventFieldsAsText();

    void setDisplayUserEventFieldsAsText(boolean value);

    String getAuthorKey();

    void setAuthorKey(String authorKey);

    @OneToMany
    CalendarColorCondition[] getColorConditions();

    @OneToMany
    Permission[] getPermissions();
}
