/*
 * Mutable JAXB bean holding a calendar id, a group name and an alwaysAdd flag; it names the
 * calendar only by its integer id, every field may be null, and nothing here validates them.
 */
package galravio.calendar.dto.defcal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DefaultCalendarForm {
    @XmlElement
    private Integer calendarId;
    @XmlElement
    private String groupName;
    @XmlElement
    private Boolean alwaysAdd;

    public Integer getCalendarId() {
        return calendarId;
    }

    public String getGroupName() {
        return groupName;
    }

    public Boolean getAlwaysAdd() {
        return alwaysAdd;
    }

    public void setCalendarId(Integer calendarId) {
        this.calendarId = calendarId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setAlwaysAdd(Boolean alwaysAdd) {
        this.alwaysAdd = alwaysAdd;
    }
}
