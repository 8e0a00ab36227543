/*
 * Pairs a whole CalendarDto with a group name and an alwaysAdd flag under its own id, as a mutable
 * JAXB bean; unlike DefaultCalendarForm it holds the calendar object itself rather than a calendar
 * id.
 */
package galravio.calendar.dto.defcal;

import galravio.calendar.rest.v2.CalendarDto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DefaultCalendarDto {
    @XmlElement
    private Integer id;
    @XmlElement
    private CalendarDto calendar;
    @XmlElement
    private String groupName;
    /**
     * Nullable Boolean, so a missing value reads as null, not false.
     */
    @XmlElement
    private Boolean alwaysAdd;

    public Integer getId() {
        return id;
    }

    public CalendarDto getCalendar() {
        return calendar;
    }

    public String getGroupName() {
        return groupName;
    }

    public Boolean getAlwaysAdd() {
        return alwaysAdd;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCalendar(CalendarDto calendar) {
        this.calendar = calendar;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setAlwaysAdd(Boolean alwaysAdd) {
        this.alwaysAdd = alwaysAdd;
    }
}
