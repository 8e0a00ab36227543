/*
 * Declares storage for export secrets tied to a calendar and a user key, found by a String id or
 * by that pair, listed in pages with calendar and user filters, and deleted singly or in bulk.
 */
package galravio.calendar.dao;

import galravio.calendar.dto.Page;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.ExportSecret;

public interface ExportSecretDao {
    ExportSecret findOne(String id);

    ExportSecret findByCalendarAndUserKey(Calendar calendar, String userKey);

    Page<ExportSecret> findAll(int page, Integer calendarId, String userKey);

    /**
     * Secret and event fields are supplied by the caller.
     */
    ExportSecret create(Calendar calendar, String secret, String userKey, String fields);

    void delete(ExportSecret exportSecret);

    void deleteByCalendar(Calendar calendar);

    void deleteByCalendarAndUserKey(Calendar calendar, String userKey);
}
