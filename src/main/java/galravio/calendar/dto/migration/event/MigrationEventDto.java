/*
 * Flattens an Event into a serialisable snapshot for migration. The snapshot holds the IDs of the
 * event's parent, calendar and type, its text fields, participant account IDs, linked issue IDs, a
 * recurrence description and UTC start and end times. create reads the Event once and fills each
 * field through the setters. buildRecurrenceForm supplies the recurrence part only when the event
 * has a recurrence type. The two date-time fields go through custom Jackson serializer and
 * deserializer classes, and the no-arg constructor with setters lets Jackson rebuild an instance.
 */
package galravio.calendar.dto.migration.event;

import com.google.api.client.util.Strings;

import galravio.calendar.dto.event.RecurrenceEndType;
import galravio.calendar.dto.event.RecurrenceType;
import galravio.calendar.model.Event;
import galravio.calendar.model.EventIssue;
import galravio.calendar.util.Dates;
import galravio.calendar.util.LocalDateTimeDeserializer;
import galravio.calendar.util.LocalDateTimeSerializer;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class MigrationEventDto {

    /**
     * create always sets this from the event ID.
     */
    private Long serverId;
    /**
     * Boxed so it can stay null for an event without a parent.
     */
    private Long parentServerId;
    private Long parentOccurrence;
    private String name;
    private String location;
    private String description;
    private long calendarId;
    private long typeId;
    /**
     * Starts empty rather than null, so an event with no users still yields an empty list; create
     * replaces it only when the users string has content.
     */
    private List<String> accountIds = new ArrayList<>();
    /**
     * Null for an event with no recurrence type.
     */
    private MigrationRecurrenceForm recurrence;
    /**
     * Starts empty so create can append to it through the getter without a null check.
     */
    private List<MigrationEventJiraIssueItemForm> eventIssues = new ArrayList<>();
    private Boolean allDay;
    /**
     * create stores this value as read at UTC offset.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime startDateTime;
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime endDateTime;

    public static MigrationEventDto create(Event event) {
        MigrationEventDto dto = new MigrationEventDto();
        dto.setServerId((long) event.getID());
        // Long.valueOf runs only on the non-null branch; the ternary yields null for an event
        // without a parent.
        dto.setParentServerId(event.getParent() == null ? null : Long.valueOf(event.getParent().getID()));
        dto.setParentOccurrence(event.getParentOccurrence());
        dto.setName(event.getName());
        dto.setLocation(event.getLocation());
        dto.setDescription(event.getDescription());
        dto.setCalendarId(event.getCalendar().getID());
        dto.setTypeId(event.getType().getID());

        // Users are kept as one comma-separated string, so "a,b" gives ["a", "b"] and spaces stay
        // part of each ID. Arrays.asList returns a fixed-size list, so adding to the result
        // throws.
        if (!Strings.isNullOrEmpty(event.getUsers())) {
            dto.setAccountIds(Arrays.asList(event.getUsers().split(",")));
        }

        dto.setRecurrence(buildRecurrenceForm(event));

        // Each issue becomes an item holding its issue ID as text, appended to the default list
        // created at field initialisation.
        for (EventIssue issue : event.getIssues()) {
            dto.getEventIssues().add(new MigrationEventJiraIssueItemForm(issue.getIssueId().toString()));
        }

        dto.setAllDay(event.isAllDay());
        // Each date is converted only when present, through Dates.getInstant and then read at UTC
        // offset, so the wall-clock value does not depend on the server's time zone; a missing
        // date leaves the field null.
        if (event.getStartDate() != null) {
            dto.setStartDateTime(LocalDateTime.ofInstant(Dates.getInstant(event.getStartDate()), ZoneOffset.UTC));
        }
        if (event.getEndDate() != null) {
            dto.setEndDateTime(LocalDateTime.ofInstant(Dates.getInstant(event.getEndDate()), ZoneOffset.UTC));
        }
        return dto;
    }

    /**
     * Returns null for a non-recurring event. Otherwise it copies type and interval, adds weekdays
     * only for weekly recurrences, and picks exactly one end type, checking the end date before
     * the end occurrence count.
     */
    private static MigrationRecurrenceForm buildRecurrenceForm(Event event) {
        if (event.getRecurrenceType() == null) {
            return null;
        }

        MigrationRecurrenceForm recurrence = new MigrationRecurrenceForm();
        recurrence.setType(event.getRecurrenceType());
        recurrence.setInterval(event.getRecurrenceInterval());

        if (event.getRecurrenceType() == RecurrenceType.WEEKLY) {
            // Each comma-separated part must be an exact DayOfWeek constant name, so
            // "MONDAY,FRIDAY" gives {MONDAY, FRIDAY}. Text such as " FRIDAY" with a space makes
            // valueOf throw IllegalArgumentException, and duplicates collapse in the set.
            recurrence.setWeekDays(Arrays.stream(event.getRecurrenceWeekDaysString().split(","))
                    .map(DayOfWeek::valueOf)
                    .collect(Collectors.toSet())
            );
        }

        // An end date wins when both an end date and an end count are set; with neither, the end
        // type is NEVER.
        if (event.getRecurrenceEndDate() != null) {
            recurrence.setEndType(RecurrenceEndType.DATE);
            // LocalDate.ofEpochDay reads the stored number as days counted from the Unix epoch, so
            // adding 1 to it moves the end date one day later.
            recurrence.setEndDate(LocalDate.ofEpochDay(event.getRecurrenceEndDate()));
        } else if (event.getRecurrenceEndOccurrence() != null) {
            recurrence.setEndType(RecurrenceEndType.OCCURRENCE);
            recurrence.setEndAfter(event.getRecurrenceEndOccurrence());
        } else {
            recurrence.setEndType(RecurrenceEndType.NEVER);
        }

        return recurrence;
    }

    public Long getServerId() {
        return serverId;
    }

    public Long getParentServerId() {
        return parentServerId;
    }

    public Long getParentOccurrence() {
        return parentOccurrence;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public long getCalendarId() {
        return calendarId;
    }

    public long getTypeId() {
        return typeId;
    }

    public List<String> getAccountIds() {
        return accountIds;
    }

    public MigrationRecurrenceForm getRecurrence() {
        return recurrence;
    }

    public List<MigrationEventJiraIssueItemForm> getEventIssues() {
        return eventIssues;
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public LocalDateTime getStartDateTime() {
        return startDateTime;
    }

    public LocalDateTime getEndDateTime() {
        return endDateTime;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public void setParentServerId(Long parentServerId) {
        this.parentServerId = parentServerId;
    }

    public void setParentOccurrence(Long parentOccurrence) {
        this.parentOccurrence = parentOccurrence;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public void setAccountIds(List<String> accountIds) {
        this.accountIds = accountIds;
    }

    public void setRecurrence(MigrationRecurrenceForm recurrence) {
        this.recurrence = recurrence;
    }

    public void setEventIssues(List<MigrationEventJiraIssueItemForm> eventIssues) {
        this.eventIssues = eventIssues;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public void setStartDateTime(LocalDateTime startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setEndDateTime(LocalDateTime endDateTime) {
        this.endDateTime = endDateTime;
    }

    /**
     * Jackson needs this to create an instance before calling the setters.
     */
    public MigrationEventDto() {
    }

    /**
     * Assigns the lists exactly as given, so passing null leaves accountIds or eventIssues null
     * instead of the empty defaults.
     */
    public MigrationEventDto(Long serverId, Long parentServerId, Long parentOccurrence, String name, String location, String description, long calendarId, long typeId, List<String> accountIds, MigrationRecurrenceForm recurrence, List<MigrationEventJiraIssueItemForm> eventIssues, Boolean allDay, LocalDateTime startDateTime, LocalDateTime endDateTime) {
        this.serverId = serverId;
        this.parentServerId = parentServerId;
        this.parentOccurrence = parentOccurrence;
        this.name = name;
        this.location = location;
        this.description = description;
        this.calendarId = calendarId;
        this.typeId = typeId;
        this.accountIds = accountIds;
        this.recurrence = recurrence;
        this.eventIssues = eventIssues;
        this.allDay = allDay;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
    }
}
