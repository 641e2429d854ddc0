/*
 * Callback that AudioCacheMap calls after each status change, outside its lock.
 */
package com.valritia.song2020;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.ItemStatus itemStatus);
}
