/*
 * Declares storage for color conditions keyed by a user key: creation from a form, deletion,
 * lookups by id, by user, by user and id set or for active entries only, and per-user
 * deactivation.
 */
package galravio.calendar.dao;

import galravio.calendar.dto.conditions.ColorConditionForm;
import galravio.calendar.model.ColorCondition;

import java.util.List;
import java.util.Set;

public interface ColorConditionsDao {
    ColorCondition create(String currentUserKey, ColorConditionForm form);

    void delete(ColorCondition colorCondition);

    List<ColorCondition> findForUser(String currentUserKey);

    List<ColorCondition> findActiveForUser(String currentUserKey);

    List<ColorCondition> findByIdsForUser(Set<Integer> ids, String currentUserKey);

    ColorCondition findById(Integer id);

    void deactivateForUser(String userKey);
}
