/*
 * Records single removed occurrences of events as rows of event id and occurrence number. These
 * rows are kept in step when a recurring event is cut or moved to a new parent. Bulk work uses the
 * DELETED_EVENT and EVENT query paths taken from CustomEventDaoImpl, so both classes address the
 * tables through the same metadata. Each bulk method runs its statements inside one
 * DatabaseAccessor.run call with no rollback hook.
 */
package galravio.calendar.dao.impl;

import static galravio.calendar.dao.impl.CustomEventDaoImpl.DELETED_EVENT;
import static galravio.calendar.dao.impl.CustomEventDaoImpl.EVENT;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.google.common.collect.Lists;

import galravio.calendar.dao.DeletedEventDao;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.DeletedEvent;
import galravio.calendar.model.Event;

import java.util.List;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeletedEventDaoImpl implements DeletedEventDao {

    /**
     * Maximum number of ids in one IN list when deleteByCalendar removes rows in chunks.
     */
    private static final int PAGE_SIZE = 100;

    private final ActiveObjects ao;
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public DeletedEventDaoImpl(@ComponentImport ActiveObjects ao, DatabaseAccessor databaseAccessor) {
        this.ao = ao;
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    public void create(Event event, long occurrence) {
        // No duplicate check is made, so recording the same occurrence twice stores two rows.
        ao.create(DeletedEvent.class,
                new DBParam("EVENT_ID", event.getID()),
                new DBParam("OCCURRENCE", occurrence)
        );
    }

    @Override
    public void migrateLaterOccurrences(Event event, Event newParent, long occurrence) {
        this.databaseAccessor.run(connection -> {
            // Moves rows at or after the split point to the new parent and renumbers them so the
            // split occurrence becomes 1. With occurrence 5, rows 5 and 7 become 1 and 3 under
            // newParent, and row 2 stays with the old event. Both SET clauses run in one UPDATE,
            // so the WHERE still matches on the old event id.
            return connection.update(DELETED_EVENT)
                    .set(DELETED_EVENT.EVENT_ID, newParent.getID())
                    .set(DELETED_EVENT.OCCURRENCE, DELETED_EVENT.OCCURRENCE.subtract(occurrence - 1))
                    .where(DELETED_EVENT.EVENT_ID.eq(event.getID()), DELETED_EVENT.OCCURRENCE.goe(occurrence))
                    .execute();
        }, OnRollback.NOOP);
    }

    @Override
    public void deleteLaterOccurrences(Event event, long occurrence) {
        this.databaseAccessor.run(connection -> {
            // Drops exclusions from the given occurrence onward; earlier ones stay.
            return connection.delete(DELETED_EVENT)
                    .where(DELETED_EVENT.EVENT_ID.eq(event.getID()), DELETED_EVENT.OCCURRENCE.goe(occurrence))
                    .execute();
        }, OnRollback.NOOP);
    }

    @Override
    public void deleteByEvent(Event event) {
        this.databaseAccessor.run(connection -> {
            return connection.delete(DELETED_EVENT)
                    .where(DELETED_EVENT.EVENT_ID.eq(event.getID()))
                    .execute();
        }, OnRollback.NOOP);
    }

    @Override
    public void deleteByEventAndOccurrence(Event event, long occurrence) {
        this.databaseAccessor.run(connection -> {
            // Removes the exclusion of one occurrence, so the occurrence counts as present again.
            return connection.delete(DELETED_EVENT)
                    .where(DELETED_EVENT.EVENT_ID.eq(event.getID()), DELETED_EVENT.OCCURRENCE.eq(occurrence))
                    .execute();
        }, OnRollback.NOOP);
    }

    @Override
    public void deleteByCalendar(Calendar calendar) {
        this.databaseAccessor.run(connection -> {
            // The ids are selected first through a join on EVENT, because the rows carry only an
            // event id and not a calendar id.
            final List<Integer> ids = connection.select(DELETED_EVENT.ID)
                    .from(DELETED_EVENT)
                    .join(EVENT).on(EVENT.ID.eq(DELETED_EVENT.EVENT_ID))
                    .where(EVENT.CALENDAR_ID.eq(calendar.getID()))
                    .fetch();
            // Deleting in chunks of PAGE_SIZE keeps each IN list bounded: 250 ids become deletes
            // of 100, 100 and 50.
            for (List<Integer> idsPartition : Lists.partition(ids, PAGE_SIZE)) {
                connection.delete(DELETED_EVENT)
                        .where(DELETED_EVENT.ID.in(idsPartition))
                        .execute();
            }
            // The lambda needs a value, and none is used.
            return null;
        }, OnRollback.NOOP);
    }

}
