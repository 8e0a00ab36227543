// Stand-in for atlassian-cache's CacheSettingsBuilder: builds CacheSettings.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/**
 * Collects cache limits in milliseconds and returns them from build() as CacheSettings, but lacks
 * the local(), flushable() and unflushable() setters that atlassian-cache's builder offers.
 */
public class CacheSettingsBuilder {
    private Long expireAfterAccess;
    private Long expireAfterWrite;
    private Integer maxEntries;
    private Boolean remote;
    private Boolean replicateViaInvalidation;

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        this.expireAfterAccess = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        this.expireAfterWrite = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        if (maxEntries <= 0) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettingsBuilder remote() {
        this.remote = Boolean.TRUE;
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        this.replicateViaInvalidation = Boolean.TRUE;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccess, expireAfterWrite, maxEntries, remote, replicateViaInvalidation);
    }
}
