/*
 * Response body for a backlog listing: a page of backlog events with the flags and count needed to
 * show them. All four values are set once in the constructor and exposed through getters, since
 * the final fields have no setters. total is passed in separately from the list, so it need not
 * equal events.size().
 */
package galravio.calendar.rest.v2;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BacklogDto {
    @XmlElement
    private final boolean startImmutable;
    @XmlElement
    private final boolean hasIssuesWithoutEditMeta;
    @XmlElement
    private final List<BacklogEventDto> events;
    @XmlElement
    private final long total;

    public BacklogDto(boolean startImmutable, boolean hasIssuesWithoutEditMeta, List<BacklogEventDto> events, long total) {
        this.startImmutable = startImmutable;
        this.hasIssuesWithoutEditMeta = hasIssuesWithoutEditMeta;
        this.events = events;
        this.total = total;
    }

    public boolean isStartImmutable() {
        return startImmutable;
    }

    public boolean isHasIssuesWithoutEditMeta() {
        return hasIssuesWithoutEditMeta;
    }

    public List<BacklogEventDto> getEvents() {
        return events;
    }

    public long getTotal() {
        return total;
    }
}
