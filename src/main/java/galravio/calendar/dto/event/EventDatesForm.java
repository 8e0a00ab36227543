/*
 * Holds an event's dates in two forms at once: raw strings bound from the request and typed
 * java.time values derived from them. parseDates turns each non-null string into its typed field
 * and formatDates turns each non-null typed value back into its string, so a caller parses after
 * binding and before reading the typed getters, and formats before sending the object out. Date,
 * time and instant pairs sit side by side; nothing here decides which of them applies.
 */
package galravio.calendar.dto.event;

import galravio.calendar.util.ValidationException;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventDatesForm {
    /**
     * Nullable, so absent means null rather than false; parsing and formatting ignore it and
     * handle every pair either way.
     */
    @XmlElement
    private Boolean allDay;

    @XmlElement(name = "startDate")
    private String startDateVal;
    @JsonIgnore
    private LocalDate startDate;

    @XmlElement(name = "startTime")
    private String startTimeVal;
    @JsonIgnore
    private LocalTime startTime;

    @XmlElement(name = "endDate")
    private String endDateVal;
    @JsonIgnore
    private LocalDate endDate;

    @XmlElement(name = "endTime")
    private String endTimeVal;
    @JsonIgnore
    private LocalTime endTime;

    @XmlElement(name = "startDateTime")
    private String startDateTimeVal;
    @JsonIgnore
    private Instant startDateTime;

    @XmlElement(name = "endDateTime")
    private String endDateTimeVal;
    @JsonIgnore
    private Instant endDateTime;

    /**
     * No access modifier, unlike the other fields, so code in this package, such as EventForm, can
     * read it directly as well as through the getter.
     */
    @XmlElement
    EditMode editMode;

    @XmlElement
    Long editOccurrence;

    /**
     * Parses the six strings in a fixed order and stops at the first bad one by throwing
     * ValidationException with that field's JSON name and the parser's message; fields parsed
     * before the failure keep their new values and later ones are untouched. A null string is
     * skipped and leaves its typed field as it was rather than clearing it. Calling it again
     * re-parses every non-null string.
     */
    public void parseDates() {
        if (startDateVal != null) {
            try {
                // ISO_LOCAL_DATE wants a four-digit year, then two-digit month and day joined by
                // hyphens, and resolves strictly, so an impossible day raises DateTimeException.
                startDate = LocalDate.parse(startDateVal, DateTimeFormatter.ISO_LOCAL_DATE);
            } catch (DateTimeException e) {
                throw new ValidationException("startDate", e.getMessage());
            }
        }
        if (startTimeVal != null) {
            try {
                // ISO_LOCAL_TIME accepts hours and minutes with optional seconds and fraction, so
                // 09:30 and 09:30:15.5 both parse, while an hour of 24 is rejected.
                startTime = LocalTime.parse(startTimeVal, DateTimeFormatter.ISO_LOCAL_TIME);
            } catch (DateTimeException e) {
                throw new ValidationException("startTime", e.getMessage());
            }
        }
        if (endDateVal != null) {
            try {
                endDate = LocalDate.parse(endDateVal, DateTimeFormatter.ISO_LOCAL_DATE);
            } catch (DateTimeException e) {
                throw new ValidationException("endDate", e.getMessage());
            }
        }
        if (endTimeVal != null) {
            try {
                endTime = LocalTime.parse(endTimeVal, DateTimeFormatter.ISO_LOCAL_TIME);
            } catch (DateTimeException e) {
                throw new ValidationException("endTime", e.getMessage());
            }
        }
        if (startDateTimeVal != null) {
            try {
                // Instant.parse reads an ISO-8601 instant such as one ending in Z and yields a
                // point in time with no zone attached.
                startDateTime = Instant.parse(startDateTimeVal);
            } catch (DateTimeException e) {
                throw new ValidationException("startDateTime", e.getMessage());
            }
        }
        if (endDateTimeVal != null) {
            try {
                endDateTime = Instant.parse(endDateTimeVal);
            } catch (DateTimeException e) {
                throw new ValidationException("endDateTime", e.getMessage());
            }
        }
    }

    /**
     * The reverse of parseDates: each non-null typed value overwrites its string, while a null
     * typed value leaves the string as it was. A round trip normalises text, so a startTime sent
     * as 09:30 comes back as 09:30:00.
     */
    public void formatDates() {
        if (startDate != null) {
            startDateVal = startDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
        }
        if (startTime != null) {
            startTimeVal = startTime.format(DateTimeFormatter.ISO_LOCAL_TIME);
        }
        if (endDate != null) {
            endDateVal = endDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
        }
        if (endTime != null) {
            endTimeVal = endTime.format(DateTimeFormatter.ISO_LOCAL_TIME);
        }
        if (startDateTime != null) {
            // ISO_INSTANT always writes UTC with a trailing Z and prints fraction digits only when
            // the value has them.
            startDateTimeVal = DateTimeFormatter.ISO_INSTANT.format(startDateTime);
        }
        if (endDateTime != null) {
            endDateTimeVal = DateTimeFormatter.ISO_INSTANT.format(endDateTime);
        }
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public String getStartDateVal() {
        return startDateVal;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public String getStartTimeVal() {
        return startTimeVal;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public String getEndDateVal() {
        return endDateVal;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public String getEndTimeVal() {
        return endTimeVal;
    }

    public LocalTime getEndTime() {
        return endTime;
    }

    public String getStartDateTimeVal() {
        return startDateTimeVal;
    }

    public Instant getStartDateTime() {
        return startDateTime;
    }

    public String getEndDateTimeVal() {
        return endDateTimeVal;
    }

    public Instant getEndDateTime() {
        return endDateTime;
    }

    public EditMode getEditMode() {
        return editMode;
    }

    public Long getEditOccurrence() {
        return editOccurrence;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public void setStartDateVal(String startDateVal) {
        this.startDateVal = startDateVal;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public void setStartTimeVal(String startTimeVal) {
        this.startTimeVal = startTimeVal;
    }

    public void setStartTime(LocalTime startTime) {
        this.startTime = startTime;
    }

    public void setEndDateVal(String endDateVal) {
        this.endDateVal = endDateVal;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    public void setEndTimeVal(String endTimeVal) {
        this.endTimeVal = endTimeVal;
    }

    public void setEndTime(LocalTime endTime) {
        this.endTime = endTime;
    }

    public void setStartDateTimeVal(String startDateTimeVal) {
        this.startDateTimeVal = startDateTimeVal;
    }

    public void setStartDateTime(Instant startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setEndDateTimeVal(String endDateTimeVal) {
        this.endDateTimeVal = endDateTimeVal;
    }

    public void setEndDateTime(Instant endDateTime) {
        this.endDateTime = endDateTime;
    }

    public void setEditMode(EditMode editMode) {
        this.editMode = editMode;
    }

    public void setEditOccurrence(Long editOccurrence) {
        this.editOccurrence = editOccurrence;
    }
}
