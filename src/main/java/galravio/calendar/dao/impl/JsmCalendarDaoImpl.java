/*
 * Keeps a set of calendar ids marked as JsmCalendar rows. save adds a calendar only if it has no
 * row yet, exists checks for one by counting, and deleteByCalendar removes every row of an id.
 */
package galravio.calendar.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import galravio.calendar.dao.JsmCalendarDao;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.JsmCalendar;

import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JsmCalendarDaoImpl implements JsmCalendarDao {

    private final ActiveObjects ao;

    @Autowired
    public JsmCalendarDaoImpl(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public List<JsmCalendar> findAll() {
        return Arrays.asList(ao.find(JsmCalendar.class));
    }

    @Override
    public long countAll() {
        return ao.count(JsmCalendar.class);
    }

    @Override
    public boolean exists(Calendar calendar) {
        // True when at least one row carries this calendar id.
        return ao.count(JsmCalendar.class,
                "CALENDAR_ID = ?",
                calendar.getID()
        ) > 0;
    }

    @Override
    public void save(Calendar calendar) {
        // Checking first means repeated saves of one calendar leave a single row.
        if (!this.exists(calendar)) {
            ao.create(JsmCalendar.class,
                    new DBParam("CALENDAR_ID", calendar.getID())
            );
        }
    }

    @Override
    public void deleteByCalendar(Integer calendarId) {
        // One SQL delete removes every row for the id. It takes a raw id, so the caller needs no
        // Calendar entity.
        ao.deleteWithSQL(JsmCalendar.class,
                "CALENDAR_ID = ?",
                calendarId
        );
    }

}
