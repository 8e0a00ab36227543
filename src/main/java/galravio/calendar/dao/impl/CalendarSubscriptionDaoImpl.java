/*
 * Stores and queries per-user reminder subscriptions to calendars. Inserts and deletes go through
 * ActiveObjects with raw column names (USER_KEY, CALENDAR_ID). The lookup instead builds a
 * QueryDSL query on a connection from the DatabaseAccessor, so both paths must agree on the same
 * table and column names.
 */
package galravio.calendar.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dao.CalendarSubscriptionDao;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.CalendarReminderSubscription;
import galravio.calendar.model.querydsl.QCalendar;
import galravio.calendar.model.querydsl.QReminderSubscription;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CalendarSubscriptionDaoImpl implements CalendarSubscriptionDao {
    /**
     * Static QueryDSL table paths used to build the subscription-to-calendar join in
     * findSubscriptions.
     */
    private static final QReminderSubscription CALENDAR_REMINDER_SUBSCRIPTION = new QReminderSubscription();
    private static final QCalendar CALENDAR = new QCalendar();

    private final ActiveObjects ao;
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public CalendarSubscriptionDaoImpl(@ComponentImport ActiveObjects ao, DatabaseAccessor databaseAccessor) {
        this.ao = ao;
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    public void deleteByCalendar(Calendar calendar) {
        // Removes every subscription that points at the calendar, whatever the user. The id is
        // bound as a parameter rather than concatenated into the SQL.
        ao.deleteWithSQL(
                CalendarReminderSubscription.class,
                "CALENDAR_ID = ?",
                calendar.getID()
        );
    }

    @Override
    public void delete(String userKey, Integer calendarId) {
        // Deletes one user's subscription to one calendar. Arguments are bound in placeholder
        // order: calendar id first, then user key.
        ao.deleteWithSQL(CalendarReminderSubscription.class,
                "CALENDAR_ID = ? AND USER_KEY = ?",
                calendarId,
                userKey
        );
    }

    @Override
    public void create(String userKey, Calendar calendar) {
        // No existence check is made here before inserting the row.
        ao.create(CalendarReminderSubscription.class,
                new DBParam("USER_KEY", userKey),
                new DBParam("CALENDAR_ID", calendar.getID())
        );
    }

    @Override
    public Set<Integer> findSubscriptions(ApplicationUser user, Set<Integer> calendarIds) {
        // A null user has no key to match, so an empty immutable set is returned without touching
        // the database.
        if (user == null) {
            return ImmutableSet.of();
        }

        // Selects the calendar ids of the user's subscriptions. The inner join on the calendar
        // table drops any subscription that has no matching calendar row.
        List<Integer> result = databaseAccessor.run(connection -> connection
                .select(CALENDAR_REMINDER_SUBSCRIPTION.CALENDAR_ID)
                .from(CALENDAR_REMINDER_SUBSCRIPTION)
                .join(CALENDAR).on(CALENDAR.ID.eq(CALENDAR_REMINDER_SUBSCRIPTION.CALENDAR_ID))
                .where(CALENDAR_REMINDER_SUBSCRIPTION.USER_KEY.eq(user.getKey()))
                .fetch()
                , OnRollback.NOOP);

        // Copying into a HashSet removes duplicate ids and yields a mutable set, unlike the
        // immutable set returned for a null user.
        return new HashSet<>(result);
    }
}
