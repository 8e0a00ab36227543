// Part of the stand-in host: Jira's global permissions, granted to groups. Jira's own keys and the
// plug-in's <global-permission> keys are registered; the data file's grants are the start, and
// grants added at run time (the upgrade tasks) are kept in the database. SYSTEM_ADMIN implies
// ADMINISTER, as in Jira.
package host;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.GlobalPermissionType;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Option;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class HostPermissions implements GlobalPermissionManager {
    private final H2Database db;
    private final HostUsers users;
    private final Set<GlobalPermissionKey> registered = new LinkedHashSet<>();

    public HostPermissions(H2Database db, HostUsers users, HostData data, Collection<String> pluginKeys) {
        this.db = db;
        this.users = users;
        // Only these two Jira keys are registered, so Jira's other global permissions, such as USE
        // or USER_PICKER, give none from getGlobalPermission here, unlike Jira.
        registered.add(GlobalPermissionKey.ADMINISTER);
        registered.add(GlobalPermissionKey.SYSTEM_ADMIN);
        pluginKeys.forEach(key -> registered.add(GlobalPermissionKey.of(key)));
        db.withConnection(c -> c.createStatement().execute(
                "CREATE TABLE IF NOT EXISTS HOST_GLOBAL_PERMISSION (PERMISSION_KEY VARCHAR(255), GROUP_NAME VARCHAR(255),"
                        + " PRIMARY KEY (PERMISSION_KEY, GROUP_NAME))"));
        data.get("globalPermissions").getFieldNames().forEachRemaining(key ->
                HostData.texts(data.get("globalPermissions"), key).forEach(group -> grant(key, group)));
    }

    private boolean grant(String key, String group) {
        return db.withConnection(c -> {
            try (PreparedStatement st = c.prepareStatement(
                    "MERGE INTO HOST_GLOBAL_PERMISSION (PERMISSION_KEY, GROUP_NAME) KEY (PERMISSION_KEY, GROUP_NAME) VALUES (?, ?)")) {
                st.setString(1, key);
                st.setString(2, group);
                return st.executeUpdate() > 0;
            }
        });
    }

    @Override
    public boolean addPermission(GlobalPermissionType permissionType, String group) {
        return grant(permissionType.getGlobalPermissionKey().getKey(), group);
    }

    @Override
    public Option<GlobalPermissionType> getGlobalPermission(GlobalPermissionKey permissionKey) {
        return registered.contains(permissionKey) ? Option.some(new GlobalPermissionType(permissionKey)) : Option.none();
    }

    @Override
    public Collection<String> getGroupNamesWithPermission(GlobalPermissionKey permissionKey) {
        return db.withConnection(c -> {
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT GROUP_NAME FROM HOST_GLOBAL_PERMISSION WHERE PERMISSION_KEY = ? ORDER BY GROUP_NAME")) {
                st.setString(1, permissionKey.getKey());
                Set<String> groups = new LinkedHashSet<>();
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        groups.add(rs.getString(1));
                    }
                }
                return groups;
            }
        });
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        if (user == null) {
            return false;
        }
        Collection<String> groups = users.getGroupNamesForUser(user);
        if (getGroupNamesWithPermission(permissionKey).stream().anyMatch(groups::contains)) {
            return true;
        }
        return permissionKey.equals(GlobalPermissionKey.ADMINISTER) && hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
    }
}
