/*
 * Stores the color conditions attached to a calendar through ActiveObjects, and uses a QueryDSL
 * bulk delete for cleanup. Saving reconciles the calendar's stored conditions against a submitted
 * list: ids that are no longer listed are deleted first, known ids are updated in place, and forms
 * without an id become new rows. Every method reads calendar.getID(), so a null calendar throws
 * NullPointerException.
 */
package galravio.calendar.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.google.common.collect.Sets;

import galravio.calendar.dao.CalendarColorConditionDao;
import galravio.calendar.dto.conditions.CalendarColorConditionForm;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.CalendarColorCondition;
import galravio.calendar.model.querydsl.QCalendarColorCondition;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CalendarColorConditionDaoImpl implements CalendarColorConditionDao {
    private static final QCalendarColorCondition CALENDAR_COLOR_CONDITION = new QCalendarColorCondition();

    private final ActiveObjects activeObjects;
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public CalendarColorConditionDaoImpl(@ComponentImport ActiveObjects activeObjects, DatabaseAccessor databaseAccessor) {
        this.activeObjects = activeObjects;
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    public List<CalendarColorCondition> findAllByCalendar(Calendar calendar) {
        // Arrays.asList wraps the returned array as a fixed-size list, so callers cannot add or
        // remove entries.
        return Arrays.asList(activeObjects.find(CalendarColorCondition.class, Query.select().where("CALENDAR_ID = ?", calendar.getID())));
    }

    @Override
    public void saveConditions(Calendar calendar, List<CalendarColorConditionForm> forms) {
        // Conditions stored for the calendar but absent from the submitted forms are removed
        Set<Integer> existingIds = Arrays.stream(calendar.getColorConditions()).map(CalendarColorCondition::getID).collect(Collectors.toSet());
        // Null ids mark new conditions, so they are dropped here and can never match a stored row.
        Set<Integer> validIds = forms.stream().map(CalendarColorConditionForm::getId).filter(Objects::nonNull).collect(Collectors.toSet());
        // Example: stored ids {1, 2, 3} and form ids {2, null, 7} give valid ids {2, 7} and
        // removed ids {1, 3}; the loop then updates 2, creates a row for the null form and skips
        // 7.
        Set<Integer> removedIds = Sets.difference(existingIds, validIds);
        CalendarColorCondition[] conditionsToRemove = activeObjects.get(CalendarColorCondition.class, removedIds.toArray(new Integer[0]));
        activeObjects.delete(conditionsToRemove);

        for (CalendarColorConditionForm form : forms) {
            if (form.getId() != null) {
                // existingIds holds only this calendar's conditions, so an id from another
                // calendar, or an unknown id, is ignored instead of being updated.
                if (!existingIds.contains(form.getId())) {
                    continue;
                }
                CalendarColorCondition cc = activeObjects.get(CalendarColorCondition.class, form.getId());
                cc.setName(form.getName());
                cc.setField(form.getField());
                cc.setOperator(form.getOperator());
                cc.setValue(form.getValue());
                cc.setColor(form.getColor());
                cc.save();
            } else {
                // A new row takes its calendar id from the argument, not from the form.
                activeObjects.create(
                        CalendarColorCondition.class,
                        new DBParam("CALENDAR_ID", calendar.getID()),
                        new DBParam("NAME", form.getName()),
                        new DBParam("FIELD", form.getField()),
                        new DBParam("OPERATOR", form.getOperator()),
                        new DBParam("VALUE", form.getValue()),
                        new DBParam("COLOR", form.getColor())
                );
            }
        }
    }

    @Override
    public void deleteByCalendar(Calendar calendar) {
        // Deletes every matching row in one statement; OnRollback.NOOP registers no compensating
        // action.
        databaseAccessor.run(
                c -> c
                        .delete(CALENDAR_COLOR_CONDITION)
                        .where(CALENDAR_COLOR_CONDITION.CALENDAR_ID.eq(calendar.getID()))
                        .execute(),
                OnRollback.NOOP
        );
    }
}
