/*
 * Stores calendar events and answers the date-range and issue-linked queries that read them back.
 * Rows with a null REC_TYPE are handled as single events and rows with REC_TYPE set as recurring
 * series. Rows that point to another event through PARENT_ID and a PARENT_OCCURRENCE number are
 * read, moved and deleted by the parent-based methods. Creation and lookups use ActiveObjects with
 * column-name maps and SQL fragments. Bulk updates and deletes use QueryDSL through the
 * DatabaseAccessor with OnRollback.NOOP. Every list query is ordered by START_DATE and capped at
 * 1000 rows.
 */
package galravio.calendar.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.google.common.collect.ImmutableMap;

import galravio.calendar.dao.CustomEventDao;
import galravio.calendar.dto.event.EventForm;
import galravio.calendar.dto.event.RecurrenceForm;
import galravio.calendar.dto.event.RecurrenceType;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.Event;
import galravio.calendar.model.EventIssue;
import galravio.calendar.model.querydsl.QDeletedEvent;
import galravio.calendar.model.querydsl.QEvent;
import galravio.calendar.util.Dates;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.ActiveObjectsException;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomEventDaoImpl implements CustomEventDao {
    /**
     * QueryDSL table path for the event table, used by the bulk update and delete methods below.
     */
    public static final QEvent EVENT = new QEvent();
    public static final QDeletedEvent DELETED_EVENT = new QDeletedEvent();
    private final ActiveObjects activeObjects;
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public CustomEventDaoImpl(@ComponentImport ActiveObjects activeObjects,
                              DatabaseAccessor databaseAccessor) {
        this.activeObjects = activeObjects;
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    public Event findOne(Integer id) {
        return activeObjects.get(Event.class, id);
    }

    @Override
    public Event findByParentAndParentOccurrence(Event parent, long parentOccurrence) {
        // Finds the child row recorded for one occurrence number of a parent event.
        Event[] events = activeObjects
                .find(Event.class, Query.select().where("PARENT_ID = ? and PARENT_OCCURRENCE = ?", parent.getID(), parentOccurrence));
        // More than one match raises ActiveObjectsException. No match returns null, so callers
        // must handle a null result.
        if (events.length > 1){
            throw new ActiveObjectsException(
                    String.format("Found more that one object of type Event for parent_id '%s' and occurrence '%s'", parent.getID(), parentOccurrence)
            );
        } else if (events.length == 0){
            return null;
        }
        return events[0];
    }

    @Override
    public Event create(EventForm form, RecurrenceForm recurrenceForm) {
        // Delegates with an empty override map, so the stored columns come only from the two
        // forms.
        return this.create(form, recurrenceForm, ImmutableMap.of());
    }

    @Override
    public Event create(EventForm form,
                        RecurrenceForm recurrence,
                        Map<String, Object> overrides) {
        List<String> userKeys = form.getUserKeys();
        // Columns are collected in a map keyed by database column name so that overrides can
        // replace any of them before the single insert.
        Map<String, Object> formFields = new HashMap<>();
        formFields.put("CALENDAR_ID", form.getCalendarId());
        formFields.put("NAME", form.getName());
        formFields.put("TYPE_ID", form.getTypeId());
        // A null or empty user list is stored as null. Otherwise the keys are joined with commas,
        // so [a, b] becomes "a,b".
        formFields.put("USERS", (userKeys == null || userKeys.size() <= 0) ? null : String.join(",", userKeys));
        formFields.put("ALL_DAY", form.getAllDay());
        // Start and end go through Dates.getMillis. The range queries below compare START_DATE and
        // END_DATE against epoch milliseconds.
        formFields.put("START_DATE", Dates.getMillis(form.getStartDateTime()));
        formFields.put("END_DATE", Dates.getMillis(form.getEndDateTime()));
        formFields.put("LOCATION", form.getLocation());
        formFields.put("DESCRIPTION", form.getDescription());
        // UPDATED_AT gets the current time in milliseconds, which is the value the findLastUpdated
        // queries compare against.
        formFields.put("UPDATED_AT", System.currentTimeMillis());

        // Without a recurrence form no REC_ column is put in the map, so REC_TYPE is filled only
        // if an override supplies it.
        if (recurrence != null) {
            formFields.put("REC_TYPE", recurrence.getType());
            formFields.put("REC_INTERVAL", recurrence.getRecurrenceInterval());
            // Week days are stored only for WEEKLY recurrences, as comma-joined enum names such as
            // "MONDAY,FRIDAY". Every other type stores null.
            formFields.put("REC_WEEK_DAYS", recurrence.getType() == RecurrenceType.WEEKLY
                    ? recurrence.getWeekDays().stream().map(Enum::name).collect(Collectors.joining(","))
                    : null);
            // The end date goes through Dates.getEpochDay, while the calculated end uses
            // Dates.getMillis. REC_CALC_END_DATE is the column the recurring range queries test.
            formFields.put("REC_END_DATE", Dates.getEpochDay(recurrence.getEndDate()));
            formFields.put("REC_CALC_END_DATE", Dates.getMillis(recurrence.getCalculatedEndDate()));
            formFields.put("REC_END_OCCUR", recurrence.getEndAfter());
        }

        // Overrides are applied last, so any key in them replaces the value computed above.
        formFields.putAll(overrides);
        return activeObjects.create(Event.class, formFields);
    }

    @Override
    public Event duplicate(Event event,
                           boolean withRecurrenceFields,
                           Map<String, Object> overrides) {
        Map<String, Object> formFields = new HashMap<>();
        // Copies the stored column values of an existing event, taking the ids from its calendar
        // and type. Dates are copied as stored, not recomputed.
        formFields.put("CALENDAR_ID", event.getCalendar().getID());
        formFields.put("NAME", event.getName());
        formFields.put("TYPE_ID", event.getType().getID());
        formFields.put("USERS", event.getUsers());
        formFields.put("ALL_DAY", event.isAllDay());
        formFields.put("START_DATE", event.getStartDate());
        formFields.put("END_DATE", event.getEndDate());
        formFields.put("LOCATION", event.getLocation());
        formFields.put("DESCRIPTION", event.getDescription());
        // The copy gets a fresh UPDATED_AT rather than the source event's value.
        formFields.put("UPDATED_AT", System.currentTimeMillis());

        // When the flag is false no REC_ column is copied, so REC_TYPE is filled only if an
        // override supplies it.
        if (withRecurrenceFields){
            formFields.put("REC_TYPE", event.getRecurrenceType());
            formFields.put("REC_INTERVAL", event.getRecurrenceInterval());
            formFields.put("REC_WEEK_DAYS", event.getRecurrenceWeekDaysString());
            formFields.put("REC_END_DATE", event.getRecurrenceEndDate());
            formFields.put("REC_CALC_END_DATE", event.getRecurrenceCalculatedEndDate());
            formFields.put("REC_END_OCCUR",event.getRecurrenceEndOccurrence());
        }
        // As in create, overrides win over the copied values, for example a new START_DATE or
        // PARENT_ID.
        formFields.putAll(overrides);
        return activeObjects.create(Event.class, formFields);
    }

    @Override
    public void delete(Event event) {
        activeObjects.delete(event);
    }

    @Override
    public List<Event> findEvents(Calendar calendar, Instant sinceInstant, Instant untilInstant) {
        // The bounds are converted to epoch milliseconds to match the stored START_DATE and
        // END_DATE.
        long since = sinceInstant.toEpochMilli();
        long until = untilInstant.toEpochMilli();
        // Only rows with a null REC_TYPE are returned. The three OR branches match events starting
        // inside the window, ending inside it, or spanning all of it. With since=100 and
        // until=200, an event running 50–150 matches the second branch and one running 50–250
        // matches the third.
        return Arrays.asList(activeObjects.find(Event.class, Query.select()
                .where(
                        "CALENDAR_ID = ? AND REC_TYPE IS NULL AND (" +
                                "START_DATE >= ? AND START_DATE <= ? OR " +
                                "END_DATE >= ? AND END_DATE <= ? OR " +
                                "START_DATE <= ? AND END_DATE >= ?" +
                                ")", calendar.getID(), since, until, since, until, since, until)
                .order("START_DATE")
                .limit(1000)
        ));
    }

    @Override
    public List<Event> findLastUpdatedEvents(Calendar calendar,
                                             Long updatedAt) {
        // Returns non-recurring events changed at or after updatedAt. Rows with a null UPDATED_AT
        // are always included.
        return Arrays.asList(activeObjects.find(Event.class, Query.select()
                .where(
                        "CALENDAR_ID = ? AND REC_TYPE IS NULL AND (UPDATED_AT IS NULL OR UPDATED_AT >= ?)",
                        calendar.getID(), updatedAt)
                .order("START_DATE")
                .limit(1000)
        ));
    }

    @Override
    public List<Event> findLastUpdatedRecurringEvents(Calendar calendar, Long updatedAt) {
        // Same test as findLastUpdatedEvents, but only for rows with REC_TYPE set.
        return Arrays.asList(activeObjects.find(Event.class, Query.select()
                .where(
                        "CALENDAR_ID = ? AND REC_TYPE IS NOT NULL AND (UPDATED_AT IS NULL OR UPDATED_AT >= ?)",
                        calendar.getID(), updatedAt)
                .order("START_DATE")
                .limit(1000)
        ));
    }


    @Override
    public List<Event> findRecurringEvents(Calendar calendar, Instant sinceInstant, Instant untilInstant) {
        long since = sinceInstant.toEpochMilli();
        long until = untilInstant.toEpochMilli();
        // For series, REC_CALC_END_DATE stands in for END_DATE. A series matches if it starts
        // inside the window or its calculated end falls inside it. It also matches if it starts at
        // or before since and its calculated end is at or after until, or is null.
        return Arrays.asList(activeObjects.find(Event.class, Query.select()
                .where(
                        "CALENDAR_ID = ? AND REC_TYPE IS NOT NULL AND (" +
                                "START_DATE >= ? AND START_DATE <= ? OR " +
                                "REC_CALC_END_DATE >= ? AND REC_CALC_END_DATE <= ? OR " +
                                "START_DATE <= ? AND (REC_CALC_END_DATE >= ? OR REC_CALC_END_DATE IS NULL)" +
                                ")", calendar.getID(), since, until, since, until, since, until)
                .order("START_DATE")
                .limit(1000)
        ));
    }

    @Override
    public List<Event> findRecurringEventsByIssue(Instant sinceInstant, long issueId) {
        long since = sinceInstant.toEpochMilli();
        // Joins the event-issue links on event id to find recurring events tied to the issue. A
        // series matches if it starts at or after since, or its calculated end is at or after
        // since. It also matches if it started before since and has no calculated end.
        return Arrays.asList(activeObjects.find(Event.class, Query.select()
                .alias(Event.class, "EVENT")
                .alias(EventIssue.class, "EISSUE")
                .join(EventIssue.class, "EISSUE" + ".EVENT_ID = EVENT.ID")
                .where(
                        "EISSUE.ISSUE_ID = ? AND REC_TYPE IS NOT NULL AND (" +
                                "START_DATE >= ? OR " +
                                "REC_CALC_END_DATE >= ? OR " +
                                "START_DATE < ? AND REC_CALC_END_DATE IS NULL" +
                                ")", issueId, since, since, since)
                .order("START_DATE")
                .limit(1000)
        ));
    }

    @Override
    public List<Event> findPastRecurringEventsByIssue(Instant untilInstant, long issueId) {
        long until = untilInstant.toEpochMilli();
        // Recurring events tied to the issue that started before until and have a calculated end.
        return Arrays.asList(activeObjects.find(Event.class, Query.select()
                .alias(Event.class, "EVENT")
                .alias(EventIssue.class, "EISSUE")
                .join(EventIssue.class, "EISSUE" + ".EVENT_ID = EVENT.ID")
                .where(
                        "EISSUE.ISSUE_ID = ? AND REC_TYPE IS NOT NULL AND " +
                                "START_DATE < ? AND REC_CALC_END_DATE IS NOT NULL",
                        issueId, until)
                .order("START_DATE")
                .limit(1000)
        ));
    }

    @Override
    public List<Event> findEventsByIssue(Instant sinceInstant, long issueId) {
        long since = sinceInstant.toEpochMilli();
        // Non-recurring events tied to the issue that start at or after since.
        // findPastEventsByIssue covers those starting before its bound.
        return Arrays.asList(activeObjects.find(Event.class, Query.select()
                .alias(Event.class, "EVENT")
                .alias(EventIssue.class, "EISSUE")
                .join(EventIssue.class, "EISSUE" + ".EVENT_ID = EVENT.ID")
                .where(
                        "EISSUE.ISSUE_ID = ? AND REC_TYPE IS NULL AND START_DATE >= ?",
                        issueId, since)
                .order("START_DATE")
                .limit(1000)
        ));
    }

    @Override
    public List<Event> findPastEventsByIssue(Instant untilInstant, long issueId) {
        long until = untilInstant.toEpochMilli();
        return Arrays.asList(activeObjects.find(Event.class, Query.select()
                .alias(Event.class, "EVENT")
                .alias(EventIssue.class, "EISSUE")
                .join(EventIssue.class, "EISSUE" + ".EVENT_ID = EVENT.ID")
                .where(
                        "EISSUE.ISSUE_ID = ? AND REC_TYPE IS NULL AND START_DATE < ?",
                        issueId, until)
                .order("START_DATE")
                .limit(1000)
        ));
    }

    @Override
    public long countEvents(Calendar calendar, Instant sinceInstant, Instant untilInstant) {
        long since = sinceInstant.toEpochMilli();
        long until = untilInstant.toEpochMilli();
        // Uses the same overlap test as findEvents, but with no REC_TYPE filter and no row cap.
        // Recurring rows are therefore counted too, by their START_DATE and END_DATE.
        return activeObjects.count(Event.class, Query.select()
                .where(
                        "CALENDAR_ID = ? AND (" +
                                "START_DATE >= ? AND START_DATE <= ? OR " +
                                "END_DATE >= ? AND END_DATE <= ? OR " +
                                "START_DATE <= ? AND END_DATE >= ?" +
                        ")",
                        calendar.getID(), since, until, since, until, since, until
                )
        );
    }

    @Override
    public int countByCalendar(Calendar calendar) {
        // Counts every event row of the calendar, recurring or not.
        return activeObjects.count(Event.class, Query.select()
                .where("CALENDAR_ID = ?", calendar.getID())
        );
    }

    @Override
    public void deleteByCalendar(Calendar calendar) {
        // Deletes all of the calendar's event rows in one statement. OnRollback.NOOP registers no
        // action to run on rollback.
        databaseAccessor.run(connection -> connection.delete(EVENT)
                .where(EVENT.CALENDAR_ID.eq(calendar.getID())).execute()
        , OnRollback.NOOP);
    }

    @Override
    public void migrateLaterOccurrences(Event event, Event newParent, long occurrence) {
        // Moves the occurrences numbered occurrence and later from event to newParent and
        // renumbers them from 1: each number n becomes n - (occurrence - 1). With occurrence = 5,
        // rows 5 and 7 become 1 and 3, and rows below 5 stay with event.
        databaseAccessor.run(
                connection -> connection.update(EVENT)
                        .set(EVENT.PARENT_ID, newParent.getID())
                        .set(EVENT.PARENT_OCCURRENCE, EVENT.PARENT_OCCURRENCE.subtract(occurrence - 1))
                        .where(
                                EVENT.PARENT_ID.eq(event.getID()),
                                EVENT.PARENT_OCCURRENCE.goe(occurrence)
                        ).execute()
        , OnRollback.NOOP);
    }

    @Override
    public void deleteLaterOccurrences(Event event, long occurrence) {
        // Deletes the child rows of event whose occurrence number is at or after occurrence,
        // keeping the earlier ones.
        databaseAccessor.run(
                connection -> connection.delete(EVENT)
                        .where(
                                EVENT.PARENT_ID.eq(event.getID()),
                                EVENT.PARENT_OCCURRENCE.goe(occurrence)
                        ).execute()
        , OnRollback.NOOP);
    }

    @Override
    public void deleteByParentAndOccurrence(Event event, long occurrence) {
        // Deletes the child rows for exactly one occurrence number of the event.
        databaseAccessor.run(
                connection -> connection.delete(EVENT)
                        .where(
                                EVENT.PARENT_ID.eq(event.getID()),
                                EVENT.PARENT_OCCURRENCE.eq(occurrence)
                        ).execute()
        , OnRollback.NOOP);
    }

    @Override
    public void deleteByParent(Event parent) {
        // Deletes every row whose PARENT_ID is the given event's id.
        databaseAccessor.run(
                connection -> connection.delete(EVENT)
                        .where(EVENT.PARENT_ID.eq(parent.getID()))
                        .execute()
        , OnRollback.NOOP);
    }
}
