/*
 * Decides whether a URL may be imported by testing it against stored whitelist rules, and lets
 * administrators switch that check on or off and create, change, list and remove rules.
 * isWhitelisted normalises the URL once with normalizeUri, then builds a predicate for every
 * stored item through getMatcher and accepts on the first match, so rules are recompiled on each
 * call. Writes go through validateItemForm, which runs the same getMatcher so that a rule which
 * would fail at match time is rejected when saved. The enabled flag lives in PluginDataService and
 * the rules in WhitelistDao, and every method that takes a user first demands global administer
 * permission.
 */
package galravio.calendar.service.impl;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.dao.WhitelistDao;
import galravio.calendar.dto.whitelist.WhitelistItemDto;
import galravio.calendar.dto.whitelist.WhitelistItemForm;
import galravio.calendar.model.WhitelistItem;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.PluginDataService;
import galravio.calendar.service.WhitelistService;
import galravio.calendar.util.ValidationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WhitelistServiceImpl implements WhitelistService {
    /**
     * Only these four characters are turned into regex literals, each by a leading backslash in
     * createWildcardRegex, before stars are rewritten.
     */
    private static final String[] WILDCARD_RULE_ESCAPE_CHARACTERS = {
            ".",
            "?",
            "+",
            "|",
    };

    private final Logger logger = LoggerFactory.getLogger(WhitelistServiceImpl.class);

    private final PermissionService permissionService;
    private final PluginDataService pluginDataService;
    private final WhitelistDao whitelistDao;

    @Autowired
    public WhitelistServiceImpl(PermissionService permissionService, PluginDataService pluginDataService,
                                WhitelistDao whitelistDao) {
        this.permissionService = permissionService;
        this.pluginDataService = pluginDataService;
        this.whitelistDao = whitelistDao;
    }

    /**
     * Returns true while the whitelist is off. It returns false for a URL that cannot be parsed or
     * lacks a scheme or host. Otherwise it returns whether any rule matches, so with no rules
     * stored the result is false.
     */
    @Override
    public boolean isWhitelisted(String url) {
        if (isWhitelistEnabled()) {
            try {
                URI uri = normalizeUri(new URI(url));
                return whitelistDao.getAll().stream()
                        .map(this::getMatcher)
                        .anyMatch(predicate -> predicate.test(uri));
            } catch (URISyntaxException e) {
                logger.debug("Invalid URI: {}", url, e);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isWhitelistEnabled() {
        return pluginDataService.isImportWhitelistEnabled();
    }

    /**
     * The administer check runs before the flag is written, so a refused user leaves the setting
     * unchanged.
     */
    @Override
    public void setWhitelistEnabled(ApplicationUser user, boolean enabled) {
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        pluginDataService.setImportWhitelistEnabled(enabled);
    }

    @Override
    public List<WhitelistItemDto> getWhitelist(ApplicationUser user) {
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        return whitelistDao.getAll().stream()
                .map(this::buildItem)
                .collect(Collectors.toList());
    }

    @Override
    public WhitelistItemDto addWhitelistEntry(ApplicationUser user, WhitelistItemForm form) {
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        // Validation trims the form's expression in place, so the trimmed text is what the DAO
        // stores and what the returned DTO shows.
        validateItemForm(form);
        return buildItem(whitelistDao.create(form));
    }

    @Override
    public WhitelistItemDto updateWhitelistEntry(ApplicationUser user, int id, WhitelistItemForm form) {
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        validateItemForm(form);
        return buildItem(whitelistDao.update(id, form));
    }

    @Override
    public void removeWhitelistEntry(ApplicationUser user, int id) {
        permissionService.checkPermissions(user, ImmutableSet.of(GlobalPermissionKey.ADMINISTER));
        whitelistDao.delete(id);
    }

    private Predicate<URI> getMatcher(WhitelistItem item) {
        return getMatcher(item.getType(), item.getExpression());
    }

    /**
     * Builds the test for one rule and also serves as validation, so a bad expression throws here:
     * ValidationException, PatternSyntaxException, or IllegalArgumentException from URI.create.
     */
    private Predicate<URI> getMatcher(WhitelistItem.Type type, String expression) {
        switch (type) {
            case DOMAIN_NAME: {
                URI parsedExpression;
                try {
                    parsedExpression = new URI(expression);
                    if (parsedExpression.getScheme() == null) {
                        throw new ValidationException("Scheme is required");
                    }
                    if (parsedExpression.getAuthority() == null) {
                        throw new ValidationException("Host is required");
                    }
                    if (!expression.equalsIgnoreCase(parsedExpression.getScheme() + "://" + parsedExpression.getAuthority())) {
                        throw new ValidationException("Invalid format");
                    }
                } catch (URISyntaxException e) {
                    throw new ValidationException(e.getMessage());
                }
                return input -> expression.equalsIgnoreCase(input.getScheme() + "://" + input.getAuthority());
            }

            case WILDCARD: {
                // Wildcard rules must match the whole URL string, ignoring case.
                Pattern pattern = Pattern.compile(createWildcardRegex(expression), Pattern.CASE_INSENSITIVE);
                return input -> pattern.matcher(input.toString()).matches();
            }

            case EXACT_URL: {
                // The rule URL goes through the same normalisation as the input, so user info or a
                // fragment in the rule is dropped before URI.equals compares the two.
                URI uri = normalizeUriUnchecked(URI.create(expression));
                return uri::equals;
            }

            case REGEXP: {
                // Regular-expression rules are case-sensitive and must match the entire URL
                // string, not just a part of it.
                Pattern pattern = Pattern.compile(expression);
                return input -> pattern.matcher(input.toString()).matches();
            }

            default:
                throw new RuntimeException("Unsupported item type");
        }
    }

    private static String createWildcardRegex(String rule) {
        String regex = rule;
        for (String escapeChar : WILDCARD_RULE_ESCAPE_CHARACTERS) {
            regex = regex.replaceAll("\\" + escapeChar, "\\\\" + escapeChar);
        }
        // A star between "://" and the path stays within the host, unless it ends a rule with no
        // path; any other star matches anything.
        int hostStart = regex.indexOf("://");
        if (hostStart < 0) {
            // With no "://" every star matches anything, so "*example*" becomes ".*example.*".
            return regex.replaceAll("\\*", ".*");
        }
        int pathStart = regex.indexOf('/', hostStart + 3);
        if (pathStart < 0) {
            pathStart = regex.endsWith("*") ? regex.length() - 1 : regex.length();
        }
        return regex.substring(0, pathStart).replaceAll("\\*", "[^/?]*") + regex.substring(pathStart).replaceAll("\\*", ".*");
    }

    private static URI normalizeUri(URI uri) throws URISyntaxException {
        if (uri.getScheme() == null) {
            throw new URISyntaxException(uri.toString(), "Expected scheme: " + uri, 0);
        }

        if (uri.getHost() == null) {
            // Position: scheme://<<here>>
            int index = uri.getScheme().length() + "://".length();
            throw new URISyntaxException(uri.toString(), "Expected host: " + uri, index);
        }

        // user info and fragment are dropped from the URI
        return uri.getUserInfo() == null && uri.getFragment() == null ? uri
                : new URI(uri.getScheme().toLowerCase(), null, uri.getHost().toLowerCase(), uri.getPort(),
                uri.getPath(), uri.getQuery(), null);
    }

    /**
     * Turns the checked exception into a field error on "expression" so it can be thrown from
     * getMatcher.
     */
    private static URI normalizeUriUnchecked(URI uri) {
        try {
            return normalizeUri(uri);
        } catch (URISyntaxException e) {
            throw new ValidationException("expression", e.getMessage());
        }
    }

    /**
     * Type is checked before expression, so a form missing both reports only the type error. An
     * expression that is blank or only whitespace counts as missing.
     */
    private void validateItemForm(WhitelistItemForm form) {
        if (form.getType() == null) {
            throw new ValidationException("type", "Required");
        }

        form.setExpression(StringUtils.trimToNull(form.getExpression()));
        String expression = form.getExpression();
        if (expression == null) {
            throw new ValidationException("expression", "Required");
        }

        // The matcher is built only to surface errors, and any failure becomes a field error
        // carrying the underlying message.
        try {
            getMatcher(form.getType(), expression);
        } catch (Exception e) {
            throw new ValidationException("expression", e.getMessage());
        }
    }

    /**
     * Copies id, type and expression from the stored item into a new DTO.
     */
    private WhitelistItemDto buildItem(WhitelistItem item) {
        WhitelistItemDto result = new WhitelistItemDto();
        result.setId(item.getID());
        result.setType(item.getType());
        result.setExpression(item.getExpression());
        return result;
    }
}
