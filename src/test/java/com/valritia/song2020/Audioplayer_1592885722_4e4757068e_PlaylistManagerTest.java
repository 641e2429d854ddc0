/*
 * Checks the playlist manager service by calling its intent handler directly under Robolectric and
 * reading each outcome from the broadcasts it sends, the static current playlist and
 * AudioService.playlist. setUp clears both playlists and registers a local receiver that records
 * each broadcast into got. handle empties got, runs the intent, then idles the main looper so the
 * queued broadcasts arrive before the string is read. The tests cover loading, expanding, saving,
 * age limits, bad input and cancelling a load or an expansion while it runs.
 */
package com.valritia.song2020;

import static com.valritia.song2020.Audioplayer_1592885722_4e4757068e_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1592885722_4e4757068e_PlaylistManagerTest {
	/**
	 * Extra keys are this prefix plus a name such as FILENAME or STATUS. An extra that is absent
	 * reads back as null, which is why the expected strings contain "null".
	 */
	private static final String E = "com.valritia.song2020.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the broadcasts from one handle call. It is emptied at the start of each call, so an
	 * assertion sees only that call's output.
	 */
	private final StringBuilder got = new StringBuilder();

	@Before
	public void setUp() {
		// Both playlists are static and shared across tests, so clearing them keeps one test's
		// result from leaking into the next.
		setCurrentPlaylist(null);
		AudioService.playlist = null;
		final IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			// Broadcast actions are the prefix plus "broadcast." plus a name. The receiver strips
			// the same part back off.
			filter.addAction(getActionPrefix() + "broadcast." + b);
		}
		// Every category on an intent must appear in the filter, so this lets broadcasts that
		// carry the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// For example, a successful load of "a" records "PLAYLIST_LOADED null p1;": the
				// action name, the STATUS extra and the PLAYLIST_ID extra.
				got.append(i.getAction().replace(getActionPrefix() + "broadcast.", "")).append(' ')
						.append(i.getStringExtra(E + "STATUS")).append(' ').append(i.getStringExtra(E + "PLAYLIST_ID")).append(';');
			}
		}, filter);
	}

	/**
	 * Fixture playlist with id p1, named Mix, holding one track. Each call builds a new object, so
	 * tests compare copies with describe rather than by identity.
	 */
	private static Playlist list() {
		final Playlist.PlaylistExpander x = new Playlist.PlaylistExpander("p1", "Mix");
		x.folder = "f";
		x.coverImage = "c.png";
		x.subtitle = "s";
		return x.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"d"}, new String[] {"t"}).build();
	}

	/**
	 * Flattens the header fields and every track into one string, so assertEquals compares two
	 * playlists by content. Null fields such as fileInfo print as "null".
	 */
	private static String describe(Playlist p) {
		String s = p.id + " " + p.name + " " + p.folder + " " + p.coverImage + " " + p.subtitle + " " + p.fileInfo;
		for (Playlist.Track t : p.tracks) {
			s += " [" + t.file + " " + t.title + " " + t.description + " " + t.type + "]";
		}
		return s;
	}

	private Intent intent(String action, String filename) {
		// Explicit intent aimed at the service class, with the action built as prefix plus
		// "action." plus a verb.
		return new Intent(getActionPrefix() + "action." + action, null, app, Audioplayer_1592885722_4e4757068e_PlaylistManager.class)
				.putExtra(E + "FILENAME", filename);
	}

	private Intent load(String filename, long maxAge) {
		return intent("LOAD", filename).putExtra(E + "MAX_AGE_MILLISECS", maxAge);
	}

	/** Runs the intent on the service's worker path and returns the broadcasts it sent. */
	private String handle(Audioplayer_1592885722_4e4757068e_PlaylistManager service, Intent intent) {
		got.setLength(0);
		service.onHandleIntent(intent);
		// Local broadcasts are delivered through the main looper. Without idling it, got would
		// still be empty here.
		shadowOf(Looper.getMainLooper()).idle();
		return got.toString();
	}

	private String handle(Intent intent) {
		// Building and creating the service through Robolectric attaches its context before
		// onHandleIntent runs.
		return handle(Robolectric.buildService(Audioplayer_1592885722_4e4757068e_PlaylistManager.class, intent).create().get(), intent);
	}

	@Test
	public void loadsSavedPlaylist() throws Exception {
		new Playlist.PlaylistFile(list()).save(app, "a");
		// startService only records the intent. getNextStartedService hands back the intent that
		// createLoadIntent built, so that intent is the one handled.
		app.startService(createLoadIntent(app, "a"));

		assertEquals("PLAYLIST_LOADED null p1;", handle(shadowOf(app).getNextStartedService()));
		assertEquals(describe(list()), describe(getCurrentPlaylist()));
		// The loaded playlist becomes current and is the very object given to AudioService.
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		assertEquals(LoadStatus.FRESH, readStatus(app));
	}

	@Test
	public void expandsFromResourcesThenSaves() {
		setCurrentPlaylist(list());
		// SAVE_AFTER_EXPANDING makes one intent produce two broadcasts: expanded, then saved.
		final Intent expand = intent("EXPAND", "x").putExtra(E + "SAVE_AFTER_EXPANDING", true)
				.putExtra(E + "FILES_RES_ID", R.array.audioplayer_1592885722_4e4757068e_files)
				.putExtra(E + "TITLES_RES_ID", R.array.audioplayer_1592885722_4e4757068e_titles)
				.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1592885722_4e4757068e_descriptions)
				.putExtra(E + "TRACK_TYPES_RES_ID", R.array.audioplayer_1592885722_4e4757068e_track_types);

		assertEquals("PLAYLIST_EXPANDED null p1;PLAYLIST_SAVED null null;", handle(expand));
		final String expanded = describe(getCurrentPlaylist());
		// The a.mp3 track from list() is gone. The header fields stay, but the tracks come only
		// from the four resource arrays.
		assertEquals("p1 Mix f c.png s null [track1.mp3 Track 1 First track audio/mpeg]"
				+ " [track2.mp3 Track 2 Second track audio/mpeg] [track3.mp3 Track 3 Third track audio/mpeg]", expanded);
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		assertEquals(LoadStatus.SAVED, readStatus(app));

		// Reloading "x" from scratch shows that what was saved matches what was expanded.
		setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED null p1;", handle(createLoadIntent(app, "x")));
		assertEquals(expanded, describe(getCurrentPlaylist()));
	}

	@Test
	public void savesCurrentPlaylistWithTime() throws Exception {
		setCurrentPlaylist(list());
		final long before = System.currentTimeMillis();

		assertEquals("PLAYLIST_SAVED null null;", handle(intent("SAVE", "s")));
		assertEquals(LoadStatus.SAVED, readStatus(app));
		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "s");
		assertEquals(describe(list()), describe(new Playlist(file, app)));
		// The file's timestamp must fall between the moments before and after the save.
		assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
	}

	@Test
	public void staleFreshAndMaxAgeZero() throws Exception {
		new Playlist.PlaylistFile(list()).save(app, "a");
		// The pause makes the file at least 50 ms old: older than a 10 ms limit and younger than a
		// 60000 ms one.
		Thread.sleep(50);

		assertEquals("PLAYLIST_NOT_LOADED STALE null;", handle(load("a", 10)));
		assertNull(getCurrentPlaylist());
		assertEquals("PLAYLIST_LOADED null p1;", handle(load("a", 60000)));
		// Cleared so that the zero-age load must set the playlist itself. That it loads at all
		// shows zero does not act as a 50 ms limit.
		setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED null p1;", handle(load("a", 0)));
	}

	@Test
	public void missingDamagedAndUnnamedFiles() throws Exception {
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND null;", handle(load("none", 0)));
		// A one-byte file exists but cannot be read as a playlist, so it is reported as
		// ERROR_LOADING rather than NOT_FOUND.
		try (OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
			out.write(7);
		}
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING null;", handle(load("bad", 0)));
		// An empty filename yields the ERROR action instead of PLAYLIST_NOT_LOADED.
		assertEquals("ERROR ERROR_LOADING null;", handle(load("", 0)));
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void nothingToSaveOrExpand() {
		assertEquals("ERROR ERROR_SAVING null;", handle(intent("SAVE", "s")));
		assertEquals("ERROR ERROR_EXPANDING null;", handle(intent("EXPAND", null)));
		setCurrentPlaylist(list());
		assertEquals("ERROR ERROR_SAVING null;", handle(intent("SAVE", "")));
		// The failed save to "s" earlier in this test left no file behind.
		assertFalse(app.getFileStreamPath("s").exists());
	}

	@Test
	public void cancelStopsRunningLoadOrExpansion() throws Exception {
		new Playlist.PlaylistFile(list()).save(app, "a");
		final Intent load = createLoadIntent(app, "a");
		final Audioplayer_1592885722_4e4757068e_PlaylistManager loader = new Audioplayer_1592885722_4e4757068e_PlaylistManager() {
			@Override
			public FileInputStream openFileInput(String name) throws FileNotFoundException {
				// Sending CANCEL from inside openFileInput delivers it partway through the load,
				// with flags 0 and start id 2.
				onStartCommand(intent("CANCEL", null), 0, 2); // arrives while the load runs
				return super.openFileInput(name);
			}
		};
		// ServiceController attaches a context to the hand-made subclass before it is used.
		ServiceController.of(loader, load).create();

		assertEquals("ERROR CANCELLED_LOADING null;", handle(loader, load));
		assertNull(getCurrentPlaylist());
		// A cancelled load sets neither playlist.
		assertNull(AudioService.playlist);

		final Playlist current = list();
		setCurrentPlaylist(current);
		final Intent expand = intent("EXPAND", null).putExtra(E + "FILES_RES_ID", R.array.audioplayer_1592885722_4e4757068e_files)
				.putExtra(E + "TITLES_RES_ID", R.array.audioplayer_1592885722_4e4757068e_titles)
				.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1592885722_4e4757068e_descriptions)
				.putExtra(E + "TRACK_TYPES_RES_ID", R.array.audioplayer_1592885722_4e4757068e_track_types);
		final Audioplayer_1592885722_4e4757068e_PlaylistManager expander = new Audioplayer_1592885722_4e4757068e_PlaylistManager() {
			@Override
			public Resources getResources() {
				final Resources r = super.getResources();
				return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						// Here the cancel arrives on the first read of a resource array during the
						// expansion.
						onStartCommand(intent("CANCEL", null), 0, 2); // arrives while the expansion runs
						return super.getStringArray(id);
					}
				};
			}
		};
		ServiceController.of(expander, expand).create();

		assertEquals("ERROR CANCELLED_EXPANDING p1;", handle(expander, expand));
		// A cancelled expansion leaves the current playlist as the same object and does not
		// publish it to AudioService. Its broadcast still carries the id p1.
		assertSame(current, getCurrentPlaylist());
		assertNull(AudioService.playlist);
	}
}
