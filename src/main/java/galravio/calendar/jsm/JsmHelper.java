/*
 * Declares one query: whether a given user has any service desk available.
 */
package galravio.calendar.jsm;

import com.atlassian.jira.user.ApplicationUser;

public interface JsmHelper {

    boolean hasAvailableServiceDesks(ApplicationUser user);

}
