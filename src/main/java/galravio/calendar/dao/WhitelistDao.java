/*
 * Declares create, update by int id, delete by int id and full listing for whitelist items built
 * from forms.
 */
package galravio.calendar.dao;

import galravio.calendar.dto.whitelist.WhitelistItemForm;
import galravio.calendar.model.WhitelistItem;

import java.util.List;

public interface WhitelistDao {
    WhitelistItem create(WhitelistItemForm form);

    WhitelistItem update(int id, WhitelistItemForm form);

    void delete(int id);

    List<WhitelistItem> getAll();
}
