/*
 * Calendar event payload that extends the base event DTO with an icon, an editable flag, attached
 * users and issues, location, recurrence markers, and strings for editing dates and times. Lombok
 * generates the accessors and toString. copy() creates a new instance and fills it through the
 * generic copy(from, result). Subclasses can call that method with their own fresh instance, so
 * the shared fields are filled in one place.
 */
package galravio.calendar.rest.v2;

import galravio.calendar.dto.event.EventJiraIssueDto;
import galravio.calendar.rest.v2.jira.JiraUser;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@XmlRootElement
@Getter
@Setter
@ToString
public class CustomCalendarEventDto extends CalendarEventDto {

    @XmlElement private String icon;
    @XmlElement private Boolean editable;

    @XmlElement private List<JiraUser> users;
    @XmlElement private List<EventJiraIssueDto> issues;

    @XmlElement private String location;
    @XmlElement private String description;
    /**
     * These primitive flags default to false, and Lombok exposes them as isRecurring() and
     * isGenerated(). The Boolean editable field gets getEditable() instead.
     */
    @XmlElement private boolean recurring = false;
    @XmlElement private boolean generated = false;
    @XmlElement private Integer parentId;
    @XmlElement private Long generatedOccurrence;

    @XmlElement private String editStartDate;
    @XmlElement private String editStartTime;
    @XmlElement private String editEndDate;
    @XmlElement private String editEndTime;

    @XmlElement private String startString;
    @XmlElement private String endString;

    public CustomCalendarEventDto copy()
    {
        return copy(this, new CustomCalendarEventDto());
    }

    /**
     * Copies the base event fields, plus location, description, icon, editable, users and issues,
     * from 'from' onto 'result', then returns 'result'. It does not copy recurring, generated,
     * parentId, generatedOccurrence, the edit* strings or startString and endString; these keep
     * the target's defaults. The users and issues lists are assigned by reference, so both objects
     * share the same list instances.
     */
    protected <T extends CustomCalendarEventDto> T copy(T from, T result) {
        result.setId(from.getId());
        result.setOriginalId(from.getOriginalId());
        result.setType(from.getType());
        result.setIssueKey(from.getIssueKey());
        result.setCalendarId(from.getCalendarId());
        result.setAllDay(from.isAllDay());
        result.setColor(from.getColor());
        result.setStart(from.getStart());
        result.setEnd(from.getEnd());
        result.setTitle(from.getTitle());
        result.setLocation(from.getLocation());
        result.setDescription(from.getDescription());
        result.setDurationEditable(from.isDurationEditable());
        result.setStartEditable(from.isStartEditable());
        result.setDatesError(from.isDatesError());
        result.setDisplayFields(from.getDisplayFields());
        result.setDisplayUserEventFieldsAsText(from.isDisplayUserEventFieldsAsText());
        result.setIssueInfo(from.getIssueInfo());
        result.setVersion(from.getVersion());
        result.setIcon(from.getIcon());
        result.setEditable(from.getEditable());
        result.setUsers(from.getUsers());
        result.setIssues(from.getIssues());
        return result;
    }

}
