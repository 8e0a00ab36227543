/*
 * Holds one calendar event backed by an ical4j VEvent. The allDay flag decides whether its bounds
 * are the date-only pair or the instant pair, and formatStart and formatEnd render whichever pair
 * applies as ISO text. generateEvents expands the kept VEvent over a time window into one copy per
 * occurrence. Each copy carries the descriptive fields and attendees and fills the matching pair
 * of bounds.
 */
package galravio.calendar.dto.external;

import galravio.calendar.util.Dates;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.component.VEvent;

public class CalendarEvent {
    private String id;
    private String title;
    private String description;
    private String location;
    private String url;
    private boolean allDay;
    private LocalDate startDate;
    private LocalDate endDate;
    private Instant startDt;
    private Instant endDt;
    /**
     * Source component read by generateEvents, which dereferences it. It must be set before that
     * call.
     */
    private VEvent originalEvent;
    private List<AttendeeDto> attendees;

    public String formatStart(ZoneId zoneId) {
        return formatDate(startDate, startDt, zoneId);
    }

    public String formatEnd(ZoneId zoneId) {
        return formatDate(endDate, endDt, zoneId);
    }

    /**
     * The allDay flag decides which argument matters, and the other one is ignored. All-day events
     * give yyyy-MM-dd text. Timed events convert the instant into the given zone and drop the
     * offset, giving yyyy-MM-ddTHH:mm:ss style text. A null value for the chosen kind returns
     * null.
     */
    private String formatDate(LocalDate localDate, Instant instant, ZoneId zoneId) {
        if (allDay) {
            if (localDate == null) {
                return null;
            }
            return localDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
        } else {
            if (instant == null) {
                return null;
            }
            // The output carries no zone marker, so the same instant prints differently for
            // different zoneId arguments.
            return instant.atZone(zoneId).toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        }
    }

    /**
     * Periods come from calculateRecurrenceSet over the window from since to until, both converted
     * to epoch milliseconds. Every generated copy shares this event's id, so occurrences differ
     * only in their bounds. The mapping runs lazily as the stream is consumed, but the period list
     * is computed up front.
     */
    public Stream<CalendarEvent> generateEvents(Instant since, Instant until) {
        PeriodList result = originalEvent.calculateRecurrenceSet(new Period(
                new DateTime(since.toEpochMilli()),
                new DateTime(until.toEpochMilli())
        ));
        return result.stream().map((Period period) -> {
            final DateTime start = period.getStart();
            final DateTime end = period.getEnd();
            final CalendarEvent event = new CalendarEvent();
            event.setId(id);
            event.setTitle(title);
            event.setDescription(description);
            event.setLocation(location);
            event.setUrl(url);
            event.setAllDay(allDay);
            if (allDay) {
                // Bounds are turned into dates in the zone Dates.UTC_TZ, not the caller's zone,
                // and formatStart later prints them as they are.
                event.setStartDate(start.toInstant().atZone(Dates.UTC_TZ).toLocalDate());
                // A period may lack an end. The copy then keeps a null end, and formatEnd returns
                // null for it.
                if (end != null) {
                    event.setEndDate(end.toInstant().atZone(Dates.UTC_TZ).toLocalDate());
                }
            } else {
                event.setStartDt(start.toInstant());
                if (end != null) {
                    event.setEndDt(end.toInstant());
                }
            }
            // The same attendee list reference is handed to every copy, so changing it through one
            // copy shows in all of them.
            event.setAttendees(attendees);
            return event;
        });
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public Instant getStartDt() {
        return startDt;
    }

    public Instant getEndDt() {
        return endDt;
    }

    public VEvent getOriginalEvent() {
        return originalEvent;
    }

    public List<AttendeeDto> getAttendees() {
        return attendees;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    public void setStartDt(Instant startDt) {
        this.startDt = startDt;
    }

    public void setEndDt(Instant endDt) {
        this.endDt = endDt;
    }

    public void setOriginalEvent(VEvent originalEvent) {
        this.originalEvent = originalEvent;
    }

    public void setAttendees(List<AttendeeDto> attendees) {
        this.attendees = attendees;
    }
}
