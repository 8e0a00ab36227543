/*
 * Recurrence settings bound from JSON: a type, an interval, a set of weekdays, an end type and end
 * values. It exposes type, interval and weekdays a second time through RecurrenceShape, with those
 * getters kept out of JSON, so code written against recurrence shapes can take this form.
 * EventForm calls its parseDates and formatDates after its own.
 */
package galravio.calendar.dto.event;

import galravio.calendar.util.ValidationException;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;

@XmlRootElement
public class RecurrenceForm implements RecurrenceShape {
    @XmlElement
    private RecurrenceType type;

    @XmlElement
    private Long interval;

    @XmlElement
    private Set<DayOfWeek> weekDays;

    @XmlElement
    private RecurrenceEndType endType;

    /**
     * Same text-and-typed pair as in EventDatesForm: the JSON name endDate goes to the string, and
     * the LocalDate is set only by parseDates or setEndDate.
     */
    @XmlElement(name = "endDate")
    private String endDateVal;
    @JsonIgnore
    private LocalDate endDate;

    @JsonIgnore
    private Instant calculatedEndDate;

    @XmlElement
    private Long endAfter;

    @JsonIgnore
    @Override
    public RecurrenceType getRecurrenceType() {
        return type;
    }

    @JsonIgnore
    @Override
    public Long getRecurrenceInterval() {
        return interval;
    }

    @JsonIgnore
    @Override
    public Set<DayOfWeek> getRecurrenceWeekDays() {
        return weekDays;
    }

    /**
     * Only endDate is parsed; a bad value throws ValidationException naming endDate, the same
     * field name the event's own end date reports, so the message alone does not say which one
     * failed.
     */
    public void parseDates() {
        if (endDateVal != null) {
            try {
                endDate = LocalDate.parse(endDateVal, DateTimeFormatter.ISO_LOCAL_DATE);
            } catch (DateTimeException e) {
                throw new ValidationException("endDate", e.getMessage());
            }
        }
    }

    public void formatDates() {
        if (endDate != null) {
            endDateVal = endDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
        }
    }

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

    public String getEndDateVal() {
        return endDateVal;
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

    public void setEndDateVal(String endDateVal) {
        this.endDateVal = endDateVal;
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
}
