/*
 * Handles only the SET_DOWNLOADED action; any other action returns without an answer. After a
 * cancel check it prefers the map registered under the filename, so a live map sees the change,
 * and otherwise loads the file from disk. Path, merged flag and status are set in turn, then the
 * whole map is saved.
 */
package com.valritia.song2020;

import android.content.Intent;

import com.valritia.song2020.CacheItem.ItemStatus;

import java.io.IOException;

/**
 * Records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map,
 * else the file) and saves that file.
 */
public class AudioCacheUpdater extends CancellableIntentService {
    private static final String EXTRA = "com.valritia.song2020.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    void handle(final Intent intent) {
        if (!"com.valritia.song2020.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        if (cancelled) {
            answer("CANCELLED", intent);
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        try {
            // A map loaded here is not registered, so it is used only for this save and then
            // dropped.
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                cacheMap = AudioCacheMap.load(this, filename);
            }
            cacheMap.setItemPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cacheMap.setItemMerged(key, true);
            // A freshly loaded map has no statusListener, so only a registered map reports this
            // change.
            cacheMap.setItemStatus(key, ItemStatus.DOWNLOADED);
            cacheMap.save(this, filename);
            answer("SAVED", intent);
        } catch (final IOException exc) {
            answer("ERROR", intent);
        }
    }
}
