// Stand-in for atlassian-cache's CacheManager API: only the members the plug-in calls.
package com.atlassian.cache;

public interface CacheManager {
    /** The named cache (created on first use) that loads missing values through the loader. */
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
