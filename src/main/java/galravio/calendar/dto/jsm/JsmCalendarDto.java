/*
 * Wraps one CalendarDto as the calendar element of an XML-bound object, so it is sent nested
 * rather than at the top level.
 */
package galravio.calendar.dto.jsm;

import galravio.calendar.rest.v2.CalendarDto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JsmCalendarDto {
    @XmlElement
    private CalendarDto calendar;

    public CalendarDto getCalendar() {
        return calendar;
    }

    public void setCalendar(CalendarDto calendar) {
        this.calendar = calendar;
    }
}
