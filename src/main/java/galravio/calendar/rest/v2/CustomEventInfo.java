/*
 * Plain JAXB bean describing one custom event: its id, name, owning calendar, event type,
 * location, description, attached users and issues, date range, and all-day and editable flags.
 * Each is exposed through a getter and setter pair.
 */
package galravio.calendar.rest.v2;

import galravio.calendar.dto.event.EventJiraIssueDto;
import galravio.calendar.rest.v2.jira.JiraUser;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CustomEventInfo {

    @XmlElement private Integer id;
    @XmlElement private String name;
    @XmlElement private CalendarDto calendar;
    @XmlElement private EventTypeDto type;
    @XmlElement private String location;
    @XmlElement private String description;
    /**
     * The users and issues lists are stored and returned as the same instances that were passed
     * in, with no copying. A change made through either reference is therefore seen by both.
     */
    @XmlElement private List<JiraUser> users;
    @XmlElement private List<EventJiraIssueDto> issues;
    /**
     * allDay and editable are Boolean wrappers, so they can be null when not supplied. Callers
     * that unbox them must handle that case.
     */
    @XmlElement private Boolean allDay;
    /**
     * Start and end are held as strings. Nothing in this class parses or checks them, so their
     * format and order are whatever the producer supplies.
     */
    @XmlElement private String startDate;
    @XmlElement private String endDate;
    @XmlElement private Boolean editable;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CalendarDto getCalendar() {
        return calendar;
    }

    public EventTypeDto getType() {
        return type;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public List<JiraUser> getUsers() {
        return users;
    }

    public List<EventJiraIssueDto> getIssues() {
        return issues;
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCalendar(CalendarDto calendar) {
        this.calendar = calendar;
    }

    public void setType(EventTypeDto type) {
        this.type = type;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUsers(List<JiraUser> users) {
        this.users = users;
    }

    public void setIssues(List<EventJiraIssueDto> issues) {
        this.issues = issues;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }
}
