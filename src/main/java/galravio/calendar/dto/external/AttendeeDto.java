package galravio.calendar.dto.external;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Attendee of an external calendar event: the common name, the calendar address, and the role
 * and participation status as display text. Role and status stay null when the feed gives none or
 * one that is not mapped.
 */
@XmlRootElement
public class AttendeeDto {
    @XmlElement
    private String name;
    @XmlElement
    private String address;
    @XmlElement
    private String role;
    @XmlElement
    private String status;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getRole() {
        return role;
    }

    public String getStatus() {
        return status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
