/*
 * Snapshots a saved quick filter for migration: its ID, its owner's user key, its name, its query
 * text and the names of the groups it is shared with. create maps the model's shares array to
 * those group names. The no-arg constructor and setters let a JSON mapper rebuild the bean.
 */
package galravio.calendar.dto.migration.quickFilter;

import galravio.calendar.model.QuickFilter;
import galravio.calendar.model.QuickFilterShare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class MigrationQuickFilter {
    private Long serverId;
    private String userKey;
    private String name;
    private String query;
    private List<String> shareGroups;

    public static MigrationQuickFilter create(QuickFilter filter) {
        // A null shares array yields an empty list, so create never leaves shareGroups null. Each
        // share contributes its group name, so two shares with one group give two equal entries.
        List<String> shares;
        if (filter.getShares() != null) {
            shares = Arrays.stream(filter.getShares()).map(QuickFilterShare::getGroup).collect(Collectors.toList());
        } else {
            shares = new ArrayList<>();
        }
        // The cast widens the filter ID to long before it is boxed into serverId.
        return new MigrationQuickFilter((long) filter.getID(), filter.getUserKey(), filter.getName(), filter.getQuery(), shares);
    }

    /**
     * Stores the given list reference without copying it.
     */
    public MigrationQuickFilter(Long serverId, String userKey, String name, String query, List<String> shareGroups) {
        this.serverId = serverId;
        this.userKey = userKey;
        this.name = name;
        this.query = query;
        this.shareGroups = shareGroups;
    }

    public MigrationQuickFilter() {
    }

    public Long getServerId() {
        return serverId;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public List<String> getShareGroups() {
        return shareGroups;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setShareGroups(List<String> shareGroups) {
        this.shareGroups = shareGroups;
    }
}
