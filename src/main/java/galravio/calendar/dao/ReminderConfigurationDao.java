/*
 * Declares loading a reminder configuration for a user and saving one built from a form.
 */
package galravio.calendar.dao;

import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.rem.ReminderConfigurationForm;
import galravio.calendar.model.ReminderConfiguration;

public interface ReminderConfigurationDao {
    ReminderConfiguration find(ApplicationUser currentUser);

    void save(ApplicationUser currentUser, ReminderConfigurationForm form);
}
