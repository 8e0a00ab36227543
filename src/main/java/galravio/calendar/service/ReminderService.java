/*
 * Declares a user's reminder operations: reading and updating their reminder configuration,
 * subscribing to or unsubscribing from a calendar by id, and processing reminders. The
 * configuration and subscription changes are marked to run in an Active Objects transaction.
 */
package galravio.calendar.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.rem.ReminderConfigurationDto;
import galravio.calendar.dto.rem.ReminderConfigurationForm;

import java.time.Instant;

public interface ReminderService {
    ReminderConfigurationDto getConfiguration(ApplicationUser user);

    @Transactional
    void updateConfiguration(ApplicationUser user, ReminderConfigurationForm form);

    @Transactional
    void subscribe(ApplicationUser user, Integer calendarId) throws GetException;

    @Transactional
    void unsubscribe(ApplicationUser user, Integer calendarId);

    /**
     * Takes the start and end of a time window, and is declared to throw any Exception, so callers
     * must handle checked failures.
     */
    void processReminders(Instant from, Instant to) throws Exception;
}
