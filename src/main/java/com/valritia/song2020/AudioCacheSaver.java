/*
 * Runs each save request as a foreground service. It checks for a cancel after looking up the map
 * and before writing, then answers CANCELLED, SAVED or ERROR.
 */
package com.valritia.song2020;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered as FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends CancellableIntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    void handle(final Intent intent) {
        final String filename = intent.getStringExtra("com.valritia.song2020.extra.FILENAME");
        // A missing registration gives null, which below becomes an IOException so that it shares
        // the ERROR answer with a failed write.
        final AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cancelled) {
            answer("CANCELLED", intent);
            return;
        }
        try {
            if (cacheMap == null) {
                throw new IOException("No cache registered as " + filename);
            }
            cacheMap.save(this, filename);
            answer("SAVED", intent);
        } catch (final IOException exc) {
            answer("ERROR", intent);
        }
    }
}
