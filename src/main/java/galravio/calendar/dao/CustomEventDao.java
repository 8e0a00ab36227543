/*
 * Declares storage for calendar events, including recurring ones whose single occurrences are
 * addressed by a parent event and a long occurrence value. Lookups are split between plain and
 * recurring events, and between a calendar with a time window and an issue id with a start
 * instant. Bulk operations delete occurrences, or move them to a new parent, by parent and
 * occurrence.
 */
package galravio.calendar.dao;

import galravio.calendar.dto.event.EventForm;
import galravio.calendar.dto.event.RecurrenceForm;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.Event;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public interface CustomEventDao {
    Event findOne(Integer id);

    Event create(EventForm form, RecurrenceForm recurrenceForm);

    /**
     * Same as the two-argument create, with an extra map of params.
     */
    Event create(EventForm form, RecurrenceForm recurrenceForm, Map<String, Object> params);

    Event findByParentAndParentOccurrence(Event parent, long parentOccurrence);

    Event duplicate(Event event, boolean withRecurrenceFields, Map<String, Object> params);

    void delete(Event event);

    List<Event> findEvents(Calendar calendar, Instant startInstant, Instant endInstant);

    List<Event> findEventsByIssue(Instant startInstant, long issueId);

    List<Event> findPastEventsByIssue(Instant startInstant, long issueId);

    /**
     * Both last-updated lookups take a Long offset rather than an instant window.
     */
    List<Event> findLastUpdatedEvents(Calendar calendar, Long offset);

    List<Event> findLastUpdatedRecurringEvents(Calendar calendar, Long offset);

    List<Event> findRecurringEvents(Calendar calendar, Instant startInstant, Instant endInstant);

    List<Event> findRecurringEventsByIssue(Instant startInstant, long issueId);

    List<Event> findPastRecurringEventsByIssue(Instant startInstant, long issueId);

    long countEvents(Calendar calendar, Instant startInstant, Instant endInstant);

    int countByCalendar(Calendar calendar);

    void deleteByCalendar(Calendar calendar);

    void migrateLaterOccurrences(Event parent, Event newParent, long parentOccurrence);

    void deleteLaterOccurrences(Event parent, long parentOccurrence);

    void deleteByParentAndOccurrence(Event parent, long parentOccurrence);

    void deleteByParent(Event parent);
}
