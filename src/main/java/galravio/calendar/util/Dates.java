/*
 * Converts date and date-time strings between the styles named by DateFormat, and converts between
 * nullable epoch values and java.time types. Each get...Formatter method maps a DateFormat to a
 * formatter. The reformat methods parse with the source style, fall back between date-only and
 * date-time parsing when the first attempt throws DateTimeParseException, and then print in the
 * target style for the given zone. LOCALIZED formatters take the locale bound to the current
 * thread through Spring's LocaleContextHolder, so their output depends on the calling request.
 */
package galravio.calendar.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;

import org.springframework.context.i18n.LocaleContextHolder;

public class Dates {
    public static final ZoneId UTC_TZ = ZoneId.of("UTC");
    /**
     * Two-digit 24-hour hour and minute, e.g. 09:05.
     */
    public static final DateTimeFormatter ISO_LOCAL_HH_MM = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.HOUR_OF_DAY, 2)
            .appendLiteral(':')
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .toFormatter();
    /**
     * ISO date, a literal T, HH:mm:ss.SSS and an offset without a colon such as +0200; a zero
     * offset prints as +00:00 instead of +0000.
     */
    public static final DateTimeFormatter JIRA_ZONED_DATE_TIME = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .appendLiteral('T')
            .appendValue(ChronoField.HOUR_OF_DAY, 2)
            .appendLiteral(':')
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .appendLiteral(':')
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
            .appendLiteral('.')
            .appendValue(ChronoField.MILLI_OF_SECOND, 3)
            .appendOffset("+HHMM", "+00:00")
            .toFormatter();
    /**
     * ISO date, a space and HH:mm with no offset or zone; a zoned value printed with it loses its
     * zone.
     */
    private static final DateTimeFormatter JQL_DATE_TIME = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .appendLiteral(' ')
            .appendValue(ChronoField.HOUR_OF_DAY, 2)
            .appendLiteral(':')
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .toFormatter();

    /**
     * ISO, JIRA and JIRA_JQL all share the plain ISO local date formatter; a null format throws
     * NullPointerException from the switch.
     */
    public static DateTimeFormatter getDateFormatter(DateFormat format) {
        switch (format) {
            case ISO:
            case JIRA:
            case JIRA_JQL:
                return DateTimeFormatter.ISO_LOCAL_DATE;
            case LOCALIZED:
                return DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(LocaleContextHolder.getLocale());
            default:
                throw new IllegalArgumentException("unsupported format");
        }
    }

    /**
     * LOCALIZED pairs a long date with a short time in the current thread's locale.
     */
    public static DateTimeFormatter getZonedDateTimeFormatter(DateFormat format) {
        switch (format) {
            case ISO:
                return DateTimeFormatter.ISO_ZONED_DATE_TIME;
            case JIRA:
                return JIRA_ZONED_DATE_TIME;
            case JIRA_JQL:
                return JQL_DATE_TIME;
            case LOCALIZED:
                return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.SHORT).withLocale(LocaleContextHolder.getLocale());
            default:
                throw new IllegalArgumentException("unsupported format");
        }
    }

    /**
     * Only ISO has a date-time formatter; every other style throws IllegalArgumentException.
     */
    public static DateTimeFormatter getDateTimeFormatter(DateFormat format) {
        switch (format) {
            case ISO:
                return DateTimeFormatter.ISO_LOCAL_DATE_TIME;
            default:
                throw new IllegalArgumentException("unsupported format");
        }
    }

    /**
     * Short localized time in the current thread's locale, with no zone override attached.
     */
    public static DateTimeFormatter getZonedTimeFormatter() {
        return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(LocaleContextHolder.getLocale());
    }

    public static String reformatDate(String value, DateFormat from, DateFormat to, ZoneId zoneId) {
        return reformatDate(value, from, to, zoneId, false);
    }

    /**
     * Tries a plain date first; if that throws, the value is read as a date-time and only its date
     * is kept. With subtractDayIfStartOfDay, exactly 00:00 moves back one day, so day 10 at 00:00
     * gives day 9, while day 10 at 00:01 stays day 10.
     */
    public static String reformatDate(String value, DateFormat from, DateFormat to, ZoneId zoneId, boolean subtractDayIfStartOfDay) {
        LocalDate parsed;
        try {
            parsed = LocalDate.parse(value, getDateFormatter(from));
        } catch (DateTimeParseException ignore) {
            // Because only ISO has a date-time formatter, any other source style that fails
            // plain-date parsing ends in IllegalArgumentException here rather than in a parse
            // error.
            LocalDateTime dateTime = LocalDateTime.parse(value, getDateTimeFormatter(from));
            if (subtractDayIfStartOfDay && dateTime.toLocalTime().equals(LocalTime.MIN)) {
                dateTime = dateTime.minusDays(1);
            }
            parsed = dateTime.toLocalDate();
        }
        // A LocalDate carries no instant, so the zone cannot shift the printed day.
        return getDateFormatter(to).withZone(zoneId).format(parsed);
    }

    public static String reformatDateTime(String value, DateFormat from, DateFormat to, ZoneId zoneId) {
        return reformatDateTime(value, from, to, true, zoneId);
    }

    /**
     * With withZone the value must carry its own offset or zone; without it, an ISO local
     * date-time is parsed and placed in zoneId. If either parse throws DateTimeParseException, the
     * value is read as a plain date at midnight in zoneId.
     */
    public static String reformatDateTime(String value, DateFormat from, DateFormat to, boolean withZone, ZoneId zoneId) {
        ZonedDateTime parsed;
        try {
            if (withZone) {
                parsed = ZonedDateTime.parse(value, getZonedDateTimeFormatter(from));
            } else {
                parsed = LocalDateTime.parse(value, getDateTimeFormatter(from)).atZone(zoneId);
            }
        } catch (DateTimeParseException ignore) {
            parsed = LocalDate.parse(value, getDateFormatter(from)).atTime(LocalTime.MIN).atZone(zoneId);
        }
        // The zone override converts the parsed instant before printing, so a value at 10:00+02:00
        // printed for UTC shows 08:00.
        return getZonedDateTimeFormatter(to).withZone(zoneId).format(parsed);
    }

    /**
     * Null in gives null out; otherwise the standard epoch-millisecond or epoch-day conversion
     * applies, as in the three methods below.
     */
    public static Instant getInstant(Long millis) {
        if (millis == null) {
            return null;
        }
        return Instant.ofEpochMilli(millis);
    }
    public static Long getMillis(Instant instant) {
        if (instant == null) {
            return null;
        }
        return instant.toEpochMilli();
    }
    public static Long getEpochDay(LocalDate date) {
        if (date == null) {
            return null;
        }
        return date.toEpochDay();
    }
    public static LocalDate getLocalDate(Long epochDay) {
        if (epochDay == null) {
            return null;
        }
        return LocalDate.ofEpochDay(epochDay);
    }
}
