/*
 * Extends the calendar DTO with three state flags, a CalendarRole and a list of colour conditions,
 * all plain JAXB properties with getters and setters.
 */
package galravio.calendar.rest.v2;

import galravio.calendar.dto.conditions.CustomColorDto;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UserCalendarDto extends CalendarDto {
    /**
     * The enabled, subscribed and deletable flags are primitives, so an instance that never had
     * them set reports false for each.
     */
    @XmlElement
    private boolean enabled;
    @XmlElement
    private boolean subscribed;
    @XmlElement
    private boolean deletable;
    @XmlElement
    private CalendarRole role;
    /**
     * colorConditions starts null and is stored by reference. An empty list and a missing list are
     * therefore distinct states for consumers.
     */
    @XmlElement
    private List<CustomColorDto> colorConditions;


    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public CalendarRole getRole() {
        return role;
    }

    public List<CustomColorDto> getColorConditions() {
        return colorConditions;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public void setRole(CalendarRole role) {
        this.role = role;
    }

    public void setColorConditions(List<CustomColorDto> colorConditions) {
        this.colorConditions = colorConditions;
    }
}
