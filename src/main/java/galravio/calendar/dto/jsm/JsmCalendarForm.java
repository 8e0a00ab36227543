/*
 * Binds a form that names one calendar by its id. The Integer type lets a missing id arrive as
 * null rather than zero.
 */
package galravio.calendar.dto.jsm;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JsmCalendarForm {
    @XmlElement
    private Integer calendarId;

    public Integer getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(Integer calendarId) {
        this.calendarId = calendarId;
    }
}
