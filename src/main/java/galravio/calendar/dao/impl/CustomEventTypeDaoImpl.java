/*
 * Stores the event types of each calendar. Single rows are created, read and deleted through
 * ActiveObjects entity calls, and bulk changes run as QueryDSL statements through the
 * DatabaseAccessor. Removing a type by id only sets its DELETED flag, so getCalendarTypes stops
 * listing it while the row stays in place. deleteByCalendar physically removes every type row of a
 * calendar, whether it is flagged or not.
 */
package galravio.calendar.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;

import galravio.calendar.dao.CustomEventTypeDao;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.EventType;
import galravio.calendar.model.querydsl.QEventType;
import galravio.calendar.rest.v2.EventTypeDto;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomEventTypeDaoImpl implements CustomEventTypeDao {

    /**
     * One static query-path instance names the table and columns for both bulk statements below.
     */
    private static final QEventType EVENT_TYPE = new QEventType();

    private final ActiveObjects activeObjects;
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public CustomEventTypeDaoImpl(
            @ComponentImport ActiveObjects activeObjects,
            DatabaseAccessor databaseAccessor
    ) {
        this.activeObjects = activeObjects;
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    public EventType findOne(Integer id) {
        return activeObjects.get(EventType.class, id);
    }

    @Override
    public EventType create(int calendarId, EventTypeDto form) {
        // A new type always starts with DELETED false, so getCalendarTypes lists it straight away.
        // The icon and name are stored exactly as the form holds them.
        return activeObjects.create(EventType.class,
                new DBParam("CALENDAR_ID", calendarId),
                new DBParam("ICON", form.getIcon()),
                new DBParam("NAME", form.getName()),
                new DBParam("DELETED", false)
        );
    }

    @Override
    public void delete(EventType type) {
        // Removes the row itself, unlike setDeletedByIds, which only flags rows.
        activeObjects.delete(type);
    }

    @Override
    public List<EventType> getCalendarTypes(Calendar calendar) {
        // Only unflagged types of this calendar match. An empty result gives an empty list.
        // Arrays.asList returns a fixed-size view, so callers cannot add to it or remove from it.
        return Arrays.asList(activeObjects.find(
                EventType.class,
                Query.select().where("CALENDAR_ID = ? AND DELETED = ?", calendar.getID(), false)
        ));
    }

    @Override
    public void setDeletedByIds(Set<Integer> removedIds) {
        // Flags every listed id no matter which calendar owns it, and the rows stay readable
        // through findOne. The count of updated rows is discarded, and OnRollback.NOOP adds no
        // extra action if the work rolls back.
        this.databaseAccessor.run((connection) -> {
            return connection.update(EVENT_TYPE)
                    .set(EVENT_TYPE.DELETED, true)
                    .where(EVENT_TYPE.ID.in(removedIds))
                    .execute();
        }, OnRollback.NOOP);
    }

    @Override
    public void deleteByCalendar(Calendar calendar) {
        // Removes soft-deleted types too, because the filter is on calendar id alone.
        this.databaseAccessor.run((connection) -> {
            return connection.delete(EVENT_TYPE)
                    .where(EVENT_TYPE.CALENDAR_ID.eq(calendar.getID()))
                    .execute();
        }, OnRollback.NOOP);
    }

}
