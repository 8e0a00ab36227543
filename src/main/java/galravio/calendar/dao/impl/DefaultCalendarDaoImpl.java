/*
 * Links a calendar id to a group name with an always-add flag. The paged listing joins each link
 * to its calendar so callers can order by columns of either table. Two group queries run as
 * transactional QueryDSL selects. They return the calendar ids linked to any of the given groups,
 * minus those the user already has in USER_CALENDAR under their user key. The always-add variant
 * keeps only flagged links, so its result is a subset of the other's.
 */
package galravio.calendar.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.querydsl.sql.SQLExpressions;

import galravio.calendar.dao.DefaultCalendarDao;
import galravio.calendar.dto.Page;
import galravio.calendar.dto.defcal.DefaultCalendarForm;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.DefaultCalendar;
import galravio.calendar.model.querydsl.QDefaultCalendar;
import galravio.calendar.model.querydsl.QUserCalendar;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultCalendarDaoImpl implements DefaultCalendarDao {

    private static final QDefaultCalendar DEFAULT_CALENDAR = new QDefaultCalendar();
    private static final QUserCalendar USER_CALENDAR = new QUserCalendar();

    /**
     * Pages are numbered from zero: page 0 reads rows 1 to 50, and page 2 skips 100 rows and reads
     * rows 101 to 150.
     */
    private static final int PAGE_SIZE = 50;

    private final ActiveObjects activeObjects;
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public DefaultCalendarDaoImpl(
            @ComponentImport ActiveObjects activeObjects,
            DatabaseAccessor databaseAccessor
    ) {
        this.activeObjects = activeObjects;
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    public DefaultCalendar create(DefaultCalendarForm form) {
        return activeObjects.create(DefaultCalendar.class,
                new DBParam("CALENDAR_ID", form.getCalendarId()),
                new DBParam("GROUP_NAME", form.getGroupName()),
                new DBParam("ALWAYS_ADD", form.getAlwaysAdd())
        );
    }

    @Override
    public DefaultCalendar findOne(int id) {
        return activeObjects.get(DefaultCalendar.class, id);
    }

    @Override
    public Page<DefaultCalendar> findAll(int page, String orderField, String order) {
        // The aliases DEFCAL and CAL let orderField name a column of either joined table.
        // orderField and order are pasted into the ORDER BY text as given. The total passed to
        // Page counts all default-calendar rows, which matches this unfiltered listing.
        return new Page<>(
                Arrays.asList(activeObjects.find(
                        DefaultCalendar.class,
                        Query.select()
                                .alias(DefaultCalendar.class, "DEFCAL")
                                .alias(Calendar.class, "CAL")
                                .join(Calendar.class, "DEFCAL.CALENDAR_ID = CAL.ID")
                                .order(orderField + " " + order)
                                .limit(PAGE_SIZE)
                                .offset(PAGE_SIZE * page)
                )),
                activeObjects.count(DefaultCalendar.class),
                page,
                PAGE_SIZE
        );
    }

    @Override
    public int countByCalendar(Calendar calendar) {
        // Counts how many group links point at this calendar, so zero means no group has it as a
        // default.
        return activeObjects.count(DefaultCalendar.class, Query.select().where("CALENDAR_ID = ?", calendar.getID()));
    }

    @Override
    public void delete(DefaultCalendar defaultCalendar) {
        activeObjects.delete(defaultCalendar);
    }

    @Override
    public DefaultCalendar findByCalendarIdAndGroupName(int calendarId, String groupName) {
        // Calendar and group together select at most the rows of one pairing.
        final DefaultCalendar[] objects = activeObjects.find(
                DefaultCalendar.class,
                Query.select().where("CALENDAR_ID = ? AND GROUP_NAME = ?", calendarId, groupName)
        );
        // If several rows share the pair, the first one returned is used. If there is none, the
        // caller gets null.
        if (objects.length > 0) {
            return objects[0];
        } else {
            return null;
        }
    }

    @Override
    public List<Integer> findDefaultForGroups(final ApplicationUser user, final Set<String> groups) {
        // The NOT IN subquery drops calendars the user already holds. No DISTINCT is applied, so a
        // calendar linked to two of the groups comes back twice: with groups {a, b} both linked to
        // calendar 7 and the user holding nothing, the result is [7, 7].
        return databaseAccessor.runInTransaction((c) -> {
            return c.select(DEFAULT_CALENDAR.CALENDAR_ID)
                    .from(DEFAULT_CALENDAR)
                    .where(DEFAULT_CALENDAR.GROUP_NAME.in(groups))
                    .where(DEFAULT_CALENDAR.CALENDAR_ID.notIn(
                            SQLExpressions
                                    .select(USER_CALENDAR.CALENDAR_ID)
                                    .from(USER_CALENDAR)
                                    .where(USER_CALENDAR.USER_KEY.eq(user.getKey()))
                    ))
                    .fetch();
        }, OnRollback.NOOP);
    }

    @Override
    public List<Integer> findAlwaysAddForGroups(final ApplicationUser user, final Set<String> groups) {
        // Same filters as findDefaultForGroups plus ALWAYS_ADD true. An unflagged link never
        // appears here even when its calendar is missing from USER_CALENDAR.
        return databaseAccessor.runInTransaction((c) -> {
            return c.select(DEFAULT_CALENDAR.CALENDAR_ID)
                    .from(DEFAULT_CALENDAR)
                    .where(DEFAULT_CALENDAR.GROUP_NAME.in(groups))
                    .where(DEFAULT_CALENDAR.CALENDAR_ID.notIn(
                            SQLExpressions
                                    .select(USER_CALENDAR.CALENDAR_ID)
                                    .from(USER_CALENDAR)
                                    .where(USER_CALENDAR.USER_KEY.eq(user.getKey()))
                    ))
                    .where(DEFAULT_CALENDAR.ALWAYS_ADD.isTrue())
                    .fetch();
        }, OnRollback.NOOP);
    }

}
