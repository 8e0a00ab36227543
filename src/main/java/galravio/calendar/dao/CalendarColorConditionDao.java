/*
 * Declares storage for the color conditions of one calendar: listing them, reconciling them with
 * submitted forms, and removing all of a calendar's conditions.
 */
package galravio.calendar.dao;

import galravio.calendar.dto.conditions.CalendarColorConditionForm;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.CalendarColorCondition;

import java.util.List;

public interface CalendarColorConditionDao {
    List<CalendarColorCondition> findAllByCalendar(Calendar calendar);
    void saveConditions(Calendar calendar, List<CalendarColorConditionForm> forms);
    void deleteByCalendar(Calendar calendar);
}
