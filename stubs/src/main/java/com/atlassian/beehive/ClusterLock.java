// Stand-in for beehive's ClusterLock: a named lock shared by the cluster (lock()/unlock() from Lock).
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

public interface ClusterLock extends Lock {
}
