/*
 * Describes how an event repeats: the recurrence type and interval, the weekdays for weekly
 * repeats, and how the series ends. MigrationEventDto.buildRecurrenceForm fills it through the
 * setters. The empty constructor and setters also let a mapper build it from data.
 */
package galravio.calendar.dto.migration.event;

import galravio.calendar.dto.event.RecurrenceEndType;
import galravio.calendar.dto.event.RecurrenceType;
import galravio.calendar.util.LocalDateSerializer;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Set;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class MigrationRecurrenceForm {

    private RecurrenceType type;
    private Long interval;
    /**
     * The event DTO sets this only for weekly recurrences, so it is null for other types.
     */
    private Set<DayOfWeek> weekDays;
    /**
     * Selects which end field applies: DATE uses endDate, OCCURRENCE uses endAfter and NEVER uses
     * neither.
     */
    private RecurrenceEndType endType;
    /**
     * Written through the project's LocalDate serializer class.
     */
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate endDate;
    /**
     * The event DTO's create never sets this, so it stays null in those snapshots.
     */
    private Instant calculatedEndDate;
    private Long endAfter;

    public RecurrenceType getType() {
        return type;
    }

    public Long getInterval() {
        return interval;
    }

    public Set<DayOfWeek> getWeekDays() {
        return weekDays;
    }

    public RecurrenceEndType getEndType() {
        return endType;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public Instant getCalculatedEndDate() {
        return calculatedEndDate;
    }

    public Long getEndAfter() {
        return endAfter;
    }

    public void setType(RecurrenceType type) {
        this.type = type;
    }

    public void setInterval(Long interval) {
        this.interval = interval;
    }

    public void setWeekDays(Set<DayOfWeek> weekDays) {
        this.weekDays = weekDays;
    }

    public void setEndType(RecurrenceEndType endType) {
        this.endType = endType;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    public void setCalculatedEndDate(Instant calculatedEndDate) {
        this.calculatedEndDate = calculatedEndDate;
    }

    public void setEndAfter(Long endAfter) {
        this.endAfter = endAfter;
    }

    /**
     * Assigns all seven fields as given, in declaration order.
     */
    public MigrationRecurrenceForm(RecurrenceType type, Long interval, Set<DayOfWeek> weekDays, RecurrenceEndType endType, LocalDate endDate, Instant calculatedEndDate, Long endAfter) {
        this.type = type;
        this.interval = interval;
        this.weekDays = weekDays;
        this.endType = endType;
        this.endDate = endDate;
        this.calculatedEndDate = calculatedEndDate;
        this.endAfter = endAfter;
    }

    public MigrationRecurrenceForm() {
    }
}
