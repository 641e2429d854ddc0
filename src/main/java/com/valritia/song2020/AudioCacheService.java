/*
 * Keeps one current audio cache map, which links audio URIs to cached files, and downloads missing
 * URIs into that map's directory by starting a separate FileDownloader service. Each started
 * download is tracked in a pending set and an active count, and a foreground notification stays up
 * until the count drops back to zero. Loading and saving of named cache files are handed to
 * AudioCacheLoader and AudioCacheSaver. Their results come back as local broadcasts to the inner
 * receivers, which update the map, the in-progress filenames and the change and save timestamps. A
 * static registry of maps by filename lets those services and this one reach the same map
 * instances. Item status changes, downloads, deletions, loads and errors are sent on as local
 * broadcasts under AudioCache action names.
 */
package com.valritia.song2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valritia.song2020.AudioCacheMap.CacheListener;
import com.valritia.song2020.CacheItem.ItemStatus;
import com.valritia.song2020.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance, and started clients send action
 * intents that onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements CacheCallback {
    /**
     * Capacity given to every AudioCacheMap this service creates, and exposed to other classes
     * through getDefaultCapacity.
     */
    private final static int DEFAULT_CAPACITY = 1024;

    /**
     * Filename of the cache whose map is cacheMap, set by switchCache and empty until then.
     * SAVE_CACHE and LOAD_CACHE fall back to it when they name no file. Each download intent
     * carries it, so a downloader result can be matched to the cache that asked for it.
     */
    String currentFilename = "";
    /**
     * When non-empty, each saver result (saved, cancelled or error) starts loading this file and
     * then clears it. startLoading and a plain load result for the same name also clear it.
     */
    private String queuedFilename = "";

    /**
     * Set only from saveStartTime when a save succeeds, so it marks when that save began rather
     * than when it ended.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change and after a load or merge. isChangedSinceSave compares
     * it with lastSaveTime, and both start at zero, so a fresh service counts as unchanged.
     */
    private long lastChangeTime;
    /**
     * When the pending save started. A successful save stamps lastSaveTime with it, so a change
     * made while the saver runs still counts as unsaved.
     */
    private long saveStartTime;

    /**
     * Name of the save now running, used so startSave refuses a second save of the same file until
     * a saver result for it arrives. It is reset to an empty string in onCreate and onDestroy, so
     * equals checks against it never meet null once the saver receiver is set up.
     */
    private String pendingSaveFilename;
    /**
     * Name of the load now running. startLoading skips a repeat request for it, and only loader
     * results for this name end the load.
     */
    private String loadingFilename;

    /**
     * Created in onCreate, and every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * A null receiver means it is not registered. onCreate registers only the null ones, and
     * onDestroy unregisters each one and sets it back to null.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Created once and reused, so progress updates and restarts change the same notification
     * rather than building new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised once for each download this service starts, and lowered by each finish, cancel or
     * error event it counts. When the count reaches zero it is clamped at zero, any unsaved
     * changes are saved and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * URIs with a download started here or reported as downloading. The set is dropped to null
     * whenever it empties, so lookups go through isPendingDownload, which treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional outside listener; statusListener forwards each status change to it when it is
     * non-null.
     */
    private StatusListener listener;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Calling startForeground again with the same notification id replaces the current
     * notification, so each new download both counts itself and refreshes what is shown.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Reports deletions made by the map: success sends DELETED with the URI and path, and failure
     * sends ERROR with a message naming the file.
     */
    private CacheListener cacheListener = new CacheListener() {
        @Override
        public final void onFileDeleted(final String fromUri, final String filePath, final boolean success) {
            if (success) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built during field initialization, before statusListener below has been assigned, so
     * onCreate attaches statusListener afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, cacheListener);

    /**
     * Stamps lastChangeTime first, so any item status change marks the cache as unsaved for the
     * next saveIfChanged. It then broadcasts STATUS_CHANGE with the status name and URI, and
     * forwards the change to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String fromUri, final ItemStatus itemStatus) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.valritia.song2020.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.valritia.song2020.extra.STATUS", itemStatus.name());
            intent.putExtra("com.valritia.song2020.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, itemStatus);
            }
        }
    };

    /**
     * Static, so a map registered here stays reachable by name through getCache from any class in
     * the process and outlives a single service instance. It stays null until the first
     * registration.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null or empty filename is ignored, and a null map removes the entry for that name; for
     * example, registerCache("a", null) drops "a". The map is created lazily as a
     * ConcurrentHashMap.
     */
    public static final void registerCache(final String filename, final AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (audioCacheMap != null) {
                caches.put(filename, audioCacheMap);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Stores a true flag under "notfound_" plus the filename in this service's private
     * preferences. apply() writes it in the background, and null or empty filenames store nothing.
     */
    private static final void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename so it can be found through getCache by that name;
     * only the filename travels in the intent. saveStartTime is taken here so that changes made
     * while the saver runs stay newer than the save. A second save of the same name is refused
     * while one is pending, but a save of a different name replaces pendingSaveFilename.
     */
    private final void startSave(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(pendingSaveFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra("com.valritia.song2020.extra.FILENAME", filename);
            pendingSaveFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * is unknown.
     */
    public static final AudioCacheMap getCache(final String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * This and the next two setters pass the call to the current map and do nothing once onDestroy
     * has cleared it.
     */
    public final void setItemSize(final String fromUri, final int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(fromUri, size);
        }
    }

    public final void setItemSizeAndStatus(final String fromUri, final int size, final CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemSizeAndStatus(fromUri, size, status);
        }
    }

    public final void setItemStatus(final String fromUri, final CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    /**
     * With an empty currentFilename, startSave rejects the name, so nothing is saved until a cache
     * has been switched to.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSave(currentFilename, cacheMap);
        }
    }

    void save(final String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Like the other broadcast helpers below, this adds CATEGORY_DEFAULT so that receivers
     * filtering on that category, as this service's own filters do, will match.
     */
    void broadcastDownloaded(final String fromUri, final String toFile) {
        final Intent intent = new Intent();
        intent.setAction("com.valritia.song2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valritia.song2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.valritia.song2020.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String fromUri, final String toFile) {
        final Intent intent = new Intent();
        intent.setAction("com.valritia.song2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valritia.song2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.valritia.song2020.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toFile) {
        final Intent intent = new Intent();
        intent.setAction("com.valritia.song2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valritia.song2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.valritia.song2020.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.valritia.song2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valritia.song2020.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.valritia.song2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valritia.song2020.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, so receivers cannot tie it to any item.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.valritia.song2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valritia.song2020.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(final String fromUri, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.valritia.song2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valritia.song2020.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.valritia.song2020.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered under the name, a fresh map is registered and loaded from disk, and a
     * later plain LOADED result for the current file calls this again with forceMerge true. With a
     * registered map, that map is adopted and given this service's listeners. When forceMerge is
     * set and the map differs from the current one, the current entries are merged into it first.
     * currentFilename changes in both cases.
     */
    void switchCache(final String filename, final boolean forceMerge) {
        final AudioCacheMap newCacheMap = getCache(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, cacheListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            startLoading(filename);
        } else {
            newCacheMap.cacheListener = cacheListener;
            newCacheMap.statusListener = statusListener;
            if (forceMerge && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * A null or empty name, or the name already loading, is ignored. Loads use plain startService,
     * while saves and updates use startForegroundService.
     */
    void startLoading(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valritia.song2020.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Same as download with no forced reload and no autoplay; the result has the same meaning.
     */
    public final boolean enqueueDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * The channel id must match the channel onCreate creates on Android O and later.
     * Only-alert-once and ongoing keep frequent progress updates quiet and stop the user from
     * dismissing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or a null set, so callers need no null checks of their own.
     */
    boolean isPendingDownload(final String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true when the URI is already pending, when a download was started, or when a usable
     * copy is cached. It returns false with no map, an empty URI, or no network when a download is
     * needed. A download is needed when forceReload is set, when the URI is not cached, or when
     * its recorded file no longer exists on disk.
     */
    public final boolean download(final String fromUri, final boolean forceReload, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (forceReload || !cacheMap.isCached(fromUri) || !new File(cacheMap.getItemPath(fromUri)).exists()) {
                if (NetworkStatus.isAvailable()) {
                    // Setting QUEUED goes through statusListener, so starting a download also
                    // marks the cache as changed.
                    cacheMap.setItemStatus(fromUri, ItemStatus.QUEUED);
                    // Makes sure the cache directory exists before the downloader writes to it;
                    // the result of mkdirs is not checked.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The target path is stored in the map before the downloader starts, so
                    // getItemPath already answers with it while the download is running.
                    final String toPath = cacheMap.getDownloadPath(fromUri);
                    cacheMap.setItemPath(fromUri, toPath);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.valritia.song2020.extra.FROM_URI", fromUri);
                    intent.putExtra("com.valritia.song2020.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                    intent.putExtra("com.valritia.song2020.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.valritia.song2020.extra.AUTOPLAY", autoplay);
                    // The cache name lets FileDownloaderReceiver tell whether the result belongs
                    // to the current cache or must be sent to AudioCacheUpdater for another file.
                    intent.putExtra("com.valritia.song2020.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.valritia.song2020.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.valritia.song2020.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.valritia.song2020.extra.OVERWRITE", false);
                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.valritia.song2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(intent);
                    // Marked as pending after the downloader has been started, and counted by
                    // startForegroundNotification. The shared builder's text is reset so a file
                    // name left over from an earlier progress update is not shown.
                    addPendingDownload(fromUri);
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    return true;
                }
            } else {
                // Already cached and present on disk: no download starts, the item is set to READY
                // and ALREADY_IN_CACHE carries its path.
                cacheMap.setItemStatus(fromUri, ItemStatus.READY);
                broadcastAlreadyInCache(fromUri, cacheMap.getItemPath(fromUri));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Needs both network availability and a cached entry; otherwise it returns false. It returns
     * true once those hold, even when the path is empty and nothing is done. A file already
     * missing from disk only resets the item to not merged and READY. An existing file is deleted
     * by a FileDeleteTask, and its callback later resets the item and broadcasts DELETED, or
     * broadcasts ERROR on failure.
     */
    public final boolean deleteCacheFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkStatus.isAvailable() && cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getItemPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        final DeleteCallback callback = new DeleteCallback() {
                            @Override
                            public final void onComplete(final boolean success) {
                                if (success) {
                                    cacheMap.setItemMerged(fromUri, false);
                                    cacheMap.setItemStatus(fromUri, ItemStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        new FileDeleteTask(callback).execute(path);
                    } else {
                        cacheMap.setItemMerged(fromUri, false);
                        cacheMap.setItemStatus(fromUri, ItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Answers with the map's isKnown, or false without a map.
     */
    public final boolean isItemDownloaded(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isKnown(fromUri);
        }
        return false;
    }

    public final boolean isItemCached(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final void setItemMerged(final String fromUri, final boolean isMerged) {
        if (cacheMap != null) {
            cacheMap.setItemMerged(fromUri, isMerged);
        }
    }

    public final String getItemPath(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fromUri);
        }
        return "";
    }

    /**
     * Returns an empty string without a map, like getItemPath.
     */
    public final String getItemFileName(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }

    /**
     * Example: a change at 1000 ms, then a save that started at 1200 ms and succeeded, gives 1000
     * > 1200, which is false. A further change at 1300 ms while that save ran gives 1300 > 1200,
     * so the cache still counts as changed.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles FileDownloader broadcasts. Each branch acts only when the result carries the current
     * cache's name or the current map knows the URI, and DOWNLOADED also forwards results for
     * other caches to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String whichCache = intent.getStringExtra("com.valritia.song2020.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such results are handled only for URIs the
            // current map knows.
            final boolean isCurrentCache = whichCache != null && whichCache.equals(currentFilename);

            // This branch sits outside the if/else chain below, but its action matches none of
            // those branches. Adding the URI as pending also covers downloads this service did not
            // start, so their later finish events update the count and the notification.
            if ("com.valritia.song2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valritia.song2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isKnown(fromUri)) {
                        final String toPath = intent.getStringExtra("com.valritia.song2020.extra.TO_PATH");
                        cacheMap.setItemStatus(fromUri, ItemStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.valritia.song2020.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.valritia.song2020.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.valritia.song2020.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.valritia.song2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valritia.song2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isKnown(fromUri)) {
                        final String toPath = intent.getStringExtra("com.valritia.song2020.extra.TO_PATH");
                        // The item is marked merged and DOWNLOADED, which also stamps
                        // lastChangeTime through statusListener.
                        cacheMap.setItemMerged(fromUri, true);
                        cacheMap.setItemStatus(fromUri, ItemStatus.DOWNLOADED);
                        // Autoplay fires the PendingIntent taken from the result; if it has been
                        // cancelled, the exception is swallowed and nothing else happens.
                        final boolean autoplay = intent.getBooleanExtra("com.valritia.song2020.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.valritia.song2020.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (final PendingIntent.CanceledException exc) {
                                    // the autoplay target is gone, nothing to start
                                }
                            }
                        }
                        // Worked out before the URI leaves the pending set, because once it is
                        // removed isPendingDownload would answer false.
                        final boolean updateUi = isCurrentCache || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads that belong to the current cache or were pending lower
                        // the count. The save runs before the foreground notification is removed,
                        // while the service is still in the foreground.
                        if (updateUi) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every result tagged with another cache, whether or not the branch
                    // above ran. The original extras plus cache name, key and path go to
                    // AudioCacheUpdater, and its reply arrives at AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) { // update the downloaded audio cache map when it is not the current one.
                        final String toPath = intent.getStringExtra("com.valritia.song2020.extra.TO_PATH");
                        if (whichCache != null && whichCache.length() > 0 && fromUri != null && fromUri.length() > 0) {
                            if (toPath != null && toPath.length() > 0) {
                                final Intent updaterServiceIntent = new Intent("com.valritia.song2020.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                updaterServiceIntent.putExtras(intent.getExtras());
                                updaterServiceIntent.putExtra("com.valritia.song2020.extra.AUDIO_CACHE_FILENAME", whichCache);
                                updaterServiceIntent.putExtra("com.valritia.song2020.extra.KEY", fromUri);
                                updaterServiceIntent.putExtra("com.valritia.song2020.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterServiceIntent);
                            }
                        }
                    }
                }
            } else if ("com.valritia.song2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valritia.song2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isKnown(fromUri)) {
                        // Both sizes default to 0 when missing and are narrowed to int by the
                        // casts, because setProgress takes ints.
                        final long downloadSize = intent.getLongExtra("com.valritia.song2020.extra.PROGRESS_BYTES", 0);
                        final long totalSize = intent.getLongExtra("com.valritia.song2020.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.valritia.song2020.extra.TO_PATH");
                        // Keeps only the last path part: "/cache/a/song.mp3" becomes "song.mp3". A
                        // backslash is looked for only when there is no slash, and a path with
                        // neither separator is used whole.
                        String fileName;
                        if (toPath != null) {
                            fileName = toPath;
                            int fileNameStartAt = toPath.lastIndexOf('/');
                            if (fileNameStartAt < 0) {
                                fileNameStartAt = toPath.lastIndexOf('\\');
                            }
                            if (fileNameStartAt >= 0) {
                                fileName = fileName.substring(fileNameStartAt + 1);
                            }
                        } else {
                            fileName = "";
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalSize, (int) downloadSize, false)
                                .build();
                        // Posted under the foreground notification's id, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.valritia.song2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valritia.song2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isKnown(fromUri)) {
                        // Unlike DOWNLOADED, the URI leaves the pending set only inside the
                        // updateUi branch.
                        cacheMap.setItemStatus(fromUri, ItemStatus.CANCELLED);
                        final boolean updateUi = isCurrentCache || isPendingDownload(fromUri);
                        if (updateUi) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.valritia.song2020.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valritia.song2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isKnown(fromUri)) {
                        cacheMap.setItemStatus(fromUri, ItemStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.valritia.song2020.extra.ERROR_MESSAGE");
                        // With a message, the message and URI are sent on in ERROR; without one,
                        // the generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.valritia.song2020.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.valritia.song2020.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.valritia.song2020.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        final boolean updateUi = isCurrentCache || isPendingDownload(fromUri);
                        if (updateUi) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results naming pendingSaveFilename, so results for other names are ignored.
     * Every outcome clears the pending save and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valritia.song2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.valritia.song2020.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // Uses the save's start time, so changes made while the saver ran stay newer
                    // and are saved again later.
                    lastSaveTime = saveStartTime;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valritia.song2020.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.valritia.song2020.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.valritia.song2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.valritia.song2020.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.valritia.song2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valritia.song2020.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Results flagged MERGE_AND_DELETE are merge requests, and
     * the others are plain loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valritia.song2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.valritia.song2020.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // For a merge, the map registered under the loaded file takes in the current
                    // map's entries and becomes the current map, registered under currentFilename.
                    // The source file is then deleted, flagged as not found and removed from the
                    // registry. Nothing happens when the loaded file is the current one or has no
                    // registered map.
                    if (intent.getBooleanExtra("com.valritia.song2020.extra.MERGE_AND_DELETE", false)) {
                        boolean mergedAndDeleted = false;
                        if (!filename.equals(currentFilename)) {
                            final AudioCacheMap fileCache = getCache(filename);
                            if (fileCache != null) {
                                fileCache.cacheListener = cacheListener;
                                fileCache.statusListener = statusListener;
                                if (fileCache != cacheMap && cacheMap != null) {
                                    fileCache.mergeFrom(cacheMap);
                                }
                                cacheMap = fileCache;
                                registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    final DeleteCallback callback = new DeleteCallback() {
                                        @Override
                                        public final void onComplete(final boolean success) {
                                            // the merged file is deleted in the background, nothing to report
                                        }
                                    };
                                    new FileDeleteTask(callback).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        // Stamping a change makes the merged result count as unsaved, so the next
                        // saveIfChanged writes it under the current filename.
                        if (mergedAndDeleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still the current one, so
                        // results for a file switched away from are dropped. Any answer for the
                        // loading file ends its load, so the file can be loaded again.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.valritia.song2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.valritia.song2020.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.valritia.song2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.valritia.song2020.extra.FILENAME");
                if (intent.getBooleanExtra("com.valritia.song2020.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.valritia.song2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valritia.song2020.extra.FILENAME");
                if (!intent.getBooleanExtra("com.valritia.song2020.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a cache other than the
     * current one. Only URIs still pending here change the pending set and the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Autoplay fires here as well, and DOWNLOADED is broadcast whether or not the URI was
            // pending; only the bookkeeping differs.
            if ("com.valritia.song2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valritia.song2020.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.valritia.song2020.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.valritia.song2020.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.valritia.song2020.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException exc) {
                                // the autoplay target is gone, nothing to start
                            }
                        }
                    }

                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.valritia.song2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valritia.song2020.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.valritia.song2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valritia.song2020.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager, the notification channel and the current map's listener, then
     * registers the four receivers. Each receiver is registered only while its field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later need the channel before any notification can be posted on it. It is
        // low importance, hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY sentinel, then attaches statusListener, which was
        // still null when the field initializer built the first map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, cacheListener);
        }
        cacheMap.statusListener = statusListener;

        if (fileDownloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valritia.song2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valritia.song2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valritia.song2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valritia.song2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valritia.song2020.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valritia.song2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valritia.song2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valritia.song2020.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Cleared when the saver receiver is registered, so a stale name cannot block the
            // first save.
            pendingSaveFilename = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valritia.song2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valritia.song2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valritia.song2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valritia.song2020.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valritia.song2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valritia.song2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valritia.song2020.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Every start intent must carry an action, since it is dereferenced at once. START_NOT_STICKY
     * means the system does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.valritia.song2020.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.valritia.song2020.AudioCache.action.SAVE_CACHE")) {
            // Falls back to the current filename; if both are empty, startSave ignores the
            // request.
            String filename = intent.getStringExtra("com.valritia.song2020.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.valritia.song2020.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing has changed since the last successful
            // save.
            if (!onlyIfChanged || isChangedSinceSave()) {
                save(filename);
            }
        } else if (action.equals("com.valritia.song2020.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valritia.song2020.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);
        } else if (action.equals("com.valritia.song2020.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.valritia.song2020.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes download's forceReload flag.
            final String fromUri = intent.getStringExtra("com.valritia.song2020.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.valritia.song2020.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.valritia.song2020.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.valritia.song2020.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.valritia.song2020.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.valritia.song2020.extra.FROM_URI");
            deleteCacheFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so saver results no longer reach this instance.
     * pendingSaveFilename is cleared before saveIfChanged, so a save of the same file can still
     * start. The map's listeners are then detached, because a registered map can outlive the
     * service in the static registry.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.cacheListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Removing the task starts no save here; unsaved changes are saved only when onDestroy runs.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
