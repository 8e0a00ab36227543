package galravio.calendar.rest.v2;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * New dates of an issue event moved or resized in the calendar. Both are raw strings, parsed by
 * the event service as a zoned date-time, a local date-time or a date; a blank value leaves that
 * end of the event unchanged.
 */
@XmlRootElement
public class EventMoveForm {
    @XmlElement
    private String start;
    @XmlElement
    private String end;

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setEnd(String end) {
        this.end = end;
    }
}
