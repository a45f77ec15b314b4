package com.soltevo.jalil_palermo;

/**
 * Told by AudioCacheMap whenever an entry changes, with the entry's key and its current state.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState newState);
}
