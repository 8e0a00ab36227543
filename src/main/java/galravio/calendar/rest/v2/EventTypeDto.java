package galravio.calendar.rest.v2;

import galravio.calendar.model.EventType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Event type of a calendar: id, name and icon. Clients send it back in CalendarForm, where a null
 * id marks a new type.
 */
@XmlRootElement
public class EventTypeDto {
    @XmlElement
    private Integer id;
    @XmlElement
    private String name;
    @XmlElement
    private String icon;

    /**
     * Copies the id, name and icon. The calendar and the deleted flag are not carried. There is no
     * null check, so a null type throws NullPointerException.
     */
    public static EventTypeDto build(EventType eventType) {
        EventTypeDto result = new EventTypeDto();
        result.setId(eventType.getID());
        result.setName(eventType.getName());
        result.setIcon(eventType.getIcon());
        return result;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
