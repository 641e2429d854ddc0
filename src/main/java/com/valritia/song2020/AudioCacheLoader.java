package com.valritia.song2020;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name before
 * answering LOADED.
 */
public class AudioCacheLoader extends CancellableIntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    void handle(final Intent intent) {
        final String filename = intent.getStringExtra("com.valritia.song2020.extra.FILENAME");
        try {
            final AudioCacheMap cacheMap = AudioCacheMap.load(this, filename);
            if (cancelled) {
                answer("CANCELLED", intent);
                return;
            }
            AudioCacheService.registerCache(filename, cacheMap);
            answer("LOADED", intent);
        } catch (final FileNotFoundException exc) {
            answer("FILE_NOT_FOUND", intent);
        } catch (final IOException exc) {
            answer("ERROR", intent);
        }
    }
}
