/*
 * Expands a recurring event into dated occurrences, each paired with its 1-based occurrence
 * number, by stepping forward from the event start with nextDate according to the recurrence type
 * and interval. getOccurrences collects the occurrences overlapping a time window.
 * getClosestOccurrence returns the first overlapping occurrence that is not overridden, and
 * getLastOccurrence walks to the series end, keeping the last non-overridden one. validate checks
 * a recurrence form, clears the end fields its end type does not use and fills in the calculated
 * end instant through calculateEndDate. Limits that are hit are reported through the warning
 * service.
 */
package galravio.calendar.service.impl;

import com.atlassian.jira.util.I18nHelper;

import galravio.calendar.dto.event.EventForm;
import galravio.calendar.dto.event.RecurrenceEndType;
import galravio.calendar.dto.event.RecurrenceForm;
import galravio.calendar.dto.event.RecurrenceShape;
import galravio.calendar.dto.event.RecurrenceShapeEventWrapper;
import galravio.calendar.dto.event.RecurrenceType;
import galravio.calendar.model.Event;
import galravio.calendar.service.RecurrenceService;
import galravio.calendar.service.WarningService;
import galravio.calendar.util.Dates;
import galravio.calendar.util.ValidationException;

import io.atlassian.fugue.Pair;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecurrenceServiceImpl implements RecurrenceService {
  /**
   * Upper bound on occurrence numbers walked in one pass; getOccurrences warns when it reaches it,
   * while the other two walks just stop.
   */
  private static final long MAX_OCCURRENCES = 1000000;
  /**
   * Caps the list from getOccurrences; the size check runs after each add, so up to 101 entries
   * come back along with a warning.
   */
  private static final long MAX_OCCURRENCES_PER_REQUEST = 100;

  private final I18nHelper i18nHelper;
  private final WarningService warningService;

  @Autowired
  public RecurrenceServiceImpl(I18nHelper i18nHelper, WarningService warningService) {
    this.i18nHelper = i18nHelper;
    this.warningService = warningService;
  }

  @Override
  public List<Pair<ZonedDateTime, Long>> getOccurrences(Event event, Instant sinceInstant, Instant untilInstant, ZoneId userZoneId) {
    RecurrenceShapeEventWrapper wrapper = new RecurrenceShapeEventWrapper(event);
    boolean allDay = event.isAllDay();

    // All-day events are stepped in UTC so their calendar days do not shift with the user's zone;
    // timed events follow the user's zone, including its offset changes.
    ZoneId tz = allDay ? Dates.UTC_TZ : userZoneId;
    ZonedDateTime since = sinceInstant.atZone(tz);
    ZonedDateTime until = untilInstant.atZone(tz);
    ZonedDateTime date = Instant.ofEpochMilli(event.getStartDate()).atZone(tz);
    Duration duration = null;
    Instant endInstant = event.getEndDate() != null ? Instant.ofEpochMilli(event.getEndDate()) : null;
    if (endInstant != null) {
      // Computed once and added to each occurrence start to test overlap; null marks an event
      // without an end, which is then tested by its start alone.
      duration = Duration.between(date, endInstant.atZone(tz));
    }
    LocalDate recurrenceEndDate = Dates.getLocalDate(event.getRecurrenceEndDate());
    List<Pair<ZonedDateTime, Long>> result = new ArrayList<>();

    long occurrence = 1;
    // The walk stops once an occurrence starts after until, or once its local date passes the
    // recurrence end date; an occurrence on the end date itself is still included.
    while (!date.isAfter(until) && (recurrenceEndDate == null || !date.toLocalDate().isAfter(recurrenceEndDate))) {
      boolean inRange;
      if (duration != null) {
        ZonedDateTime endDate = date.plus(duration);
        // An occurrence counts if it starts at or after since or is still running then; for
        // example, with since at 10:00, one starting at 09:00 and lasting 2h ends at 11:00 and is
        // included.
        inRange = date.isAfter(since) || date.isEqual(since) || endDate.isAfter(since) || endDate.isEqual(since);
      } else {
        inRange = date.isAfter(since) || date.isEqual(since);
      }

      if (inRange) {
        result.add(new Pair(date, occurrence));
        if (result.size() > MAX_OCCURRENCES_PER_REQUEST) {
          warningService.setWarning("Too many occurrences found for event \"" + event.getName() + "\"");
          return result;
        }
      }

      // The count is checked after the current occurrence is recorded, so an end count of N yields
      // occurrences 1 through N.
      if (event.getRecurrenceEndOccurrence() != null && occurrence == event.getRecurrenceEndOccurrence()) break;
      if (occurrence == MAX_OCCURRENCES) {
        warningService.setWarning("Occurrences beyond threshold found for event \"" + event.getName() + "\"");
        break;
      }
      occurrence++;

      date = nextDate(date, wrapper);
    }
    return result;
  }

  @Override
  public Pair<ZonedDateTime, Long> getClosestOccurrence(Event event, Instant sinceInstant, ZoneId zoneId, Set<Long> overriddenOccurrences) {
    RecurrenceShapeEventWrapper wrapper = new RecurrenceShapeEventWrapper(event);
    boolean allDay = event.isAllDay();

    ZoneId tz = allDay ? Dates.UTC_TZ : zoneId;
    ZonedDateTime since = sinceInstant.atZone(tz);
    ZonedDateTime date = Dates.getInstant(event.getStartDate()).atZone(tz);
    Duration duration = null;
    if (event.getEndDate() != null) {
      duration = Duration.between(date, Dates.getInstant(event.getEndDate()).atZone(tz));
    }

    long occurrence = 1;
    LocalDate recurrenceEndDate = Dates.getLocalDate(event.getRecurrenceEndDate());
    // No upper time bound here: the walk ends at the first qualifying occurrence, at the series
    // end, or at MAX_OCCURRENCES, and then returns null without a warning.
    while (event.getRecurrenceEndDate() == null || !date.toLocalDate().isAfter(recurrenceEndDate)) {
      boolean inRange;
      if (duration != null) {
        ZonedDateTime endDate = date.plus(duration);
        inRange = date.isAfter(since) || date.isEqual(since) || endDate.isAfter(since) || endDate.isEqual(since);
      } else {
        inRange = date.isAfter(since) || date.isEqual(since);
      }
      // Overridden occurrence numbers are skipped but still counted, so the returned number stays
      // aligned with the series.
      if (inRange && !overriddenOccurrences.contains(occurrence)) {
        return new Pair(date, occurrence);
      }
      // && binds tighter than ||, so this breaks either at the configured end count or at
      // MAX_OCCURRENCES.
      if (event.getRecurrenceEndOccurrence() != null && occurrence == event.getRecurrenceEndOccurrence() || occurrence == MAX_OCCURRENCES) break;
      occurrence++;

      date = nextDate(date, wrapper);
    }
    return null;
  }

  @Override
  public Pair<ZonedDateTime, Long> getLastOccurrence(Event event, ZoneId zoneId, Set<Long> overriddenOccurrences) {
    RecurrenceShapeEventWrapper wrapper = new RecurrenceShapeEventWrapper(event);

    // All-day events are stepped in UTC, as in getOccurrences.
    ZonedDateTime date = Dates.getInstant(event.getStartDate()).atZone(event.isAllDay() ? Dates.UTC_TZ : zoneId);
    ZonedDateTime prevNonOverriddenDate = null;
    Long prevNonOverriddenOcc = null;

    long occurrence = 1;
    LocalDate recurrenceEndDate = Dates.getLocalDate(event.getRecurrenceEndDate());
    // With neither an end date nor an end count, this visits occurrences 1 through MAX_OCCURRENCES
    // - 1.
    while ((event.getRecurrenceEndDate() == null || !date.toLocalDate().isAfter(recurrenceEndDate)) && occurrence != MAX_OCCURRENCES) {
      if (!overriddenOccurrences.contains(occurrence)) {
        prevNonOverriddenOcc = occurrence;
        prevNonOverriddenDate = date;
      }
      if (event.getRecurrenceEndOccurrence() != null && occurrence == event.getRecurrenceEndOccurrence()) break;
      occurrence++;

      date = nextDate(date, wrapper);
    }
    // Null when every visited occurrence is overridden.
    if (prevNonOverriddenOcc != null) {
      return new Pair(prevNonOverriddenDate, prevNonOverriddenOcc);
    }
    return null;
  }

  @Override
  public void validate(EventForm eventForm, ZoneId zoneId) {
    RecurrenceForm recurrence = eventForm.getRecurrence();

    if (recurrence.getType() == null) {
      throw new ValidationException("recurrence.type", i18nHelper.getText("common.required"));
    }

    if (recurrence.getInterval() == null) {
      throw new ValidationException("recurrence.interval", i18nHelper.getText("common.required"));
    }

    if (recurrence.getInterval() <= 0) {
      throw new ValidationException("recurrence.interval", i18nHelper.getText("common.incorrectValue"));
    }

    if (recurrence.getType() == RecurrenceType.WEEKLY) {
      Set<DayOfWeek> weekDays = recurrence.getWeekDays();
      if (weekDays == null || weekDays.isEmpty()) {
        throw new ValidationException("recurrence.weekDays", i18nHelper.getText("common.required"));
      }
    }

    if (recurrence.getEndType() == null) {
      throw new ValidationException("recurrence.endType", i18nHelper.getText("common.required"));
    }

    if (recurrence.getEndType() == RecurrenceEndType.DATE) {
      if (recurrence.getEndDate() == null) {
        throw new ValidationException("recurrence.endDate", i18nHelper.getText("common.required"));
      }
      // A start on the end date itself is accepted; only a later start is rejected.
      if (eventForm.getStartDate().isAfter(recurrence.getEndDate())) {
        throw new ValidationException("recurrence.endDate", i18nHelper.getText("event.error.startBeforeEnd"));
      }
      // Only the end date is kept for a date-ended series.
      recurrence.setEndAfter(null);
      // An event without an end time contributes no length.
      Duration duration = Duration.ZERO;
      if (eventForm.getEndDateTime() != null) {
        duration = Duration.between(eventForm.getStartDateTime(), eventForm.getEndDateTime());
      }

      // The calculated end is the end of the end date in the user's zone plus the event's length,
      // so the last occurrence still ends within it.
      recurrence.setCalculatedEndDate(recurrence.getEndDate().plusDays(1).atStartOfDay(zoneId).toInstant().plus(duration));
    } else if (recurrence.getEndType() == RecurrenceEndType.OCCURRENCE) {
      if (recurrence.getEndAfter() == null) {
        throw new ValidationException("recurrence.endAfter", i18nHelper.getText("common.required"));
      }
      if (recurrence.getEndAfter() <= 0) {
        throw new ValidationException("recurrence.endAfter", i18nHelper.getText("common.incorrectValue"));
      }
      // Keeps the requested count well under MAX_OCCURRENCES.
      if (recurrence.getEndAfter() > 100_000) {
        throw new ValidationException("recurrence.endAfter", i18nHelper.getText("common.incorrectValue"));
      }


      recurrence.setEndDate(null);
      recurrence.setCalculatedEndDate(calculateEndDate(eventForm, recurrence.getEndAfter()));
    } else {
      // A series with neither end kind keeps no end fields, and no calculated end is set here.
      recurrence.setEndDate(null);
      recurrence.setEndAfter(null);
    }
  }

  @Override
  public Instant calculateEndDate(RecurrenceShape event, long occurrences, Instant start, Instant end) {
    ZonedDateTime date = start.atZone(Dates.UTC_TZ);

    for (long i = 0; i < occurrences; i++) {
      date = nextDate(date, event);
    }
    if (end != null) {
      date = date.plus(Duration.between(start, end));
    }
    return date.plusMonths(1).toInstant();
  }

  @Override
  public Instant calculateEndDate(EventForm event, long occurrences) {
    return calculateEndDate(event.getRecurrence(), occurrences, event.getStartDateTime(), event.getEndDateTime());
  }

  /**
   * Daily, monthly and yearly steps add the interval in those units; plusMonths clamps to the
   * month's last day, so Jan 31 steps to Feb 28 or 29 and later steps continue from that day.
   */
  private ZonedDateTime nextDate(ZonedDateTime startDate, RecurrenceShape event) {
    switch (event.getRecurrenceType()) {
      case DAILY:
        return startDate.plusDays(event.getRecurrenceInterval());
      case WEEKLY:
        Set<DayOfWeek> weekDays = event.getRecurrenceWeekDays();
        ZonedDateTime tempDate = startDate;
        // Scans day by day to the next listed weekday and needs at least one listed day, which
        // validate enforces for weekly forms; for example, with interval 2 and {MON, WED},
        // starting on a Wednesday it passes Thursday to Sunday, reaches Monday and returns the
        // Monday one week later.
        while (true) {
          tempDate = tempDate.plusDays(1);

          // entering a new week (Monday) skips the weeks left out by the interval
          if (weekDays.contains(tempDate.getDayOfWeek())) {
            if (DayOfWeek.MONDAY.equals(tempDate.getDayOfWeek())) {
              return tempDate.plusWeeks(event.getRecurrenceInterval() - 1);
            } else {
              return tempDate;
            }
          } else if (DayOfWeek.MONDAY.equals(tempDate.getDayOfWeek())) {
            // An unlisted Monday still starts a new week, so the skipped weeks are jumped and the
            // scan continues inside the next active week.
            tempDate = tempDate.plusWeeks(event.getRecurrenceInterval() - 1);
          }
        }
      case MONTHLY:
        return startDate.plusMonths(event.getRecurrenceInterval());
      case YEARLY:
        return startDate.plusYears(event.getRecurrenceInterval());
      default:
        return startDate;
    }
  }
}
