/*
 * Declares storage for quick filters owned by a user key and shared with groups, together with
 * per-user favorites that can be counted, fetched, added and removed.
 */
package galravio.calendar.dao;

import galravio.calendar.dto.qf.QuickFilterForm;
import galravio.calendar.model.QuickFilter;
import galravio.calendar.model.QuickFilterFavorite;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface QuickFilterDao {
    QuickFilter create(String currentUserKey, QuickFilterForm form);

    void updateShares(Integer quickFilterId, List<String> shares);

    void delete(QuickFilter quickFilter);

    List<QuickFilter> findAvailable(String currentUserKey, Collection<String> groups);

    List<QuickFilter> findApplicable(Set<Integer> ids, String currentUserKey, Collection<String> groups);

    List<QuickFilterFavorite> findFavorites(String currentUserKey, Collection<String> groups);

    long countFavorite(String currentUserKey, Collection<String> groups);

    /**
     * Counts for many filters come back in one map keyed by filter id, unlike countFavorites,
     * which takes a single id.
     */
    Map<Integer, Long> countAllByFilterBatch(List<Integer> filterIds);

    long countFavorites(Integer quickFilterId);

    QuickFilterFavorite getFavorite(String currentUserKey, Integer id);

    /**
     * Favorites carry an active flag.
     */
    void addFavorite(String currentUserKey, Integer id, boolean active);

    void deleteFavorite(String currentUserKey, Integer id);

    QuickFilter findById(Integer id);

    void deactivateForUser(String key);
}
