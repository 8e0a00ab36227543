// Stand-in for atlassian-cache's CacheSettings: the limits a cache is created with; null means not set.
package com.atlassian.cache;

public final class CacheSettings {
    private final Long expireAfterAccess;
    private final Long expireAfterWrite;
    private final Integer maxEntries;
    private final Boolean remote;
    private final Boolean replicateViaInvalidation;

    CacheSettings(Long expireAfterAccess, Long expireAfterWrite, Integer maxEntries, Boolean remote,
                  Boolean replicateViaInvalidation) {
        this.expireAfterAccess = expireAfterAccess;
        this.expireAfterWrite = expireAfterWrite;
        this.maxEntries = maxEntries;
        this.remote = remote;
        this.replicateViaInvalidation = replicateViaInvalidation;
    }

    /** Milliseconds an entry lives after it was last read, or null. */
    public Long getExpireAfterAccess() {
        return expireAfterAccess;
    }

    /** Milliseconds an entry lives after it was written, or null. */
    public Long getExpireAfterWrite() {
        return expireAfterWrite;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }

    public Boolean getRemote() {
        return remote;
    }

    public Boolean getReplicateViaInvalidation() {
        return replicateViaInvalidation;
    }

    @Override
    public String toString() {
        return "CacheSettings[expireAfterAccess=" + expireAfterAccess + "ms, expireAfterWrite="
                + expireAfterWrite + "ms, maxEntries=" + maxEntries + ", remote=" + remote
                + ", replicateViaInvalidation=" + replicateViaInvalidation + "]";
    }
}
