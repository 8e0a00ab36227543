// Part of the stand-in host: Jira's DateTimeFormatter. Without forUser it formats for the signed-in
// user; the zone is the user's, Jira's default (withDefaultZone) or the JVM's (withSystemZone).
// Styles use Jira's default patterns: the date picker "d/MMM/yy", the date-time picker
// "d/MMM/yy h:mm a", ISO 8601 "yyyy-MM-dd", and without a style the complete "dd/MMM/yy h:mm a".
// parse(...) reads the picker texts back, as the issue edit does.
package host;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

public final class HostDateTimeFormatter implements DateTimeFormatter {
    private enum Zone { USER, DEFAULT, SYSTEM }

    private final HostUsers users;
    private final ApplicationUser user;
    private final boolean forUser;
    private final Zone zone;
    private final DateTimeStyle style;

    HostDateTimeFormatter(HostUsers users) {
        this(users, null, false, Zone.USER, null);
    }

    private HostDateTimeFormatter(HostUsers users, ApplicationUser user, boolean forUser, Zone zone, DateTimeStyle style) {
        this.users = users;
        this.user = user;
        this.forUser = forUser;
        this.zone = zone;
        this.style = style;
    }

    @Override
    public DateTimeFormatter forUser(ApplicationUser user) {
        return new HostDateTimeFormatter(users, user, true, zone, style);
    }

    @Override
    public DateTimeFormatter withDefaultZone() {
        return new HostDateTimeFormatter(users, user, forUser, Zone.DEFAULT, style);
    }

    @Override
    public DateTimeFormatter withSystemZone() {
        return new HostDateTimeFormatter(users, user, forUser, Zone.SYSTEM, style);
    }

    @Override
    public DateTimeFormatter withStyle(DateTimeStyle style) {
        return new HostDateTimeFormatter(users, user, forUser, zone, style);
    }

    @Override
    public String format(Date date) {
        if (date == null) {
            return null;
        }
        ApplicationUser who = forUser ? user : users.getLoggedInUser();
        ZoneId zoneId = zone == Zone.SYSTEM ? ZoneId.systemDefault()
                : zone == Zone.DEFAULT ? users.getDefaultTimezone().toZoneId()
                : users.getTimeZoneforUser(who).toZoneId();
        return pattern(style, users.getLocaleFor(who)).format(date.toInstant().atZone(zoneId));
    }

    static java.time.format.DateTimeFormatter pattern(DateTimeStyle style, Locale locale) {
        String pattern = style == null ? "dd/MMM/yy h:mm a"
                : style == DateTimeStyle.DATE_PICKER ? "d/MMM/yy"
                : style == DateTimeStyle.DATE_TIME_PICKER ? "d/MMM/yy h:mm a"
                : "yyyy-MM-dd";
        return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern).toFormatter(locale);
    }

    /** Date-picker text ("d/MMM/yy") or an ISO date, or null when it is neither. */
    static LocalDate parseDate(String text, Locale locale) {
        try {
            return LocalDate.parse(text.trim(), pattern(DateTimeStyle.DATE_PICKER, locale));
        } catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(text.trim());
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    /** Date-time-picker text ("d/MMM/yy h:mm a") or an ISO local date-time, or null. */
    static LocalDateTime parseDateTime(String text, Locale locale) {
        try {
            return LocalDateTime.parse(text.trim(), pattern(DateTimeStyle.DATE_TIME_PICKER, locale));
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(text.trim());
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }
}
