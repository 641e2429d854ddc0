package com.valritia.song2020;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.valritia.song2020.CacheItem.ItemStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URI to CacheItem, least recently used first. Past capacity the least recently
 * used item is dropped and, if its file was merged into the cache, that file is deleted and
 * reported to cacheListener. The service's thread and the background services both use a map, so
 * every access holds its lock. Saved as a private file with one line an item: URI, path, size,
 * merged and status, separated by tabs.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheListener {
        void onFileDeleted(String fromUri, String filePath, boolean success);
    }

    volatile CacheListener cacheListener;
    volatile StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final CacheListener cacheListener) {
        this.cacheListener = cacheListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                final CacheItem item = eldest.getValue();
                final CacheListener listener = AudioCacheMap.this.cacheListener;
                if (item.merged) {
                    final File file = new File(item.path);
                    final boolean success = file.delete() || !file.exists();
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), item.path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The item for fromUri, added as the most recently used if the map doesn't hold it.
     */
    private CacheItem item(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isKnown(final String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(final String fromUri) {
        return getItem(fromUri).merged;
    }

    public synchronized String getItemPath(final String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized void setItemPath(final String fromUri, final String path) {
        item(fromUri).path = path;
    }

    public synchronized void setItemMerged(final String fromUri, final boolean merged) {
        item(fromUri).merged = merged;
    }

    public synchronized void setItemSize(final String fromUri, final int size) {
        item(fromUri).size = size;
    }

    public void setItemStatus(final String fromUri, final ItemStatus status) {
        synchronized (this) {
            item(fromUri).status = status;
        }
        onStatusChanged(fromUri, status);
    }

    public void setItemSizeAndStatus(final String fromUri, final int size, final ItemStatus status) {
        synchronized (this) {
            final CacheItem item = item(fromUri);
            item.size = size;
            item.status = status;
        }
        onStatusChanged(fromUri, status);
    }

    private void onStatusChanged(final String fromUri, final ItemStatus status) {
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * A fixed folder on the device's storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    public String getDownloadPath(final String fromUri) {
        return new File(getDirectory(), getFileName(fromUri)).getAbsolutePath();
    }

    /**
     * The URI's last path segment, after the URI's hash so that equal names from other URIs don't
     * share a file.
     */
    public String getFileName(final String fromUri) {
        final String name = Uri.parse(fromUri).getLastPathSegment();
        return Integer.toHexString(fromUri.hashCode()) + "_" + (name != null ? name : "");
    }

    /**
     * Adds other's items, which replace this map's items for the same URI. The items are shared,
     * as the other map is dropped after a merge.
     */
    public void mergeFrom(final AudioCacheMap other) {
        final Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    synchronized void save(final Context context, final String filename) throws IOException {
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.merged + "\t" + item.status.name() + "\n");
            }
        }
    }

    /**
     * Throws FileNotFoundException when the file is missing, IOException when it can't be read.
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                final String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Not a cache line in " + filename + ": " + line);
                }
                final CacheItem item = cacheMap.item(fields[0]);
                item.path = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.merged = Boolean.parseBoolean(fields[3]);
                item.status = ItemStatus.valueOf(fields[4]);
            }
        } catch (final IllegalArgumentException exc) {
            throw new IOException("Not a cache file: " + filename, exc);
        }
        return cacheMap;
    }
}
