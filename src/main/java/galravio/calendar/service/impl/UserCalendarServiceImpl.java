/*
 * Keeps each user's list of added calendars as UserCalendar rows keyed by user key and calendar
 * id, through Active Objects. get is the shared lookup. Visibility and sync changes load a row
 * through it, set a field and save. addCalendarToUser uses its GetException to decide when to
 * create a row. addDefaultCalendars counts rows before adding, and the delete methods remove rows
 * by SQL without loading them.
 */
package galravio.calendar.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import galravio.calendar.model.Calendar;
import galravio.calendar.model.UserCalendar;
import galravio.calendar.service.UserCalendarService;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * One USER_CALENDAR row per user and calendar the user has added.
 */
@Component
public class UserCalendarServiceImpl implements UserCalendarService {
    private final ActiveObjects ao;

    @Autowired
    public UserCalendarServiceImpl(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public UserCalendar[] find(String userKey) {
        // Ordered by ID, so a user's calendars come back in ascending row id.
        return ao.find(UserCalendar.class, Query.select().where("USER_KEY = ?", userKey).order("ID"));
    }

    /**
     * A missing row is a GetException, never null.
     */
    @Override
    public UserCalendar get(int calendarId, String userKey) throws GetException {
        // If several rows match the pair, the first one in the returned array is used.
        UserCalendar[] rows = ao.find(UserCalendar.class, Query.select().where("CALENDAR_ID = ? AND USER_KEY = ?", calendarId, userKey));
        if (rows.length == 0) {
            throw new GetException("No UserCalendar for calendar=" + calendarId + " and user=" + userKey);
        }
        return rows[0];
    }

    /**
     * A calendar the user already has keeps its row.
     */
    @Override
    public UserCalendar addCalendarToUser(String userKey, Calendar calendar, boolean enabled) {
        try {
            // An existing row is returned as it is, so enabled only takes effect when a new row is
            // created.
            return get(calendar.getID(), userKey);
        } catch (GetException e) {
            // New rows start with Google sync off.
            return ao.create(UserCalendar.class,
                    new DBParam("USER_KEY", userKey),
                    new DBParam("CALENDAR_ID", calendar.getID()),
                    new DBParam("ENABLED", enabled),
                    new DBParam("GOOGLE_SYNC_ENABLED", false));
        }
    }

    /**
     * Returns only the rows added now, enabled.
     */
    @Override
    public List<UserCalendar> addDefaultCalendars(String userKey, List<Calendar> calendars) {
        List<UserCalendar> added = new ArrayList<>();
        for (Calendar calendar : calendars) {
            // The count keeps calendars the user already has out of the returned list. A calendar
            // listed twice is added once, because the second pass finds the row just created.
            if (ao.count(UserCalendar.class, "CALENDAR_ID = ? AND USER_KEY = ?", calendar.getID(), userKey) == 0) {
                added.add(addCalendarToUser(userKey, calendar, true));
            }
        }
        return added;
    }

    @Override
    public int getUsersCount(int calendarId) {
        return ao.count(UserCalendar.class, "CALENDAR_ID = ?", calendarId);
    }

    @Override
    public void updateCalendarVisibility(int calendarId, String userKey, boolean visible) throws GetException {
        UserCalendar userCalendar = get(calendarId, userKey);
        // The visible flag is stored in the same ENABLED column that addCalendarToUser fills.
        userCalendar.setEnabled(visible);
        userCalendar.save();
    }

    @Override
    public void removeCalendar(ApplicationUser user, Integer calendarId) {
        // A missing row simply deletes nothing, unlike updateCalendarVisibility, which throws
        // GetException.
        ao.deleteWithSQL(UserCalendar.class, "CALENDAR_ID = ? AND USER_KEY = ?", calendarId, user.getKey());
    }

    @Override
    public void deleteByCalendar(Calendar calendar) {
        // Removes every user's row for the calendar in one statement.
        ao.deleteWithSQL(UserCalendar.class, "CALENDAR_ID = ?", calendar.getID());
    }

    @Override
    public UserCalendar[] findGoogleSyncEnabled() {
        return ao.find(UserCalendar.class, Query.select().where("GOOGLE_SYNC_ENABLED = ?", true));
    }

    @Override
    public void enableGoogleCalendarSync(UserCalendar userCalendar, String googleCalendarId) {
        userCalendar.setGoogleCalendarId(googleCalendarId);
        userCalendar.setGoogleSyncEnabled(true);
        userCalendar.save();
    }

    @Override
    public void disableGoogleSync(int calendarId, String userKey) throws GetException {
        UserCalendar userCalendar = get(calendarId, userKey);
        // Only the flag is cleared; the Google calendar id stored by enableGoogleCalendarSync
        // stays on the row.
        userCalendar.setGoogleSyncEnabled(false);
        userCalendar.save();
    }
}
