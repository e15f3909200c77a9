package com.mirator.ThahaAlJunayd;

/**
 * A party that keeps cache items and reports their status changes.
 */
public interface CacheRequest {

    /**
     * Told whenever the state of a cache item changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
