/*
 * Serializable calendar event. Lombok generates the builder, both constructors, toString, getters
 * and setters for every field. It covers Jira issues, calendar events, imported entries and
 * versions, told apart by type. The all-args constructor follows field declaration order, so
 * reordering fields changes that constructor's parameter order.
 */
package galravio.calendar.rest.v2;

import galravio.calendar.rest.v2.jira.JiraVersion;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Setter
@Getter
@XmlRootElement
public class CalendarEventDto {
    @XmlElement
    private String id;
    @XmlElement
    private String originalId;
    @XmlElement
    private Type type;
    @XmlElement
    private String issueKey;
    @XmlElement
    private Integer calendarId;
    @XmlElement
    private boolean allDay;
    @XmlElement
    private String color;
    @XmlElement
    private String end;
    @XmlElement
    private String start;
    @XmlElement
    private String title;
    @XmlElement
    private boolean durationEditable;
    @XmlElement
    private boolean startEditable;
    @XmlElement
    private boolean datesError;
    @XmlElement
    private DisplayFieldValues displayFields;
    @XmlElement
    private boolean displayUserEventFieldsAsText;
    @XmlElement
    private IssueInfo issueInfo;
    @XmlElement
    private JiraVersion version;

    /**
     * Kind of entry this DTO represents; the version field is the one tied to VERSION entries.
     */
    public enum Type {
        ISSUE,
        EVENT,
        IMPORTED,
        VERSION
    }
}
