/*
 * Extends EventForm, keeping its editable fields and date strings, and adds an id plus full
 * objects next to the ids it inherits: a CalendarDto beside calendarId, an EventTypeDto beside
 * typeId, JiraUser entries beside userKeys and issue details beside the issue items.
 */
package galravio.calendar.dto.event;

import galravio.calendar.rest.v2.CalendarDto;
import galravio.calendar.rest.v2.EventTypeDto;
import galravio.calendar.rest.v2.jira.JiraUser;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EventDto extends EventForm {
    @XmlElement
    private Integer id;
    @XmlElement
    private CalendarDto calendar;
    @XmlElement
    private EventTypeDto type;
    @XmlElement
    private List<JiraUser> users;
    /**
     * EventJiraIssueDto entries may hold only an id and summary, or only an id when built from a
     * null Issue, depending on which constructor made them.
     */
    @XmlElement
    private List<EventJiraIssueDto> issues;

    public Integer getId() {
        return id;
    }

    public CalendarDto getCalendar() {
        return calendar;
    }

    public EventTypeDto getType() {
        return type;
    }

    public List<JiraUser> getUsers() {
        return users;
    }

    public List<EventJiraIssueDto> getIssues() {
        return issues;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCalendar(CalendarDto calendar) {
        this.calendar = calendar;
    }

    public void setType(EventTypeDto type) {
        this.type = type;
    }

    public void setUsers(List<JiraUser> users) {
        this.users = users;
    }

    public void setIssues(List<EventJiraIssueDto> issues) {
        this.issues = issues;
    }
}
