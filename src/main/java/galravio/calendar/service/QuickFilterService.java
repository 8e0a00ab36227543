/*
 * Declares per-user quick filters: adding or removing favorites, listing favorite and available
 * filters, activating one or deactivating all, and create, update and delete. Every method except
 * the two list reads carries @Transactional, so each of those writes runs in one Active Objects
 * transaction.
 */
package galravio.calendar.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.qf.QuickFilterDto;
import galravio.calendar.dto.qf.QuickFilterForm;

import java.util.List;

public interface QuickFilterService {

    @Transactional
    void addFavorite(ApplicationUser user, Integer filterId);

    @Transactional
    void removeFavorite(ApplicationUser user, Integer filterId);

    List<QuickFilterDto> getFavoriteFilters(ApplicationUser user);

    List<QuickFilterDto> getAvailableFilters(ApplicationUser user);

    @Transactional
    void setActive(ApplicationUser user, Integer filterId, boolean active);

    @Transactional
    void deactivateAll(ApplicationUser user);

    @Transactional
    QuickFilterDto create(ApplicationUser user, QuickFilterForm form);

    @Transactional
    QuickFilterDto update(ApplicationUser user, Integer filterId, QuickFilterForm form);

    @Transactional
    void delete(ApplicationUser user, Integer filterId);
}
