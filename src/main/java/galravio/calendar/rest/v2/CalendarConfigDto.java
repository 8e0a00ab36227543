/*
 * Full configuration of one calendar, layered on the basic CalendarDto fields. It holds the event
 * source (JQL, URL, Jira filter or project), the Jira fields used for an event's start, end and
 * content, color conditions, permissions and event types. eventsEnabled and googleSyncEnabled are
 * declared again here, and their accessors override the parent's. Reads and writes through these
 * accessors use this class's copies, even through a CalendarDto reference, while the parent's
 * private fields of the same name stay unset.
 */
package galravio.calendar.rest.v2;

import galravio.calendar.dto.conditions.ColorConditionDto;
import galravio.calendar.rest.v2.jira.JiraField;
import galravio.calendar.rest.v2.jira.JiraFilter;
import galravio.calendar.rest.v2.jira.JiraProject;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CalendarConfigDto extends CalendarDto {
    @XmlElement
    private String jql;
    @XmlElement
    private String url;
    @XmlElement
    private JiraFilter filter;
    @XmlElement
    private JiraProject project;
    /**
     * eventStart and eventEnd name the Jira fields an event's dates come from; either may be null
     * until set.
     */
    @XmlElement
    private JiraField eventStart;
    @XmlElement
    private JiraField eventEnd;
    @XmlElement
    private List<JiraField> eventFields;
    /**
     * Primitive, so it reads false when never set, unlike the nullable Boolean flags below.
     */
    @XmlElement
    private boolean displayUserEventFieldsAsText;
    @XmlElement
    private List<JiraField> displayedFields;
    @XmlElement
    private List<ColorConditionDto> colorConditions;
    @XmlElement
    private List<PermissionDto> permissions;
    /**
     * Shadows the parent's private eventsEnabled; the overridden accessors below read and write
     * this field only.
     */
    @XmlElement
    private Boolean eventsEnabled;
    @XmlElement
    private List<EventTypeDto> eventTypes;
    @XmlElement
    private Boolean deletable;
    /**
     * Shadows the parent's googleSyncEnabled in the same way as eventsEnabled.
     */
    @XmlElement
    private Boolean googleSyncEnabled;

    public String getJql() {
        return jql;
    }

    public String getUrl() {
        return url;
    }

    public JiraFilter getFilter() {
        return filter;
    }

    public JiraProject getProject() {
        return project;
    }

    public JiraField getEventStart() {
        return eventStart;
    }

    public JiraField getEventEnd() {
        return eventEnd;
    }

    public List<JiraField> getEventFields() {
        return eventFields;
    }

    public boolean isDisplayUserEventFieldsAsText() {
        return displayUserEventFieldsAsText;
    }

    public List<JiraField> getDisplayedFields() {
        return displayedFields;
    }

    public List<ColorConditionDto> getColorConditions() {
        return colorConditions;
    }

    public List<PermissionDto> getPermissions() {
        return permissions;
    }

    /**
     * Overrides the parent getter, so callers holding a CalendarDto see this class's value, not
     * the parent field.
     */
    @Override
    public Boolean getEventsEnabled() {
        return eventsEnabled;
    }

    public List<EventTypeDto> getEventTypes() {
        return eventTypes;
    }

    public Boolean getDeletable() {
        return deletable;
    }

    @Override
    public Boolean getGoogleSyncEnabled() {
        return googleSyncEnabled;
    }

    public void setJql(String jql) {
        this.jql = jql;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFilter(JiraFilter filter) {
        this.filter = filter;
    }

    public void setProject(JiraProject project) {
        this.project = project;
    }

    public void setEventStart(JiraField eventStart) {
        this.eventStart = eventStart;
    }

    public void setEventEnd(JiraField eventEnd) {
        this.eventEnd = eventEnd;
    }

    public void setEventFields(List<JiraField> eventFields) {
        this.eventFields = eventFields;
    }

    public void setDisplayUserEventFieldsAsText(boolean displayUserEventFieldsAsText) {
        this.displayUserEventFieldsAsText = displayUserEventFieldsAsText;
    }

    public void setDisplayedFields(List<JiraField> displayedFields) {
        this.displayedFields = displayedFields;
    }

    public void setColorConditions(List<ColorConditionDto> colorConditions) {
        this.colorConditions = colorConditions;
    }

    public void setPermissions(List<PermissionDto> permissions) {
        this.permissions = permissions;
    }

    /**
     * Writes only this class's field; the parent's eventsEnabled keeps its default null.
     */
    @Override
    public void setEventsEnabled(Boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    public void setEventTypes(List<EventTypeDto> eventTypes) {
        this.eventTypes = eventTypes;
    }

    public void setDeletable(Boolean deletable) {
        this.deletable = deletable;
    }

    @Override
    public void setGoogleSyncEnabled(Boolean googleSyncEnabled) {
        this.googleSyncEnabled = googleSyncEnabled;
    }
}
