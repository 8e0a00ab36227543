// Stand-in for Jira's GlobalPermissionType: a registered global permission, named by its key.
package com.atlassian.jira.permission;

import java.util.Objects;

public final class GlobalPermissionType {
    private final GlobalPermissionKey globalPermissionKey;

    /**
     * Takes only a key here, while Jira's GlobalPermissionType also carries name and description
     * i18n keys and an anonymous-allowed flag, which this stub lacks.
     */
    public GlobalPermissionType(GlobalPermissionKey globalPermissionKey) {
        this.globalPermissionKey = Objects.requireNonNull(globalPermissionKey, "globalPermissionKey");
    }

    public GlobalPermissionKey getGlobalPermissionKey() {
        return globalPermissionKey;
    }

    public String getKey() {
        return globalPermissionKey.getKey();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlobalPermissionType
                && globalPermissionKey.equals(((GlobalPermissionType) o).globalPermissionKey);
    }

    @Override
    public int hashCode() {
        return globalPermissionKey.hashCode();
    }

    @Override
    public String toString() {
        return globalPermissionKey.toString();
    }
}
