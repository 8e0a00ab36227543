/*
 * Two lists of IssueGlanceCalendarEventDto, one under upcomingEvents and one under pastEvents,
 * fixed at construction and exposed as JAXB elements; both are stored as passed and either may be
 * null, so this class itself neither sorts nor splits events.
 */
package galravio.calendar.dto.event;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IssueGlanceDto {
    @XmlElement
    private final List<IssueGlanceCalendarEventDto> upcomingEvents;
    @XmlElement
    private final List<IssueGlanceCalendarEventDto> pastEvents;

    public List<IssueGlanceCalendarEventDto> getUpcomingEvents() {
        return upcomingEvents;
    }

    public List<IssueGlanceCalendarEventDto> getPastEvents() {
        return pastEvents;
    }

    @Override
    public String toString() {
        return "IssueGlanceDto(upcomingEvents=" + this.getUpcomingEvents() + ", pastEvents=" + this.getPastEvents() + ")";
    }

    public IssueGlanceDto(List<IssueGlanceCalendarEventDto> upcomingEvents, List<IssueGlanceCalendarEventDto> pastEvents) {
        this.upcomingEvents = upcomingEvents;
        this.pastEvents = pastEvents;
    }
}
