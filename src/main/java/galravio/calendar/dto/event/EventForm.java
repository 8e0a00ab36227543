/*
 * Event input as bound from JSON: name, location, description, calendar and type ids, user keys,
 * linked issue items and an optional recurrence, on top of the date fields inherited from
 * EventDatesForm. Unknown JSON properties are ignored rather than rejected. Its date handling
 * extends the parent's so one call covers both the event and its recurrence.
 */
package galravio.calendar.dto.event;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventForm extends EventDatesForm {
    @XmlElement
    private String name;
    @XmlElement
    private String location;
    @XmlElement
    private String description;
    @XmlElement
    private Integer calendarId;
    @XmlElement
    private Integer typeId;
    @XmlElement
    private List<String> userKeys;
    @XmlElement
    private List<EventJiraIssueItemForm> eventIssues;
    @XmlElement
    private RecurrenceForm recurrence;

    /**
     * Parses the event's own dates first, so a bad event date is reported before the recurrence
     * end date is looked at; with no recurrence only the parent's fields are parsed, and a failure
     * in either throws ValidationException out of this call.
     */
    @Override
    public void parseDates() {
        super.parseDates();
        if (recurrence != null) {
            recurrence.parseDates();
        }
    }

    /**
     * Same order as parseDates; a null recurrence is skipped.
     */
    @Override
    public void formatDates() {
        super.formatDates();
        if (recurrence != null) {
            recurrence.formatDates();
        }
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public Integer getCalendarId() {
        return calendarId;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public List<String> getUserKeys() {
        return userKeys;
    }

    public List<EventJiraIssueItemForm> getEventIssues() {
        return eventIssues;
    }

    public RecurrenceForm getRecurrence() {
        return recurrence;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCalendarId(Integer calendarId) {
        this.calendarId = calendarId;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public void setUserKeys(List<String> userKeys) {
        this.userKeys = userKeys;
    }

    public void setEventIssues(List<EventJiraIssueItemForm> eventIssues) {
        this.eventIssues = eventIssues;
    }

    public void setRecurrence(RecurrenceForm recurrence) {
        this.recurrence = recurrence;
    }
}
