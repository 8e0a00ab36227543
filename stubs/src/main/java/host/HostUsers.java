// Part of the stand-in host: Jira's users, groups, application roles, the signed-in user of the
// current request, and each user's time zone and locale, from the data file.
package host;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;

public final class HostUsers implements UserManager, GroupManager, ApplicationRoleManager, JiraAuthenticationContext,
        TimeZoneManager, LocaleManager {
    record HostGroup(String name) implements Group {
        @Override
        public String getName() {
            return name;
        }
    }

    record HostRole(String key, Set<Group> groups) implements ApplicationRole {
        @Override
        public Set<Group> getGroups() {
            return groups;
        }
    }

    private final Map<String, HostUser> byKey = new LinkedHashMap<>();
    private final Map<String, HostUser> byName = new LinkedHashMap<>();
    private final Map<String, List<String>> members = new LinkedHashMap<>();
    private final Set<ApplicationRole> roles = new LinkedHashSet<>();
    private final ThreadLocal<ApplicationUser> loggedIn = new ThreadLocal<>();

    public HostUsers(HostData data) {
        for (JsonNode node : data.list("users")) {
            HostUser user = new HostUser(node);
            byKey.put(user.getKey(), user);
            byName.put(user.getName(), user);
        }
        for (JsonNode node : data.list("groups")) {
            members.put(node.get("name").asText(), HostData.texts(node, "users"));
        }
        for (JsonNode node : data.list("applicationRoles")) {
            roles.add(new HostRole(node.get("key").asText(), HostData.texts(node, "groups").stream()
                    .map(HostGroup::new).collect(Collectors.toCollection(LinkedHashSet::new))));
        }
    }

    public ApplicationUser getUserByName(String name) {
        return name == null ? null : byName.get(name);
    }

    public Collection<HostUser> getAllUsers() {
        return byKey.values();
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return userKey == null ? null : byKey.get(userKey);
    }

    @Override
    public Group getGroup(String groupName) {
        return members.containsKey(groupName) ? new HostGroup(groupName) : null;
    }

    @Override
    public Collection<String> getGroupNamesForUser(ApplicationUser user) {
        return user == null ? List.of() : getGroupNamesForUser(user.getName());
    }

    @Override
    public Collection<String> getGroupNamesForUser(String userName) {
        return members.entrySet().stream()
                .filter(it -> it.getValue().contains(userName))
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<ApplicationRole> getRoles() {
        return roles;
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return loggedIn.get();
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        if (user == null) {
            loggedIn.remove();
        } else {
            loggedIn.set(user);
        }
    }

    @Override
    public Locale getLocale() {
        return getLocaleFor(getLoggedInUser());
    }

    @Override
    public Locale getLocaleFor(ApplicationUser user) {
        // A null user or any user not loaded from the data file gets a fixed Locale.US here,
        // whereas Jira falls back to its configured default locale.
        return user instanceof HostUser ? ((HostUser) user).locale : Locale.US;
    }

    @Override
    public TimeZone getTimeZoneforUser(ApplicationUser user) {
        return user instanceof HostUser ? ((HostUser) user).timeZone : getDefaultTimezone();
    }

    @Override
    public TimeZone getLoggedInUserTimeZone() {
        return getTimeZoneforUser(getLoggedInUser());
    }

    @Override
    public TimeZone getDefaultTimezone() {
        // The JVM's default zone is returned as is, whereas Jira returns the default user time
        // zone set in its configuration.
        return TimeZone.getDefault();
    }
}
