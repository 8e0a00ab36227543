// Stand-in for atlassian-cache's Cache API: only the members the plug-in calls.
package com.atlassian.cache;

public interface Cache<K, V> {
    /** The cached value, loaded through the cache's CacheLoader when absent. */
    V get(K key);

    void removeAll();
}
