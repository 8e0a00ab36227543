/*
 * Stores export secrets. Each row holds a secret string in UUID, a calendar id, a user key, a
 * last-used time in milliseconds and an event-field list. Lookups by secret or by calendar and
 * user return the first matching row or null. findAll filters by whichever of calendar and user is
 * given and pages by 100, and the deletes run as QueryDSL statements through the DatabaseAccessor.
 */
package galravio.calendar.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;

import galravio.calendar.dao.ExportSecretDao;
import galravio.calendar.dto.Page;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.ExportSecret;
import galravio.calendar.model.querydsl.QExportSecret;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportSecretDaoImpl implements ExportSecretDao {

    private static final QExportSecret EXPORT_SECRET = new QExportSecret();

    private static final int PAGE_SIZE = 100;

    private final Logger logger = LoggerFactory.getLogger(ExportSecretDaoImpl.class);

    private final ActiveObjects activeObjects;
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public ExportSecretDaoImpl(
            @ComponentImport ActiveObjects activeObjects,
            DatabaseAccessor databaseAccessor
    ) {
        this.activeObjects = activeObjects;
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    public ExportSecret findOne(String secret) {
        // Returns the first row with this secret, or null if none matches.
        final ExportSecret[] resultSet = activeObjects.find(ExportSecret.class, Query.select().where("UUID = ?", secret));
        if (resultSet.length > 0) {
            return resultSet[0];
        } else {
            return null;
        }
    }

    @Override
    public ExportSecret findByCalendarAndUserKey(Calendar calendar, String userKey) {
        final ExportSecret[] resultSet = activeObjects.find(
                ExportSecret.class,
                Query.select().where("CALENDAR_ID = ? AND USER_KEY = ?", calendar.getID(), userKey)
        );
        if (resultSet.length > 0) {
            // create never checks for an existing row, so one calendar and user can end up with
            // several secrets. This logs a warning and returns the first.
            if (resultSet.length > 1) {
                logger.warn("Found more than one secret for user {} and calendar {}", userKey, calendar.getID());
            }
            return resultSet[0];
        } else {
            return null;
        }
    }

    @Override
    public Page<ExportSecret> findAll(int page, Integer calendarId, String userKey) {
        // The two lists grow in step, so each placeholder lines up with its argument. calendarId 3
        // with no user key gives "CALENDAR_ID = ?" with [3]. Both filters give "CALENDAR_ID = ?
        // AND USER_KEY = ?" with [3, key].
        final List<String> fragments = new ArrayList<>();
        final List<Object> arguments = new ArrayList<>();
        if (calendarId != null) {
            fragments.add("CALENDAR_ID = ?");
            arguments.add(calendarId);
        }
        if (userKey != null) {
            fragments.add("USER_KEY = ?");
            arguments.add(userKey);
        }
        final Query query;
        // With no filters, the query selects every secret.
        if (fragments.size() > 0) {
            query = Query.select().where(String.join(" AND ", fragments), arguments.toArray());
        } else {
            query = Query.select();
        }
        // The count runs before offset and limit are set on the same Query object, so it gives the
        // total number of matches rather than the size of one page.
        final int count = activeObjects.count(ExportSecret.class, query);
        // Pages start at zero: page 1 skips 100 rows and reads up to 100.
        return new Page<>(Arrays.asList(activeObjects.find(ExportSecret.class,
                query
                        .offset(page * PAGE_SIZE)
                        .limit(PAGE_SIZE)
        )), count, page, PAGE_SIZE);
    }

    @Override
    public ExportSecret create(Calendar calendar, String secret, String userKey, String fields) {
        // The last-used time starts as the creation time, in epoch milliseconds.
        return activeObjects.create(ExportSecret.class,
                new DBParam("UUID", secret),
                new DBParam("CALENDAR_ID", calendar.getID()),
                new DBParam("USER_KEY", userKey),
                new DBParam("LAST_USED_DATE", System.currentTimeMillis()),
                new DBParam("EVENT_FIELDS", fields)
        );
    }

    @Override
    public void delete(ExportSecret secret) {
        activeObjects.delete(secret);
    }

    @Override
    public void deleteByCalendar(Calendar calendar) {
        databaseAccessor.run((connection) -> {
            // Removes every user's secrets for this calendar.
            return connection.delete(EXPORT_SECRET)
                    .where(EXPORT_SECRET.CALENDAR_ID.eq(calendar.getID()))
                    .execute();
        }, OnRollback.NOOP);
    }

    @Override
    public void deleteByCalendarAndUserKey(Calendar calendar, String userKey) {
        databaseAccessor.run((connection) -> {
            // Both conditions must hold, so secrets of other users or other calendars stay.
            return connection.delete(EXPORT_SECRET)
                    .where(
                            EXPORT_SECRET.CALENDAR_ID.eq(calendar.getID()),
                            EXPORT_SECRET.USER_KEY.eq(userKey)
                    )
                    .execute();
        }, OnRollback.NOOP);
    }

}
