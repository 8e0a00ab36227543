/*
 * A CustomCalendarEventDto extended with a calendar name, a zoned start string, a start time and a
 * display time string. Only the three strings are JAXB elements; startTime is @JsonIgnore and
 * stays out of JSON.
 */
package galravio.calendar.dto.event;

import galravio.calendar.rest.v2.CustomCalendarEventDto;

import java.time.LocalTime;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;

@XmlRootElement
public class IssueGlanceCalendarEventDto extends CustomCalendarEventDto {
    @XmlElement
    private String calendarName;
    @XmlElement
    private String zonedStart;
    @JsonIgnore
    private LocalTime startTime;
    @XmlElement
    private String timeString;

    /**
     * copy(this, new IssueGlanceCalendarEventDto()) fills a fresh object through the inherited
     * helper, and the four fields declared here are then set one by one on it; the LocalTime is
     * immutable, so sharing it between copies is harmless.
     */
    @Override
    public IssueGlanceCalendarEventDto copy() {
        IssueGlanceCalendarEventDto result = copy(this, new IssueGlanceCalendarEventDto());
        result.setCalendarName(calendarName);
        result.setZonedStart(zonedStart);
        result.setTimeString(timeString);
        result.setStartTime(startTime);
        return result;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public String getZonedStart() {
        return zonedStart;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public String getTimeString() {
        return timeString;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public void setZonedStart(String zonedStart) {
        this.zonedStart = zonedStart;
    }

    public void setStartTime(LocalTime startTime) {
        this.startTime = startTime;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    /**
     * Lists only the four fields declared here, not the inherited ones.
     */
    @Override
    public String toString() {
        return "IssueGlanceCalendarEventDto(calendarName=" + this.getCalendarName() + ", zonedStart=" + this.getZonedStart() + ", startTime=" + this.getStartTime() + ", timeString=" + this.getTimeString() + ")";
    }
}
