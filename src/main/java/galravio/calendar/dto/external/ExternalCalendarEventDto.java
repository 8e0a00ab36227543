/*
 * Extends the calendar event transfer object with the description, location, link and attendee
 * list of an external event. Each of these is marked as an XML element for binding.
 */
package galravio.calendar.dto.external;

import galravio.calendar.rest.v2.CalendarEventDto;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ExternalCalendarEventDto extends CalendarEventDto {
    @XmlElement
    private String description;
    @XmlElement
    private String location;
    /**
     * Serialized under the element name eventUrl, which comes from the field name.
     */
    @XmlElement
    private String eventUrl;
    @XmlElement
    private List<AttendeeDto> attendees;

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getEventUrl() {
        return eventUrl;
    }

    public List<AttendeeDto> getAttendees() {
        return attendees;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setEventUrl(String eventUrl) {
        this.eventUrl = eventUrl;
    }

    public void setAttendees(List<AttendeeDto> attendees) {
        this.attendees = attendees;
    }

    @Override
    public String toString() {
        // Prints only the four fields declared here; nothing inherited from CalendarEventDto
        // appears in the text.
        return "ExternalCalendarEventDto(description=" + this.getDescription() + ", location=" + this.getLocation() + ", eventUrl=" + this.getEventUrl() + ", attendees=" + this.getAttendees() + ")";
    }
}
