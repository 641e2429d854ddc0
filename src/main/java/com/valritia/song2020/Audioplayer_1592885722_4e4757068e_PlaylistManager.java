/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a playlist file and checks its age. On
 * success it becomes the static current playlist. An expand rebuilds the current playlist from
 * four string-array resources and can then save the result, while a save writes the current
 * playlist to a named file. Each step records a LoadStatus both in a field and in private shared
 * preferences, which readStatus and the is* helpers read. Cancel intents are acted on in
 * onStartCommand on the main thread, which flags the service, cancels the file store or expander
 * the worker is using, and stops the service.
 */
package com.valritia.song2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist loading in a background thread.
 */
public class Audioplayer_1592885722_4e4757068e_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.valritia.song2020.Audioplayer_1592885722_4e4757068e.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.valritia.song2020.Audioplayer_1592885722_4e4757068e.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.valritia.song2020.Audioplayer_1592885722_4e4757068e.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.valritia.song2020.Audioplayer_1592885722_4e4757068e.PlaylistManager.action.CANCEL";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valritia.song2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.valritia.song2020.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_FILENAME = "com.valritia.song2020.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = "com.valritia.song2020.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valritia.song2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valritia.song2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valritia.song2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_PREFERENCES = "com.valritia.song2020.Audioplayer_1592885722_4e4757068e.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.valritia.song2020.Audioplayer_1592885722_4e4757068e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valritia.song2020.Audioplayer_1592885722_4e4757068e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.valritia.song2020.Audioplayer_1592885722_4e4757068e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valritia.song2020.Audioplayer_1592885722_4e4757068e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.valritia.song2020.Audioplayer_1592885722_4e4757068e.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.valritia.song2020.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.valritia.song2020.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Written by the worker thread and read on the main thread in onDestroy, hence volatile;
	 * broadcastError copies its current name into each error broadcast.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds whichever file store the worker last created for a load or save, so the main thread
	 * can mark it CANCELLED mid-operation.
	 */
	private volatile Playlist.PlaylistFile fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand and checked by the worker before reporting a
	 * load or starting an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of the service and by the static accessors; load
	 * and expand replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1592885722_4e4757068e_PlaylistManager() {
		super("Audioplayer_1592885722_4e4757068e_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592885722_4e4757068e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the file however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the file store is left untouched, so the write can finish
		// even as the service is destroyed; loads are still cancelled.
		if (status != LoadStatus.SAVING) {
			if ((fileStore != null) &&
					((fileStore.state == Playlist.PlaylistFile.FileState.LOADING) || (fileStore.state == Playlist.PlaylistFile.FileState.SAVING))) {
				fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if ((expander != null) &&
				((expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) || (expander.state == Playlist.PlaylistExpander.ExpanderState.STARTING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 24 * 3,600,000 = 86,400,000 ms, one day.
				final long maxLifetime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600000L);

				// A null or empty name sets ERROR_LOADING and sends an error broadcast with no
				// filename extra, since broadcastError skips null values.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxLifetime);

					// The result is reported only if no cancel arrived, the file store is missing
					// or not complete, and no expander was cancelled; otherwise the load is
					// reported as CANCELLED_LOADING.
					if (!cancelled && (fileStore == null || !fileStore.isComplete()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							onPlaylistLoaded(playlist, filename);
						} else {
							// A null playlist here means loadPlaylist set NOT_FOUND, STALE or
							// ERROR_LOADING, and that status name travels in the NOT_LOADED
							// broadcast instead of an error broadcast.
							final Intent status = new Intent();
							status.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							status.addCategory(Intent.CATEGORY_DEFAULT);
							status.putExtra(EXTRA_STATUS, this.status.name());
							status.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(status);
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				// Copying the static into a local keeps the whole expand working on one playlist
				// even if setCurrentPlaylist runs meanwhile.
				final Playlist list = currentPlaylist;

				if (list != null) {
					// Kept so that every error broadcast below can name the playlist being
					// expanded.
					final String listId = list.id;
					final Playlist result;
					final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String target = intent.getStringExtra(EXTRA_FILENAME);
					// With no filename extra the target is null, which still counts as non-empty
					// here; savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(target) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						result = null;
					} else {
						final Resources resources = getResources();

						if (resources != null) {
							// Stored in the field rather than a local so a cancel intent or
							// onDestroy can stop the expansion from the main thread.
							expander = new Playlist.PlaylistExpander(list.id, list.name);

							final String[] fileNames = resources.getStringArray(filesRes);
							final String[] titles = resources.getStringArray(titlesRes);
							final String[] descriptions = resources.getStringArray(descriptionsRes);
							final String[] types = resources.getStringArray(typesRes);
							// The new list keeps the source playlist's folder, cover, subtitle and
							// file info; only the tracks come from the resource arrays.
							expander.folder = list.folder;
							expander.coverImage = list.coverImage;
							expander.subtitle = list.subtitle;
							expander.fileInfo = list.fileInfo;

							result = expander.expand(fileNames, titles, descriptions, types).build();
						} else {
							result = null;
						}
					}

					// Checked after expand returns, so a cancel during expansion wins even when a
					// result was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
					} else if (result != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService gets the expanded list, which onPlaylistExpanded then
						// makes current.
						AudioService.playlistExpanded(result);
						onPlaylistExpanded(result);

						// The expanded result is saved, not a re-read of the static, which
						// onPlaylistExpanded has just set to the same object.
						if (save) {
							savePlaylist(result, target);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, listId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING before the save begins makes onDestroy leave the file store alone
				// during the write.
				setStatus(LoadStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * The static playlist is replaced before the broadcast goes out, so receivers calling
	 * getCurrentPlaylist see the new list.
	 */
	private void onPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent status = new Intent();
			status.setAction(BROADCAST_PLAYLIST_LOADED);
			status.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			status.putExtra(EXTRA_FILENAME, filename);
			status.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(status);
		}
	}

	/**
	 * As with loading, the current playlist is set before the broadcast so receivers read the
	 * expanded list.
	 */
	private void onPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent status = new Intent();
			status.setAction(BROADCAST_PLAYLIST_EXPANDED);
			status.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			status.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(status);
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxLifetime) {
		Playlist result = null;
		// A new store is put in the field before loading, so a cancel can reach this load instead
		// of an older store.
		fileStore = new Playlist.PlaylistFile();

		try {
			// The time is taken before the file is read, so reading time does not add to the
			// measured age.
			final long now = System.currentTimeMillis();

			fileStore.load(this, filename);

			if (!fileStore.isComplete() && fileStore.state != Playlist.PlaylistFile.FileState.DONE) {
				// Age is the gap between now and the timestamp read from the file.
				final long lifetime = now - fileStore.timestamp;

				// With the default limit of 86,400,000 ms, a timestamp 3,600,000 ms old gives a
				// lifetime of 3,600,000 and is FRESH, a timestamp in the future gives a negative
				// lifetime and is STALE, and a limit of 0 or less accepts any age.
				if ((maxLifetime <= 0) || ((lifetime >= 0) && (lifetime <= maxLifetime))) {
					result = new Playlist(fileStore, this);
					setStatus(LoadStatus.FRESH);
					// AudioService is told before the caller sends the LOADED broadcast.
					AudioService.playlistLoaded(result);
				}else {
					setStatus(LoadStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// This catch has to come before the IOException catch, as FileNotFoundException is a
			// subclass of it; either way the result stays null.
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}

		return result;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, unlike
		// onHandleIntent, which waits for the running job, so the cancel reaches a load or expand
		// still in progress.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued by the superclass; onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A missing playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast before any file is touched.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);

			// The field is replaced with a store wrapping the playlist, so a cancel during the
			// save targets this store.
			fileStore = new Playlist.PlaylistFile(playlist);

			try {
				fileStore.save(this, filename);

				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent status = new Intent();
		status.setAction(BROADCAST_PLAYLIST_SAVED);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(status);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field, so callers set the status before calling this.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);
	}

	/**
	 * Updates the in-memory status and also the preferences copy that the static helpers read.
	 */
	private void setStatus(final LoadStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	private void persistStatus(final String key, final LoadStatus status) {
		final SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until some status has been stored; the stored text is a LoadStatus constant
	 * name as written by persistStatus and is turned back into the enum with valueOf.
	 */
	static LoadStatus readStatus(final ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);

		if ((preferences != null) && preferences.contains(PREF_STATUS)) {
			status = LoadStatus.valueOf(preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Matches the start of every action and broadcast string in this class, so callers can tell
	 * its intents apart; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.valritia.song2020.Audioplayer_1592885722_4e4757068e.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last setStatus call even from a
	 * component holding no service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);

		return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);

		return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
	}
}
