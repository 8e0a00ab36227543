/*
 * Declares per-user color conditions: reading the user's conditions, plus toggling one,
 * deactivating all, and create, update and delete. Each write carries the Active Objects
 * @Transactional annotation, so its changes run in a single transaction. The read does not carry
 * it.
 */
package galravio.calendar.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.conditions.ColorConditionDto;
import galravio.calendar.dto.conditions.ColorConditionForm;

import java.util.List;

public interface ColorConditionService {

    public List<ColorConditionDto> getUserColorConditions(ApplicationUser user);

    @Transactional
    void setActive(ApplicationUser user, Integer conditionId, boolean active);

    @Transactional
    void deactivateAll(ApplicationUser user);

    @Transactional
    ColorConditionDto create(ApplicationUser user, ColorConditionForm form);

    @Transactional
    ColorConditionDto update(ApplicationUser user, Integer conditionId, ColorConditionForm form);

    @Transactional
    void delete(ApplicationUser user, Integer conditionId);
}
