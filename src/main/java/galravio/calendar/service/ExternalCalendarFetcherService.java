/*
 * Fetches an ExternalCalendar by URL, with flushCache offered separately.
 */
package galravio.calendar.service;

import galravio.calendar.dto.external.ExternalCalendar;

public interface ExternalCalendarFetcherService {

    ExternalCalendar fetch(String url);

    void flushCache();
}
