/*
 * Pair of counts for a calendar, users and events, set through the constructor or the setters.
 * Both are primitive ints, so they cannot be null.
 */
package galravio.calendar.rest.v2;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CalendarStats {
    @XmlElement
    private int users;
    @XmlElement
    private int events;

    public int getUsers() {
        return users;
    }

    public int getEvents() {
        return events;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public void setEvents(int events) {
        this.events = events;
    }

    /**
     * The only constructor, so every instance starts with both counts given explicitly.
     */
    public CalendarStats(int users, int events) {
        this.users = users;
        this.events = events;
    }
}
