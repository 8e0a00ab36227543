/*
 * Stores and queries quick filters, their group shares and per-user favorites. Active Objects
 * handles single-row create, get, count and delete, and QueryDSL through the database accessor
 * runs the joined queries. The finder and counting methods share one visibility rule: a filter
 * matches if the user owns it or one of its share rows names one of the given groups. Joined
 * queries fetch IDs only, and those IDs are then loaded as entities with ao.get. Deleting a filter
 * removes its favorite and share rows before the filter row.
 */
package galravio.calendar.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.google.common.collect.ImmutableList;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.sql.SQLExpressions;

import galravio.calendar.dao.QuickFilterDao;
import galravio.calendar.dto.qf.QuickFilterForm;
import galravio.calendar.model.QuickFilter;
import galravio.calendar.model.QuickFilterFavorite;
import galravio.calendar.model.QuickFilterShare;
import galravio.calendar.model.querydsl.QQuickFilter;
import galravio.calendar.model.querydsl.QQuickFilterFavorite;
import galravio.calendar.model.querydsl.QQuickFilterShare;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QuickFilterDaoImpl implements QuickFilterDao {
    /**
     * QueryDSL path objects for the three tables, shared by every query in this class. They hold
     * no per-call state.
     */
    private static final QQuickFilter QUICK_FILTER = new QQuickFilter();
    private static final QQuickFilterFavorite QUICK_FILTER_FAVORITE = new QQuickFilterFavorite();
    private static final QQuickFilterShare QUICK_FILTER_SHARE = new QQuickFilterShare();

    private final ActiveObjects ao;
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public QuickFilterDaoImpl(@ComponentImport ActiveObjects ao,
                              DatabaseAccessor databaseAccessor){
        this.ao = ao;
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    public QuickFilter create(String userKey, QuickFilterForm quickFilterForm) {
        // New filters start inactive and owned by userKey. The generated ID of this row becomes
        // FILTER_ID on each share row below, so the filter must be created first.
        QuickFilter filter = ao.create(QuickFilter.class,
                new DBParam("ACTIVE", false),
                new DBParam("USER_KEY", userKey),
                new DBParam("NAME", quickFilterForm.getName()),
                new DBParam("QUERY", quickFilterForm.getQuery()));

        // A null group list means the filter is created with no shares.
        if(quickFilterForm.getSharedGroups() != null)
            for(String sharedGroup : quickFilterForm.getSharedGroups())
                ao.create(QuickFilterShare.class,
                        new DBParam("FILTER_ID", filter.getID()),
                        new DBParam("GROUP", sharedGroup));
        return filter;
    }

    @Override
    public void updateShares(Integer id, List<String> sharedGroups){
        // Replaces the whole share set by removing every existing share row for the filter first.
        // Passing null or an empty list therefore leaves the filter unshared.
        ao.deleteWithSQL(QuickFilterShare.class, "FILTER_ID = ?", id);

        if(sharedGroups == null)
            return;

        for(String sharedGroup : sharedGroups)
            ao.create(QuickFilterShare.class,
                    new DBParam("FILTER_ID", id),
                    new DBParam("GROUP", sharedGroup));
    }

    @Override
    public void delete(QuickFilter filter) {
        // Favorite and share rows refer to the filter by FILTER_ID, so they are deleted before the
        // filter itself.
        ao.deleteWithSQL(QuickFilterFavorite.class, "FILTER_ID = ?", filter.getID());
        ao.deleteWithSQL(QuickFilterShare.class, "FILTER_ID = ?", filter.getID());
        ao.delete(filter);
    }

    @Override
    public List<QuickFilter> findAvailable(String userKey, Collection<String> groups) {
        // The left join keeps filters that have no share rows, so owned but unshared filters still
        // match on USER_KEY. DISTINCT collapses the extra rows a filter gets from several matching
        // shares. Example: a filter owned by the user and shared with two of the user's groups
        // joins to two rows, but its ID is returned once.
        List<Integer> filterIds = databaseAccessor.run(connection -> connection.select(QUICK_FILTER.ID)
                .distinct()
                .from(QUICK_FILTER)
                .leftJoin(QUICK_FILTER_SHARE)
                    .on(QUICK_FILTER_SHARE.FILTER_ID.eq(QUICK_FILTER.ID))
                .where(Expressions.anyOf(QUICK_FILTER.USER_KEY.eq(userKey),
                        QUICK_FILTER_SHARE.GROUP.in(groups)))
                .fetch(), OnRollback.NOOP);
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove items.
        return Arrays.asList(ao.get(QuickFilter.class, filterIds.toArray(new Integer[filterIds.size()])));
    }

    /**
     * @param userKey Current user
     * @return filters among the given ids that the user owns or that are shared with one of the groups
     */
    @Override
    public List<QuickFilter> findApplicable(Set<Integer> ids, String userKey, Collection<String> groups) {
        // Returns early for an empty id set, so no query is built with an empty IN list.
        if(ids.size() ==  0)
            return ImmutableList.of();
        // Uses the same owner-or-shared rule as findAvailable. The second where argument is ANDed
        // in, which limits the result to IDs in ids.
        List<Integer> filterIds = databaseAccessor.run(connection -> connection.select(QUICK_FILTER.ID)
                .distinct()
                .from(QUICK_FILTER)
                .leftJoin(QUICK_FILTER_SHARE)
                    .on(QUICK_FILTER_SHARE.FILTER_ID.eq(QUICK_FILTER.ID))
                .where(Expressions.anyOf(QUICK_FILTER.USER_KEY.eq(userKey),
                        QUICK_FILTER_SHARE.GROUP.in(groups)),
                        QUICK_FILTER.ID.in(ids))
                .fetch(), OnRollback.NOOP);
        return Arrays.asList(ao.get(QuickFilter.class, filterIds.toArray(new Integer[filterIds.size()])));
    }

    @Override
    public long countFavorite(String userKey, Collection<String> groups) {
        // Counts this user's favorite rows on filters the user owns or that are shared with one of
        // the groups. DISTINCT counts a favorite once, however many share rows its filter has.
        return databaseAccessor.run(connection -> connection.select(SQLExpressions.countDistinct(QUICK_FILTER_FAVORITE.ID))
                .from(QUICK_FILTER_FAVORITE)
                .join(QUICK_FILTER).on(QUICK_FILTER_FAVORITE.FILTER_ID.eq(QUICK_FILTER.ID))
                .leftJoin(QUICK_FILTER_SHARE)
                    .on(QUICK_FILTER_SHARE.FILTER_ID.eq(QUICK_FILTER.ID))
                .where(QUICK_FILTER_FAVORITE.USER_KEY.eq(userKey),
                        Expressions.anyOf(QUICK_FILTER.USER_KEY.eq(userKey),
                        QUICK_FILTER_SHARE.GROUP.in(groups)))
                .fetchOne(), OnRollback.NOOP);
    }

    @Override
    public Map<Integer, Long> countAllByFilterBatch(List<Integer> filterIds)
    {
        // The count expression is kept in a variable so the same object is used in the select and
        // to read each tuple's value back.
        SimpleExpression<Long> countField = SQLExpressions.count(QUICK_FILTER_FAVORITE.FILTER_ID).as("cnt");
        // Grouping by FILTER_ID gives one row per filter that has at least one favorite. Filters
        // in filterIds with no favorites are absent from the map rather than mapped to zero.
        // Example: for ids [3, 5], where only 3 has two favorites, the result is {3=2}.
        return databaseAccessor.run(connection -> connection.select(QUICK_FILTER_FAVORITE.FILTER_ID, countField)
                .from(QUICK_FILTER_FAVORITE)
                .where(QUICK_FILTER_FAVORITE.FILTER_ID.in(filterIds))
                .groupBy(QUICK_FILTER_FAVORITE.FILTER_ID)
                .fetch()
                .stream()
                .collect(Collectors.toMap(t -> t.get(QUICK_FILTER_FAVORITE.FILTER_ID),
                        t -> t.get(countField))), OnRollback.NOOP);
    }

    @Override
    public long countFavorites(Integer id) {
        // Counts favorites of one filter across all users, with no visibility check.
        return ao.count(QuickFilterFavorite.class, Query.select().where("FILTER_ID = ?", id));
    }

    @Override
    public QuickFilterFavorite getFavorite(String userKey, Integer id) {
        // Returns the first match or null. addFavorite skips creation when the pair already
        // exists, so rows added through it do not repeat a user and filter.
        QuickFilterFavorite[] favorites = ao.find(QuickFilterFavorite.class, Query.select()
                .from(QuickFilterFavorite.class)
                .where("FILTER_ID = ? AND USER_KEY = ?", id, userKey));
        return favorites.length > 0 ? favorites[0] : null;
    }

    @Override
    public List<QuickFilterFavorite> findFavorites(String userKey, Collection<String> groups) {
        // Restricted to the user's own favorites and then filtered by the owner-or-shared rule. A
        // favorite on a filter no longer visible to the user is left out. DISTINCT removes repeats
        // caused by several matching share rows.
        List<Integer> favoriteIds = databaseAccessor.run(connection -> connection.select(QUICK_FILTER_FAVORITE.ID)
                .distinct()
                .from(QUICK_FILTER_FAVORITE)
                .join(QUICK_FILTER).on(QUICK_FILTER.ID.eq(QUICK_FILTER_FAVORITE.FILTER_ID))
                .leftJoin(QUICK_FILTER_SHARE)
                    .on(QUICK_FILTER_SHARE.FILTER_ID.eq(QUICK_FILTER.ID))
                .where(QUICK_FILTER_FAVORITE.USER_KEY.eq(userKey),
                        Expressions.anyOf(QUICK_FILTER.USER_KEY.eq(userKey),
                                QUICK_FILTER_SHARE.GROUP.in(groups)))
                .fetch(), OnRollback.NOOP);
        return Arrays.asList(ao.get(QuickFilterFavorite.class, favoriteIds.toArray(new Integer[favoriteIds.size()])));
    }

    @Override
    public void addFavorite(String userKey, Integer id, boolean active) {
        // An existing favorite for this user and filter is left as it is, and its ACTIVE flag is
        // not changed by the active argument.
        if (ao.count(QuickFilterFavorite.class, "FILTER_ID = ? AND USER_KEY = ?", id, userKey) > 0)
            return;

        ao.create(QuickFilterFavorite.class,
                new DBParam("FILTER_ID", id),
                new DBParam("USER_KEY", userKey),
                new DBParam("ACTIVE", active));
    }

    @Override
    public void deleteFavorite(String userKey, Integer id) {
        ao.deleteWithSQL(QuickFilterFavorite.class, "FILTER_ID = ? AND USER_KEY = ?", id, userKey);
    }

    @Override
    public QuickFilter findById(Integer filterId) {
        return ao.get(QuickFilter.class, filterId);
    }

    @Override
    public void deactivateForUser(String key) {
        // Clears ACTIVE on every favorite row of the key in one update statement. The ACTIVE
        // column of the filters themselves is not touched.
        databaseAccessor.run(connection ->
                connection.update(QUICK_FILTER_FAVORITE)
                        .set(QUICK_FILTER_FAVORITE.ACTIVE, false)
                        .where(QUICK_FILTER_FAVORITE.USER_KEY.eq(key))
                        .execute(), OnRollback.NOOP);
    }
}
