// Stand-in for beehive's ClusterLockService API: only the members the plug-in calls.
package com.atlassian.beehive;

public interface ClusterLockService {
    /** The lock of that name; the same name always gives the same lock. */
    ClusterLock getLockForName(String lockName);
}
