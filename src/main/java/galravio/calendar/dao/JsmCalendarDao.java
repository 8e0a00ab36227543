/*
 * Declares a registry of JSM calendars; removal takes an Integer id while exists and save take a
 * Calendar.
 */
package galravio.calendar.dao;

import galravio.calendar.model.Calendar;
import galravio.calendar.model.JsmCalendar;

import java.util.List;

public interface JsmCalendarDao {
    List<JsmCalendar> findAll();

    long countAll();

    boolean exists(Calendar calendar);

    void save(Calendar calendar);

    void deleteByCalendar(Integer calendarId);
}
