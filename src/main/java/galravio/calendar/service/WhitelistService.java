/*
 * Declares URL whitelist operations: testing a URL against the whitelist, reading and toggling
 * whether the whitelist is enabled, and listing, adding, updating and removing entries by id for a
 * given user. The add, update and remove operations are marked to run in an Active Objects
 * transaction.
 */
package galravio.calendar.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.whitelist.WhitelistItemDto;
import galravio.calendar.dto.whitelist.WhitelistItemForm;

import java.util.List;

public interface WhitelistService {

    boolean isWhitelisted(String url);

    boolean isWhitelistEnabled();

    void setWhitelistEnabled(ApplicationUser user, boolean isEnabled);

    List<WhitelistItemDto> getWhitelist(ApplicationUser user);

    @Transactional
    WhitelistItemDto addWhitelistEntry(ApplicationUser user, WhitelistItemForm whitelistEntry);

    @Transactional
    WhitelistItemDto updateWhitelistEntry(ApplicationUser user, int id, WhitelistItemForm whitelistEntry);

    @Transactional
    void removeWhitelistEntry(ApplicationUser user, int id);
}
