/*
 * Declares records of deleted occurrences of a parent event, created per occurrence and removed or
 * moved to a new parent by occurrence, event or calendar.
 */
package galravio.calendar.dao;

import galravio.calendar.model.Calendar;
import galravio.calendar.model.Event;

public interface DeletedEventDao {
    void create(Event parent, long occurrence);

    void migrateLaterOccurrences(Event parent, Event newParent, long parentOccurrence);

    void deleteLaterOccurrences(Event parent, long parentOccurrence);

    void deleteByEvent(Event parent);

    void deleteByEventAndOccurrence(Event parent, long parentOccurrence);

    void deleteByCalendar(Calendar calendar);
}
