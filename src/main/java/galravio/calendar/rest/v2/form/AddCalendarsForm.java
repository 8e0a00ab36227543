package galravio.calendar.rest.v2.form;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ids of existing calendars a user adds to their own list.
 */
@XmlRootElement
public class AddCalendarsForm {
    @XmlElement
    private List<Integer> calendars;

    public List<Integer> getCalendars() {
        return calendars;
    }

    public void setCalendars(List<Integer> calendars) {
        this.calendars = calendars;
    }
}
