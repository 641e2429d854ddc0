package com.valritia.song2020;

/**
 * One entry of an AudioCacheMap: where the URI's file is, its size, whether that file is merged
 * into the cache, and the download status.
 */
public class CacheItem {
    public enum ItemStatus { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    String path = "";
    int size;
    boolean merged;
    ItemStatus status = ItemStatus.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
