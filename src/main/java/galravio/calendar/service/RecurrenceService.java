package galravio.calendar.service;

import galravio.calendar.dto.event.EventForm;
import galravio.calendar.dto.event.RecurrenceShape;
import galravio.calendar.model.Event;

import io.atlassian.fugue.Pair;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;

/**
 * Expands recurring events into occurrences in the caller's zone.
 */
public interface RecurrenceService {

    /**
     * Each occurrence pairs its zoned start with a Long.
     */
    List<Pair<ZonedDateTime, Long>> getOccurrences(Event event, Instant startDate, Instant endDate, ZoneId userZoneId);

    /**
     * overriddenOccurrences is a set of Long, matching the Long in each pair.
     */
    Pair<ZonedDateTime, Long> getClosestOccurrence(Event event, Instant startDate, ZoneId userZoneId, Set<Long> overriddenOccurrences);

    Pair<ZonedDateTime, Long> getLastOccurrence(Event event, ZoneId userZoneId, Set<Long> overriddenOccurrences);

    void validate(EventForm form, ZoneId userZoneId);

    /**
     * This overload takes the shape, start and end explicitly; the other derives them from the
     * form.
     */
    Instant calculateEndDate(RecurrenceShape recurrenceShape, long occurrences, Instant startDate, Instant endDate);

    Instant calculateEndDate(EventForm form, long occurrences);
}
