/*
 * Persists a calendar event: its calendar, type, name, timing, location and description, plus
 * recurrence settings and a link to a parent event. The recurrence columns get short explicit
 * names through paired @Accessor and @Mutator annotations, and each pair must name the same column
 * for reads and writes to agree. Attached issues are not columns here but EventIssue rows that
 * point back to the event.
 */
package galravio.calendar.model;

import galravio.calendar.dto.event.RecurrenceType;

import lombok.NonNull;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;

public interface Event extends Entity {
    @NonNull
    Calendar getCalendar();

    void setCalendar(Calendar calendar);

    @NonNull
    String getName();

    void setName(String name);

    String getLocation();

    void setLocation(String location);

    /**
     * Unlimited length, so long text is not limited to the default string column size.
     */
    @StringLength(StringLength.UNLIMITED)
    String getDescription();

    void setDescription(String description);

    @NonNull
    EventType getType();

    void setType(EventType type);

    /**
     * Users are kept as one unlimited-length string rather than as a related table.
     */
    @StringLength(StringLength.UNLIMITED)
    String getUsers();

    void setUsers(String users);

    @NonNull
    Boolean isAllDay();

    void setAllDay(Boolean allDay);

    @NonNull
    Long getStartDate();

    void setStartDate(Long startDate);

    /**
     * Unlike the start date, the end date carries no null constraint.
     */
    Long getEndDate();

    void setEndDate(Long endDate);

    /**
     * Filled from the EventIssue rows whose event column refers to this event.
     */
    @OneToMany
    EventIssue[] getIssues();

    @Accessor("REC_TYPE")
    RecurrenceType getRecurrenceType();

    @Mutator("REC_TYPE")
    void setRecurrenceType(RecurrenceType recurrenceType);

    @Accessor("REC_INTERVAL")
    Long getRecurrenceInterval();

    @Mutator("REC_INTERVAL")
    void setRecurrenceInterval(Long recurrenceInterval);

    @Accessor("REC_WEEK_DAYS")
    String getRecurrenceWeekDaysString();

    @Mutator("REC_WEEK_DAYS")
    void setRecurrenceWeekDaysString(String daysString);

    @Accessor("REC_END_DATE")
    Long getRecurrenceEndDate();

    @Mutator("REC_END_DATE")
    void setRecurrenceEndDate(Long recurrenceEndDate);

    /**
     * Kept in its own column next to REC_END_DATE, so a calculated end can be stored alongside the
     * chosen one.
     */
    @Accessor("REC_CALC_END_DATE")
    Long getRecurrenceCalculatedEndDate();

    @Mutator("REC_CALC_END_DATE")
    void setRecurrenceCalculatedEndDate(Long recurrenceCalculatedEndDate);

    @Accessor("REC_END_OCCUR")
    Long getRecurrenceEndOccurrence();

    @Mutator("REC_END_OCCUR")
    void setRecurrenceEndOccurrence(Long recurrenceEndOccurrence);

    /**
     * Together with PARENT_OCCURRENCE, this ties the event to one occurrence of another Event.
     */
    Event getParent();

    void setParent(Event parent);

    @Accessor("PARENT_OCCURRENCE")
    Long getParentOccurrence();

    @Mutator("PARENT_OCCURRENCE")
    void setParentOccurrence(Long occurrence);

    Long getUpdatedAt();

    void setUpdatedAt(Long updatedAt);
}
