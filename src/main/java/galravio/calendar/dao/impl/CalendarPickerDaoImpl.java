/*
 * Builds one QueryDSL query for a paged calendar picker and runs it twice: once as a distinct-id
 * count for the total, and once for a page of at most 50 rows. Admins start from every calendar;
 * other users start from calendars joined to permission rows that match their user key or one of
 * their group names. Optional filters then narrow by event support, a case-insensitive name
 * fragment, and whether the user has already added the calendar. Rows are sorted by name, or by
 * how many users added each calendar when popularity is requested.
 */
package galravio.calendar.dao.impl;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import galravio.calendar.dao.CalendarPickerDao;
import galravio.calendar.dto.Page;
import galravio.calendar.model.PermissionType;
import galravio.calendar.model.querydsl.QCalendar;
import galravio.calendar.model.querydsl.QCalendarPermission;
import galravio.calendar.model.querydsl.QUserCalendar;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.CalendarType;
import galravio.calendar.rest.v2.CalendarUsageDto;
import galravio.calendar.service.PermissionService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CalendarPickerDaoImpl implements CalendarPickerDao {
    private static final QCalendar CALENDAR = new QCalendar();
    private static final QUserCalendar USER_CALENDAR = new QUserCalendar();
    private static final QCalendarPermission CALENDAR_PERMISSION = new QCalendarPermission();
    /**
     * Pages are zero-based, so page 2 gives offset 100 and returns rows 101 to 150.
     */
    private static final int PAGE_SIZE = 50;

    private final GroupManager groupManager;
    private final DatabaseAccessor databaseAccessor;
    private final PermissionService permissionService;

    @Autowired
    public CalendarPickerDaoImpl(@ComponentImport GroupManager groupManager, DatabaseAccessor databaseAccessor, PermissionService permissionService) {
        this.groupManager = groupManager;
        this.databaseAccessor = databaseAccessor;
        this.permissionService = permissionService;
    }

    @Override
    public Page<CalendarUsageDto> findForPicker(ApplicationUser user, String searchTerm, int page, boolean hideAdded, boolean onlyAdded, boolean withEventsEnabled, boolean withPopularity) {
        // The work only reads, so OnRollback.NOOP registers nothing to undo.
        return databaseAccessor.run(connection -> {
            // Aliased columns let each Tuple be read back through the same expressions when the
            // DTOs are built.
            NumberExpression<Integer> idCol = CALENDAR.ID.as("id");
            StringExpression nameCol = CALENDAR.NAME.as("name");
            StringExpression colorCol = CALENDAR.COLOR.as("color");
            // Number of users who added the calendar, computed only when sorting by popularity
            SimpleExpression<Long> countCol = withPopularity ?
                SQLExpressions.select(SQLExpressions.count())
                    .from(USER_CALENDAR)
                    .where(USER_CALENDAR.CALENDAR_ID.eq(CALENDAR.ID))
                    .as("users") :
                Expressions.constantAs(null, Expressions.path(Long.class, "users"));

            // In the non-popularity case the null constant keeps four columns and a users alias in
            // the select list, so q.get(countCol) simply yields null.
            Expression[] columns = new Expression[]{
                    idCol,
                    nameCol,
                    colorCol,
                    countCol
            };

            SQLQuery<Tuple> query;
            // For admins, withEventsEnabled keeps calendars whose events are enabled or whose type
            // is BASIC.
            if (permissionService.hasPermission(user, GlobalPermissionKey.ADMINISTER)) {
                query = connection
                        .select(columns)
                        .from(CALENDAR);

                if (withEventsEnabled) {
                    query = query.where(
                        Expressions.anyOf(
                            CALENDAR.EVENTS_ENABLED.isTrue(),
                            CALENDAR.TYPE.eq(CalendarType.BASIC.name())
                        )
                    );
                }
            } else {
                // Non-admins only see calendars shared with them directly or through one of their groups
                query = connection
                        .select(columns)
                        .from(CALENDAR)
                        .join(CALENDAR_PERMISSION).on(CALENDAR.ID.eq(CALENDAR_PERMISSION.CALENDAR_ID))
                        .where(Expressions.anyOf(
                                Expressions.allOf(
                                        CALENDAR_PERMISSION.PERMISSION_TYPE.eq(PermissionType.USER.name()),
                                        CALENDAR_PERMISSION.ENTITY_KEY.eq(user.getKey())
                                ),
                                Expressions.allOf(
                                        CALENDAR_PERMISSION.PERMISSION_TYPE.eq(PermissionType.GROUP.name()),
                                        CALENDAR_PERMISSION.ENTITY_KEY.in(groupManager.getGroupNamesForUser(user))
                                )
                        ));
                // Besides the event filter, non-admins need a role that may manage events: no
                // event manager role set, the USER role, or exactly the role on the matching
                // permission row.
                if (withEventsEnabled) {
                    query = query.where(
                        Expressions.anyOf(
                            CALENDAR.EVENTS_ENABLED.isTrue(),
                            CALENDAR.TYPE.eq(CalendarType.BASIC.name())
                        ),
                        Expressions.anyOf(
                            CALENDAR.EVENT_MANAGER_ROLE.isNull(),
                            CALENDAR.EVENT_MANAGER_ROLE.eq(CalendarRole.USER.name()),
                            CALENDAR.EVENT_MANAGER_ROLE.eq(CALENDAR_PERMISSION.ROLE)
                        )
                    );
                }
            }

            // trimToNull turns null or blank input into no filter; otherwise, for example, "  Team
            // " becomes the pattern %team% and is matched against the lower-cased name.
            String term = StringUtils.trimToNull(searchTerm);
            if (term != null) {
                query = query.where(CALENDAR.NAME.lower().like("%" + StringUtils.lowerCase(term) + "%"));
            }

            // hideAdded takes precedence over onlyAdded: with both true, only the not-in filter is
            // applied.
            if (hideAdded) {
                query = query.where(CALENDAR.ID.notIn(
                        SQLExpressions.select(USER_CALENDAR.CALENDAR_ID)
                                .from(USER_CALENDAR)
                                .where(USER_CALENDAR.USER_KEY.eq(user.getKey()))
                ));
            } else if (onlyAdded) {
                query = query.where(CALENDAR.ID.in(
                        SQLExpressions.select(USER_CALENDAR.CALENDAR_ID)
                                .from(USER_CALENDAR)
                                .where(USER_CALENDAR.USER_KEY.eq(user.getKey()))
                ));
            }

            // The count runs on a clone taken before distinct, ordering and paging are added.
            // Counting distinct ids matters because the permission join can return one calendar
            // several times, for instance once for a user grant and once for a group grant.
            long count = query
                    .clone(connection.getJdbcConnection())
                    .select(CALENDAR.ID.countDistinct())
                    .fetchOne();

            // distinct removes those join duplicates from the page itself, and the users alias is
            // only sorted on when it holds the real subquery.
            List<CalendarUsageDto> result = query
                    .distinct()
                    .orderBy(
                            withPopularity ?
                                    Expressions.numberPath(Long.class, "users").desc() :
                                    CALENDAR.NAME.asc()
                    )
                    .limit(PAGE_SIZE)
                    .offset(page * PAGE_SIZE)
                    .fetch()
                    .stream()
                    .map(q -> {
                        CalendarUsageDto item = new CalendarUsageDto();
                        item.setId(q.get(idCol));
                        item.setName(q.get(nameCol));
                        item.setColor(q.get(colorCol));
                        item.setUsers(q.get(countCol));
                        return item;
                    })
                    .collect(Collectors.toList());
            // The total comes from the separate count query, so it can exceed the number of rows
            // in this page.
            return new Page<>(result, count, page, PAGE_SIZE);

        }, OnRollback.NOOP);
    }
}
