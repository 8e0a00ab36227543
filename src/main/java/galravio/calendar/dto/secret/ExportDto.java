/*
 * Describes one calendar export as a read-only value: calendar id and name, a user, and a
 * last-used date held as text rather than as a date type. The constructor sets all four fields
 * once and there are no setters; it checks nothing, so any of them may be null.
 */
package galravio.calendar.dto.secret;

import galravio.calendar.rest.v2.jira.JiraUser;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ExportDto {
    @XmlElement
    private final Integer calendarId;
    @XmlElement
    private final String calendarName;
    @XmlElement
    private final JiraUser user;
    @XmlElement
    private final String lastUsedDate;

    public Integer getCalendarId() {
        return calendarId;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public JiraUser getUser() {
        return user;
    }

    public String getLastUsedDate() {
        return lastUsedDate;
    }

    public ExportDto(Integer calendarId, String calendarName, JiraUser user, String lastUsedDate) {
        this.calendarId = calendarId;
        this.calendarName = calendarName;
        this.user = user;
        this.lastUsedDate = lastUsedDate;
    }
}
