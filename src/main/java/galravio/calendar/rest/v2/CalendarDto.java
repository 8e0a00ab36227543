/*
 * Basic serializable summary of a calendar: id, name, color, type, validity and event-related
 * flags. The static build method copies a few values from a Calendar model into a new
 * UserCalendarDto and leaves the other fields at their defaults. Subclasses add configuration or
 * usage data on top of these fields.
 */
package galravio.calendar.rest.v2;

import galravio.calendar.model.Calendar;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CalendarDto {
    @XmlElement
    private Integer id;
    @XmlElement
    private String name;
    @XmlElement
    private String color;
    @XmlElement
    private CalendarType type;
    @XmlElement
    private Boolean withVersion;
    /**
     * Primitive, so a DTO never marked valid reads false; the nullable Boolean fields read null
     * instead.
     */
    @XmlElement
    private boolean valid;
    @XmlElement
    private String invalidMessage;
    @XmlElement
    private Boolean eventsEnabled;
    @XmlElement
    private Boolean canManageEvents;
    @XmlElement
    private Boolean exportable;
    @XmlElement
    private Boolean googleSyncEnabled;
    @XmlElement
    private CalendarRole eventManagerRole;

    /**
     * Copies only name, id, color and a derived eventsEnabled into a new UserCalendarDto, which
     * the return type shows is a CalendarDto subtype. Type, validity, permissions-style flags and
     * the event manager role stay unset, null or false.
     */
    public static CalendarDto build(Calendar calendar) {
        UserCalendarDto result = new UserCalendarDto();
        result.setName(calendar.getName());
        result.setId(calendar.getID());
        result.setColor(calendar.getColor());
        // BASIC calendars always get true; other types take the model's own flag. The ||
        // short-circuits, so getEventsEnabled is not consulted for BASIC. Example: a FILTER
        // calendar whose events are disabled yields false, while a BASIC one yields true either
        // way.
        result.setEventsEnabled(calendar.getType() == CalendarType.BASIC || calendar.getEventsEnabled());
        return result;
    }


    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public CalendarType getType() {
        return type;
    }

    public Boolean getWithVersion() {
        return withVersion;
    }

    public boolean isValid() {
        return valid;
    }

    public String getInvalidMessage() {
        return invalidMessage;
    }

    public Boolean getEventsEnabled() {
        return eventsEnabled;
    }

    public Boolean getCanManageEvents() {
        return canManageEvents;
    }

    public Boolean getExportable() {
        return exportable;
    }

    public Boolean getGoogleSyncEnabled() {
        return googleSyncEnabled;
    }

    public CalendarRole getEventManagerRole() {
        return eventManagerRole;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setType(CalendarType type) {
        this.type = type;
    }

    public void setWithVersion(Boolean withVersion) {
        this.withVersion = withVersion;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setInvalidMessage(String invalidMessage) {
        this.invalidMessage = invalidMessage;
    }

    public void setEventsEnabled(Boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    public void setCanManageEvents(Boolean canManageEvents) {
        this.canManageEvents = canManageEvents;
    }

    public void setExportable(Boolean exportable) {
        this.exportable = exportable;
    }

    public void setGoogleSyncEnabled(Boolean googleSyncEnabled) {
        this.googleSyncEnabled = googleSyncEnabled;
    }

    public void setEventManagerRole(CalendarRole eventManagerRole) {
        this.eventManagerRole = eventManagerRole;
    }
}
