// Part of the stand-in host: atlassian-cache over Guava's loading cache (expiry after access and
// after write, most entries, removeAll) and beehive's cluster locks (one JVM lock per name).
package host;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class HostCaches implements CacheManager, ClusterLockService {
    private static final class HostLock extends ReentrantLock implements ClusterLock {
    }

    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();
    private final Map<String, ClusterLock> locks = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, it -> {
            CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
            if (settings.getExpireAfterAccess() != null) {
                builder.expireAfterAccess(settings.getExpireAfterAccess(), TimeUnit.MILLISECONDS);
            }
            if (settings.getExpireAfterWrite() != null) {
                builder.expireAfterWrite(settings.getExpireAfterWrite(), TimeUnit.MILLISECONDS);
            }
            if (settings.getMaxEntries() != null) {
                builder.maximumSize(settings.getMaxEntries());
            }
            LoadingCache<K, V> cache = builder.build(com.google.common.cache.CacheLoader.from(loader::load));
            return new Cache<K, V>() {
                @Override
                public V get(K key) {
                    return cache.getUnchecked(key);
                }

                @Override
                public void removeAll() {
                    cache.invalidateAll();
                }
            };
        });
    }

    @Override
    public ClusterLock getLockForName(String lockName) {
        // Each name maps to a ReentrantLock that lives only in this JVM, so two host processes
        // sharing one database never exclude each other, unlike beehive's cluster locks, which
        // hold across nodes.
        return locks.computeIfAbsent(lockName, it -> new HostLock());
    }
}
