/*
 * Persists per-user colour conditions (name, field, operator, value, colour) and reads them back
 * by user, by activity flag or by id. Inserts, deletes and finds go through ActiveObjects with SQL
 * fragments. deactivateForUser instead issues one bulk QueryDSL update through the
 * DatabaseAccessor. New conditions start inactive, and nothing in this class sets ACTIVE to true,
 * so findActiveForUser only returns rows activated elsewhere.
 */
package galravio.calendar.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.google.common.collect.ImmutableList;

import galravio.calendar.dao.ColorConditionsDao;
import galravio.calendar.dto.conditions.ColorConditionForm;
import galravio.calendar.model.ColorCondition;
import galravio.calendar.model.querydsl.QColorCondition;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ColorConditionsDaoImpl implements ColorConditionsDao {
    private static final QColorCondition COLOR_CONDITION = new QColorCondition();
    private final ActiveObjects ao;
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public ColorConditionsDaoImpl(@ComponentImport ActiveObjects ao, DatabaseAccessor databaseAccessor) {
        this.ao = ao;
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    public ColorCondition create(String userKey, ColorConditionForm form) {
        // Every new condition is stored with ACTIVE false. The form's values are copied as they
        // are, with no validation here.
        return ao.create(ColorCondition.class,
                new DBParam("ACTIVE", Boolean.FALSE),
                new DBParam("USER_KEY", userKey),
                new DBParam("NAME", form.getName()),
                new DBParam("FIELD", form.getField()),
                new DBParam("OPERATOR", form.getOperator()),
                new DBParam("VALUE", form.getValue()),
                new DBParam("COLOR", form.getColor())
        );
    }

    @Override
    public void delete(ColorCondition colorCondition) {
        ao.delete(colorCondition);
    }

    @Override
    public List<ColorCondition> findForUser(String userKey) {
        // Returns all of the user's conditions, active or not. No match gives an empty list.
        return Arrays.asList(ao.find(ColorCondition.class, Query.select().where("USER_KEY = ?", userKey)));
    }

    @Override
    public List<ColorCondition> findActiveForUser(String userKey) {
        return Arrays.asList(ao.find(ColorCondition.class, Query.select().where("USER_KEY = ? and ACTIVE = ?", userKey, Boolean.TRUE)));
    }

    @Override
    public List<ColorCondition> findByIdsForUser(Set<Integer> ids, String userKey){
        // An empty set would produce "ID IN ()", which SQL does not accept, so the method returns
        // an empty immutable list early.
        if (ids.size() == 0){
            return ImmutableList.of();
        }

        // Builds one placeholder per id. For ids {4, 9} this gives "?,?", and args becomes
        // [userKey, 4, 9], matching the placeholder order in the WHERE clause.
        final String idsPlaceholders = StringUtils.repeat("?", ",", ids.size());
        final Object[] args = new Object[ids.size() + 1];
        args[0] = userKey;

        // i walks args from index 1 because index 0 holds the user key. j walks the set's array in
        // step with it.
        for (int i = 1, j = 0; i < args.length; ++i){
            args[i] = ids.toArray()[j++];
        }
        return Arrays.asList(ao.find(ColorCondition.class, Query.select().where("USER_KEY = ? AND ID IN (" + idsPlaceholders + ")", args)));
    }

    @Override
    public ColorCondition findById(Integer id) {
        // Looks up by primary key alone, without checking which user owns the condition.
        return ao.get(ColorCondition.class, id);
    }

    @Override
    public void deactivateForUser(String key) {
        // Sets ACTIVE to false on all of the user's conditions in a single statement.
        databaseAccessor.run(
                connection -> connection.update(COLOR_CONDITION)
                        .set(COLOR_CONDITION.ACTIVE, Boolean.FALSE)
                        .where(COLOR_CONDITION.USER_KEY.eq(key))
                        .execute()
                , OnRollback.NOOP
        );
    }
}
