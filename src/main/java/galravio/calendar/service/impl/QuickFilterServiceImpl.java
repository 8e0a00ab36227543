/*
 * Manages saved search filters for users: creating, editing and deleting them, sharing them with
 * groups, and keeping a per-user list of favorites that can each be switched active or inactive.
 * Filters, shares and favorites are stored through QuickFilterDao. GroupManager supplies the
 * caller's groups, which decide whether a shared filter is visible, and PermissionService grants
 * administrators edit and delete rights on filters they do not own. Incoming queries pass through
 * validate before anything is stored. Every returned DTO comes from buildDto, which parses and
 * validates the stored query again for the caller.
 */
package galravio.calendar.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Sets;

import galravio.calendar.dao.QuickFilterDao;
import galravio.calendar.dto.qf.QuickFilterDto;
import galravio.calendar.dto.qf.QuickFilterForm;
import galravio.calendar.model.QuickFilter;
import galravio.calendar.model.QuickFilterFavorite;
import galravio.calendar.model.QuickFilterShare;
import galravio.calendar.rest.v2.jira.JiraUser;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.QuickFilterService;
import galravio.calendar.util.ValidationException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.Entity;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QuickFilterServiceImpl implements QuickFilterService {
    private final SearchService searchService;
    private final GroupManager groupManager;
    private final UserManager userManager;
    private final QuickFilterDao quickFilterRepository;
    private final PermissionService permissionService;
    private final I18nHelper i18nHelper;

    @Autowired
    public QuickFilterServiceImpl(
            @ComponentImport SearchService searchService,
            @ComponentImport GroupManager groupManager,
            @ComponentImport UserManager userManager,
            QuickFilterDao quickFilterRepository,
            PermissionService permissionService,
            I18nHelper i18nHelper) {
        this.searchService = searchService;
        this.groupManager = groupManager;
        this.userManager = userManager;
        this.quickFilterRepository = quickFilterRepository;
        this.permissionService = permissionService;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Runs three checks in order before storing anything: the filter must exist, the caller must
     * have fewer than 30 favorites, and the caller must own the filter or belong to one of its
     * shared groups. Because the limit is checked first, a caller at the limit gets an exception
     * even for a filter they could not add.
     */
    @Override
    public void addFavorite(ApplicationUser user, Integer id) {
        QuickFilter quickFilter = quickFilterRepository.findById(id);

        // An unknown id is ignored, as in removeFavorite.
        if (quickFilter == null) {
            return;
        }

        // With 29 favorites the add goes ahead and makes 30; with 30 or more it throws.
        if (quickFilterRepository.countFavorite(user.getKey(), groupManager.getGroupNamesForUser(user)) >= 30) {
            throw new ValidationException("Favorite limit Exceeded");
        }

        // only the owner or a member of a shared group may add the filter to favorites
        final Set<String> sharedGroups = Arrays.stream(quickFilter.getShares())
                .map(QuickFilterShare::getGroup)
                .collect(Collectors.toSet());
        // An empty intersection means none of the caller's groups is among the shares; the call
        // then returns without error, and administrators get no exception from this rule.
        if (!quickFilter.getUserKey().equals(user.getKey()) &&
                Sets.intersection(new HashSet<>(groupManager.getGroupNamesForUser(user)), sharedGroups).size() <= 0) {
            return;
        }

        quickFilterRepository.addFavorite(user.getKey(), quickFilter.getID(), false);
    }

    @Override
    public void removeFavorite(ApplicationUser user, Integer id) {
        QuickFilter quickFilter = quickFilterRepository.findById(id);

        if (quickFilter == null) {
            return;
        }

        quickFilterRepository.deleteFavorite(user.getKey(), id);
    }

    @Override
    public List<QuickFilterDto> getFavoriteFilters(ApplicationUser user) {
        boolean isAdmin = permissionService.hasPermission(user, GlobalPermissionKey.ADMINISTER);

        return quickFilterRepository.findFavorites(user.getKey(), groupManager.getGroupNamesForUser(user))
                .stream()
                .map(favorite -> buildDto(user, favorite.getFilter(),
                        userManager.getUserByKey(favorite.getFilter().getUserKey()),
                        isAdmin || Objects.equals(favorite.getFilter().getUserKey(), user.getKey()),
                        true,
                        favorite.isActive(),
                        null))
                .collect(Collectors.toList());
    }

    @Override
    public List<QuickFilterDto> getAvailableFilters(ApplicationUser user) {
        boolean isAdmin = permissionService.hasPermission(user, GlobalPermissionKey.ADMINISTER);

        List<QuickFilter> filters = quickFilterRepository.findAvailable(
                user.getKey(),
                groupManager.getGroupNamesForUser(user));

        List<QuickFilterFavorite> favorites = quickFilterRepository.findFavorites(
                user.getKey(),
                groupManager.getGroupNamesForUser(user));

        // One batch call counts all listed filters; a filter missing from the result map is shown
        // with a count of 0.
        Map<Integer, Long> userCounts = quickFilterRepository.countAllByFilterBatch(filters
                .stream()
                .map(Entity::getID)
                .collect(Collectors.toList()));

        Set<Integer> favoriteIds = favorites
                .stream()
                .map(QuickFilterFavorite::getFilter)
                .map(Entity::getID)
                .collect(Collectors.toSet());

        // Holds only ids that are also in favoriteIds, because it filters the same favorites list.
        Set<Integer> activeIds = favorites
                .stream()
                .filter(QuickFilterFavorite::isActive)
                .map(QuickFilterFavorite::getFilter)
                .map(Entity::getID)
                .collect(Collectors.toSet());

        return filters
                .stream()
                .map(filter -> buildDto(
                        user,
                        filter,
                        userManager.getUserByKey(filter.getUserKey()),
                        isAdmin || Objects.equals(filter.getUserKey(), user.getKey()),
                        favoriteIds.contains(filter.getID()),
                        activeIds.contains(filter.getID()),
                        userCounts.getOrDefault(filter.getID(), 0L)))
                .collect(Collectors.toList());
    }

    @Override
    public void setActive(ApplicationUser user, Integer id, boolean active) {
        QuickFilterFavorite favorite = quickFilterRepository.getFavorite(user.getKey(), id);

        if (favorite == null) {
            return;
        }

        final Set<String> sharedGroups = Arrays.stream(favorite.getFilter().getShares())
                .map(QuickFilterShare::getGroup)
                .collect(Collectors.toSet());
        // This is the same owner-or-shared-group rule as in addFavorite, checked against the
        // filter's owner.
        if (!favorite.getFilter().getUserKey().equals(user.getKey()) &&
                Sets.intersection(
                        new HashSet<>(groupManager.getGroupNamesForUser(user)),
                        sharedGroups).size() <= 0) {
            return;
        }

        favorite.setActive(active);
        // The new active value is stored only after save(); setActive alone changes the entity in
        // memory.
        favorite.save();
    }

    @Override
    public void deactivateAll(ApplicationUser user) {
        quickFilterRepository.deactivateForUser(user.getKey());
    }

    @Override
    public QuickFilterDto create(ApplicationUser user, QuickFilterForm form) {
        validate(user, form);

        Collection<String> userGroups = groupManager.getGroupNamesForUser(user);

        // The limit test is "more than 30": with 30 available filters creation still goes ahead,
        // making 31, and only at 31 or more is it refused.
        if (quickFilterRepository.findAvailable(user.getKey(), userGroups).size() > 30) {
            throw new ValidationException("Quick filter limit exceeded");
        }

        QuickFilter quickFilter = quickFilterRepository.create(user.getKey(), form);

        boolean favorited = false;
        // A new filter becomes an active favorite only while the caller has fewer than 30
        // favorites; otherwise it is created without one, and the DTO reports that.
        if (quickFilterRepository.countFavorite(user.getKey(), userGroups) < 30) {
            quickFilterRepository.addFavorite(user.getKey(), quickFilter.getID(), true);
            favorited = true;
        }

        // The count is 1 for a shared filter and null for an unshared one, and the caller is
        // passed as both viewer and owner.
        return buildDto(user, quickFilter, user, true, favorited, true, form.getSharedGroups().size() > 0 ? 1L : null);
    }

    @Override
    public QuickFilterDto update(ApplicationUser user, Integer id, QuickFilterForm form) {
        // Validation runs before the lookup, so a bad form is rejected even for an unknown id.
        validate(user, form);

        QuickFilter filter = quickFilterRepository.findById(id);
        if (filter == null) {
            throw new NotFoundException();
        }

        // A non-owner who is not an administrator gets the same NotFoundException as for a missing
        // id, so the response does not show whether the filter exists.
        if (!permissionService.hasPermission(user, GlobalPermissionKey.ADMINISTER) &&
                !filter.getUserKey().equals(user.getKey())) {
            throw new NotFoundException();
        }

        filter.setName(form.getName());
        filter.setQuery(form.getQuery());
        filter.save();

        // Shares are replaced only after the name and query are saved.
        quickFilterRepository.updateShares(filter.getID(), form.getSharedGroups());

        // The favorite is looked up for the caller, who may be an administrator rather than the
        // owner.
        QuickFilterFavorite favorite = quickFilterRepository.getFavorite(user.getKey(), filter.getID());

        return buildDto(
                user,
                filter,
                userManager.getUserByKey(filter.getUserKey()),
                true,
                favorite != null,
                favorite != null && favorite.isActive(),
                quickFilterRepository.countFavorites(filter.getID()));
    }

    @Override
    public void delete(ApplicationUser user, Integer id) {
        // Uses the same existence and owner-or-administrator checks as update, each answering with
        // NotFoundException.
        QuickFilter filter = quickFilterRepository.findById(id);
        if (filter == null) {
            throw new NotFoundException();
        }

        if (!permissionService.hasPermission(user, GlobalPermissionKey.ADMINISTER) &&
                !filter.getUserKey().equals(user.getKey())) {
            throw new NotFoundException();
        }

        quickFilterRepository.delete(filter);
    }

    private void validate(ApplicationUser user, QuickFilterForm form) {
        // trimToNull turns blank input into null, so a name of only spaces fails the required
        // check below.
        form.setName(StringUtils.trimToNull(form.getName()));
        form.setQuery(StringUtils.trimToNull(form.getQuery()));

        if (form.getName() == null) {
            throw new ValidationException("name", i18nHelper.getText("galravio.calendar.common.required"));
        }

        // The 200-character limit applies after trimming.
        if (form.getName().length() > 200) {
            throw new ValidationException("name", i18nHelper.getText("galravio.calendar.common.valueTooLong"));
        }

        if (form.getQuery() == null) {
            throw new ValidationException("query", i18nHelper.getText("galravio.calendar.common.required"));
        }

        // Parse and validation errors are reported under the "source" field, one message per line.
        SearchService.ParseResult parseResult = searchService.parseQuery(user, form.getQuery());
        if (!parseResult.isValid()) {
            throw new ValidationException("source", StringUtils.join(parseResult.getErrors().getErrorMessages(), "\n"));
        }

        MessageSet validateMessages = searchService.validateQuery(user, parseResult.getQuery());
        if (validateMessages.hasAnyErrors()) {
            throw new ValidationException("source", StringUtils.join(validateMessages.getErrorMessages(), "\n"));
        }

        // The length check comes after parsing, so an overlong query that also fails to parse
        // reports the parse error instead.
        if (form.getQuery().length() > 512) {
            throw new ValidationException("query", i18nHelper.getText("galravio.calendar.common.valueTooLong"));
        }
    }

    /**
     * Own is set when the caller owns the filter. Shared groups are filled in only when the caller
     * may edit the filter.
     */
    private QuickFilterDto buildDto(ApplicationUser user, QuickFilter quickFilter, ApplicationUser owner, boolean editable, boolean favorite, boolean active, Long users) {
        QuickFilterDto result = new QuickFilterDto();
        result.setId(quickFilter.getID());
        result.setName(quickFilter.getName());
        result.setQuery(quickFilter.getQuery());
        result.setActive(active);
        result.setEditable(editable);
        result.setFavorite(favorite);
        // Compares the stored owner key with the caller, independent of the separate owner user
        // passed in.
        result.setOwn(quickFilter.getUserKey().equals(user.getKey()));
        result.setOwner(owner != null ? JiraUser.fromUser(owner) : null);
        result.setUserCount(users);
        result.setShared(quickFilter.getShares().length > 0);

        // A filter the caller cannot edit is returned with its shared flag but without its group
        // names.
        if (editable) {
            result.setSharedGroups(Arrays.stream(quickFilter.getShares())
                    .map(QuickFilterShare::getGroup)
                    .collect(Collectors.toList()));
        }

        result.setValid(true);
        // The stored query is checked again for the viewing user, so a filter saved as valid can
        // show as invalid to someone else.
        SearchService.ParseResult parseResult = searchService.parseQuery(user, quickFilter.getQuery());
        if (!parseResult.isValid()) {
            result.setValid(false);
            // Invalid filters are reported as inactive in the DTO only; the stored favorite keeps
            // its active flag.
            result.setActive(false);
            result.setInvalidMessage(StringUtils.join(parseResult.getErrors().getErrorMessages(), "\n"));
        } else {
            MessageSet validateMessageSet = searchService.validateQuery(user, parseResult.getQuery());
            if (validateMessageSet.hasAnyErrors()) {
                result.setValid(false);
                result.setActive(false);
                result.setInvalidMessage(StringUtils.join(validateMessageSet.getErrorMessages(), "\n"));
            }
        }

        return result;
    }
}
