/*
 * Declares storage for per-calendar event types: creation from a DTO with a plain calendar id,
 * lookup by id or by calendar, deletion, and a deleted-flag setter for a set of ids.
 */
package galravio.calendar.dao;

import galravio.calendar.model.Calendar;
import galravio.calendar.model.EventType;
import galravio.calendar.rest.v2.EventTypeDto;

import java.util.List;
import java.util.Set;

public interface CustomEventTypeDao {
    EventType findOne(Integer id);

    EventType create(int calendarId, EventTypeDto dto);

    void delete(EventType eventType);

    List<EventType> getCalendarTypes(Calendar calendar);

    void setDeletedByIds(Set<Integer> ids);

    void deleteByCalendar(Calendar calendar);
}
