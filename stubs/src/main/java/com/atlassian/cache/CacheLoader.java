// Stand-in for atlassian-cache's CacheLoader: computes the value of a key missing from a Cache.
package com.atlassian.cache;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface CacheLoader<K, V> {
    @Nonnull
    V load(@Nonnull K key);
}
