/*
 * Request body for creating or updating a calendar through the v2 REST resource, carried over JAXB
 * and Jackson on top of the fields inherited from CalendarDto. It adds the issue source settings,
 * the field lists, colour conditions, permission entries and event types as plain properties with
 * getters and setters. No validation or defaulting happens here, so any property missing from the
 * payload stays null, or false for the boolean flag.
 */
package galravio.calendar.rest.v2.form;

import galravio.calendar.dto.conditions.CalendarColorConditionForm;
import galravio.calendar.rest.v2.CalendarDto;
import galravio.calendar.rest.v2.EventTypeDto;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalendarForm extends CalendarDto {
    @XmlElement
    private String project;
    @XmlElement
    private String filter;
    @XmlElement
    private String jql;
    @XmlElement
    private String url;
    @XmlElement
    private String eventStart;
    @XmlElement
    private String eventEnd;
    @XmlElement
    private List<String> displayedFields;
    @XmlElement
    private List<String> eventFields;
    /**
     * Primitive, so a payload that omits it reads as false rather than null.
     */
    @XmlElement
    private boolean displayUserEventFieldsAsText;
    /**
     * Each list field is null when absent from the payload and is stored and returned as the same
     * instance, with no copy, so callers that change the returned list change this form.
     */
    @XmlElement
    private List<CalendarColorConditionForm> colorConditions;
    /**
     * Entries keep their own optional id, which is null for items sent without one.
     */
    @XmlElement
    private List<PermissionItemForm> permissions;
    @XmlElement
    private List<EventTypeDto> eventTypes;

    public String getProject() {
        return project;
    }

    public String getFilter() {
        return filter;
    }

    public String getJql() {
        return jql;
    }

    public String getUrl() {
        return url;
    }

    public String getEventStart() {
        return eventStart;
    }

    public String getEventEnd() {
        return eventEnd;
    }

    public List<String> getDisplayedFields() {
        return displayedFields;
    }

    public List<String> getEventFields() {
        return eventFields;
    }

    public boolean isDisplayUserEventFieldsAsText() {
        return displayUserEventFieldsAsText;
    }

    public List<CalendarColorConditionForm> getColorConditions() {
        return colorConditions;
    }

    public List<PermissionItemForm> getPermissions() {
        return permissions;
    }

    public List<EventTypeDto> getEventTypes() {
        return eventTypes;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setJql(String jql) {
        this.jql = jql;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setEventStart(String eventStart) {
        this.eventStart = eventStart;
    }

    public void setEventEnd(String eventEnd) {
        this.eventEnd = eventEnd;
    }

    public void setDisplayedFields(List<String> displayedFields) {
        this.displayedFields = displayedFields;
    }

    public void setEventFields(List<String> eventFields) {
        this.eventFields = eventFields;
    }

    public void setDisplayUserEventFieldsAsText(boolean displayUserEventFieldsAsText) {
        this.displayUserEventFieldsAsText = displayUserEventFieldsAsText;
    }

    public void setColorConditions(List<CalendarColorConditionForm> colorConditions) {
        this.colorConditions = colorConditions;
    }

    public void setPermissions(List<PermissionItemForm> permissions) {
        this.permissions = permissions;
    }

    public void setEventTypes(List<EventTypeDto> eventTypes) {
        this.eventTypes = eventTypes;
    }
}
