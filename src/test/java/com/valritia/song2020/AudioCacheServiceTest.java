/*
 * Drives AudioCacheService under Robolectric against a local HTTP server and plays the helper
 * services itself. The server sends a 20000-byte body for every path, typed text/html for .html
 * names and audio/mpeg otherwise, with status 404 for .404 names. The service's answer broadcasts
 * are recorded. Started services are only recorded, so each test takes the next started intent,
 * checks its class and runs onHandleIntent synchronously, then idles the main looper so the
 * answers arrive.
 */
package com.valritia.song2020;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.valritia.song2020.CacheItem.ItemStatus;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X prefixes every extra key; A prefixes the service's actions and broadcast names.
     */
    private static final String X = "com.valritia.song2020.extra.", A = "com.valritia.song2020.AudioCache.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * All zeros; only its length matters, since it is also sent as the content length and checked
     * against progressMax.
     */
    private final byte[] body = new byte[20000];
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Type and status follow the name's ending: page.html gets 200 text/html and gone.404
            // gets 404 audio/mpeg. The body is sent in both cases.
            ex.sendResponseHeaders(path.endsWith(".404") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these answers are recorded; cancels are seen through the item status instead.
        for (String name : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED".split(" ")) {
            filter.addAction(A + "broadcast." + name);
        }
        // Needed because a filter matches an intent only when it lists every category the intent
        // carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // NetworkStatus keeps its flag in a static field that outlives each test, so it is reset
        // here from the current network info.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // connected, whatever a test before left
        idle();
        // The service is created only after the recorder is registered, so no early answer is
        // missed.
        start();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private void start() {
        // create runs onCreate only; the binder hands back the instance so the tests can call its
        // methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(null)).getService();
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent got(String name) {
        // Searches from the end, so the latest broadcast of that name wins when several arrived.
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).getAction().equals(A + "broadcast." + name)) return got.get(i);
        }
        return null;
    }

    private Intent awaitGot(String name) throws InterruptedException {
        // Polls up to 300 times 10 ms apart, about three seconds, idling the looper each time so
        // answers posted from background threads get delivered.
        for (int i = 0; i < 300 && got(name) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return got(name);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    private Intent next(Class<?> c) {
        // Removes the next recorded start and fails unless it targets c, so successive calls also
        // check the order in which the service started helpers.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Plays Android: the started helper service handles its intent, then the main looper runs. */
    private void handle(Class<? extends CancellableIntentService> c, Intent intent) {
        ServiceController<? extends CancellableIntentService> helper = Robolectric.buildService(c, intent).create();
        // Calls onHandleIntent directly and skips onStartCommand, so a foreground helper never
        // calls startForeground here.
        helper.get().onHandleIntent(intent);
        helper.destroy();
        idle();
    }

    private void run(Class<? extends CancellableIntentService> c) {
        handle(c, next(c));
    }

    private Intent download(String uri) {
        return new Intent(A + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri);
    }

    @Test
    public void downloadFetchesIntoCacheShowsProgressAutoplaysAndSavesAtZero() {
        // The loader request for dl is taken off the queue but never handled.
        service.switchCache("dl", false);
        next(AudioCacheLoader.class);
        String a = uri("a.mp3"), b = uri("b.mp3");
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(b), 0, 1);
        service.onStartCommand(download(a).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 2);
        assertEquals(ItemStatus.QUEUED, service.getItem(a).status);
        // Starts are recorded in order, so b's fetch comes first; it is held back while a's fetch
        // runs.
        Intent fetchB = next(FileDownloader.class);
        run(FileDownloader.class);
        // The fetch ran synchronously, so a's state here is final.
        assertEquals(ItemStatus.DOWNLOADED, service.getItem(a).status);
        assertTrue(service.isItemCached(a));
        assertEquals(body.length, new File(service.getItemPath(a)).length());
        assertTrue(service.getItemPath(a).startsWith(service.getCacheDirectory()));
        assertEquals(a, got("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // Autoplay fires the supplied PendingIntent, which shows up as the started activity with
        // action play.
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // progressMax equals the 20000-byte length the server declared.
        assertEquals(body.length, shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt("android.progressMax"));
        // b is still outstanding, so the service is expected to stay in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        handle(FileDownloader.class, fetchB);
        // Only when the last of the two downloads answers does the service leave the foreground
        // and queue a save of the current file, dl.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("dl", next(AudioCacheSaver.class).getStringExtra(X + "FILENAME"));
        // Already cached: no fetch, and the count stays at zero.
        service.onStartCommand(download(a), 0, 3);
        idle();
        assertEquals(a, got("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        // A cache hit is expected to set READY and start no helper.
        assertEquals(ItemStatus.READY, service.getItem(a).status);
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrHttpErrorEndsInErrorWithoutFile() {
        // page.html answers 200 with an HTML type and gone.404 answers 404; both are expected to
        // end the same way.
        for (String name : new String[] {"page.html", "gone.404"}) {
            String u = uri(name);
            assertTrue(service.enqueueDownload(u));
            run(FileDownloader.class);
            // The service's ERROR answer names the URI under FILE, where the other answers use
            // FROM_URI.
            assertEquals(u, got("ERROR").getStringExtra(X + "FILE"));
            assertTrue(got("ERROR").getStringExtra(X + "ERROR_MESSAGE").length() > 0);
            assertEquals(ItemStatus.ERROR, service.getItem(u).status);
            // FileDownloader deletes its file on any failure, so the expected path must not exist.
            assertFalse(new File(service.getItemPath(u)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFileAndEndsCount() {
        String u = uri("c.mp3");
        service.enqueueDownload(u);
        Intent intent = next(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // The cancel goes through onStartCommand and sets cancelled before the download is
        // handled, so the copy loop stops before its first read and handle deletes the empty file.
        downloader.onStartCommand(new Intent("com.valritia.song2020.FileDownloader.action.CANCEL"), 0, 1);
        downloader.onHandleIntent(intent);
        idle();
        assertEquals(ItemStatus.CANCELLED, service.getItem(u).status);
        assertFalse(new File(service.getItemPath(u)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noNetworkStartsNoDownloadUntilConnectivityReturns() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, the broadcast makes NetworkStatus report the network
        // unavailable.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // While offline, enqueueDownload must refuse and start neither a helper nor a foreground
        // notification.
        assertFalse(service.enqueueDownload(uri("a.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Restoring the saved info and broadcasting again lets the same URI be accepted.
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(service.enqueueDownload(uri("a.mp3")));
    }

    @Test
    public void deleteRemovesCachedFileOrReportsError() throws Exception {
        File file = new File(service.getCacheDirectory(), "x.mp3"), dir = new File(service.getCacheDirectory(), "full");
        // dir holds a child, so deleting it fails, while x.mp3 is an empty file that deletes.
        assertTrue(new File(dir, "y").mkdirs() && file.createNewFile());
        for (File f : new File[] {file, dir}) {
            // The path is written straight into cacheMap, while the merged flag goes through the
            // service.
            service.cacheMap.setItemPath(f.getName(), f.getPath());
            service.setItemMerged(f.getName(), true);
            service.onStartCommand(new Intent(A + "action.DELETE").putExtra(X + "FROM_URI", f.getName()), 0, 1);
        }
        // Deletion answers arrive from off the main thread, so both are awaited; a failure carries
        // the formatted unable_to_delete_file text and the item stays cached.
        assertEquals(file.getPath(), awaitGot("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists() || service.isItemCached("x.mp3"));
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()), awaitGot("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isItemCached("full"));
    }

    @Test
    public void saveWritesMapAndLoadReadsItBackMergingNewItems() throws Exception {
        service.switchCache("sl", false);
        // There is no file sl yet, so this load is expected to end in the service's ERROR
        // broadcast.
        run(AudioCacheLoader.class);
        assertNotNull(got("ERROR"));
        service.cacheMap.setItemPath("u1", "/p1");
        service.setItemStatus("u1", ItemStatus.READY);
        // ONLY_IF_CHANGED is meant to start a saver only while changes are unsaved.
        Intent save = new Intent(A + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        Intent saving = next(AudioCacheSaver.class);
        idleFor(1);
        service.setItemStatus("u3", ItemStatus.QUEUED); // while the save runs: still unsaved after it
        idleFor(1);
        // u3 changed during the save, so the second request must start another saver; after that
        // one runs nothing is pending and the third request starts nothing.
        handle(AudioCacheSaver.class, saving);
        assertEquals("sl", got("SAVED").getStringExtra(X + "FILENAME"));
        service.onStartCommand(save, 0, 2);
        run(AudioCacheSaver.class);
        service.onStartCommand(save, 0, 3);
        assertNull(shadowOf(app).peekNextStartedService());
        // A new service instance with nothing registered reads the file back.
        controller.destroy();
        // The registration is static and would outlive the destroyed instance, so it is cleared to
        // make the new instance read the file.
        AudioCacheService.registerCache("sl", null);
        start();
        service.switchCache("sl", false);
        // u2 exists before the load is handled and must survive alongside the file's u1.
        service.setItemStatus("u2", ItemStatus.QUEUED);
        run(AudioCacheLoader.class);
        assertEquals("sl", got("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals("/p1", service.getItemPath("u1"));
        assertEquals(ItemStatus.QUEUED, service.getItem("u2").status);
        // A file other than the current one loads, and can be loaded again once it answered.
        service.cacheMap.save(app, "other");
        Intent loadOther = new Intent(A + "action.LOAD_CACHE").putExtra(X + "FILENAME", "other");
        // The second request for other starts a new loader because the first one has already
        // answered.
        service.onStartCommand(loadOther, 0, 4);
        run(AudioCacheLoader.class);
        service.onStartCommand(loadOther, 0, 5);
        assertEquals("other", next(AudioCacheLoader.class).getStringExtra(X + "FILENAME"));
    }

    @Test
    public void mergeAndDeleteFoldsOtherFileIntoCurrentMap() throws Exception {
        service.switchCache("main", false);
        next(AudioCacheLoader.class);
        service.setItemStatus("u1", ItemStatus.READY);
        // other maps u1 to /old and u2 to /p2 and is saved as the file other.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setItemPath("u1", "/old");
        other.setItemPath("u2", "/p2");
        other.save(app, "other");
        // Started directly rather than through the service, with MERGE_AND_DELETE set.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "other").putExtra(X + "MERGE_AND_DELETE", true));
        run(AudioCacheLoader.class);
        assertEquals("other", got("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals("/p2", service.getItemPath("u2"));
        // u1, already known to main, keeps its empty path instead of /old, while the new u2 is
        // taken over.
        assertEquals("", service.getItemPath("u1"));
        // The current map stays registered as main, nothing is registered as other, and a
        // notfound_other flag is stored.
        assertSame(service.cacheMap, AudioCacheService.getCache("main"));
        assertNull(AudioCacheService.getCache("other"));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
        // The file is removed in the background, so this polls for up to about three seconds.
        for (int i = 0; i < 300 && app.getFileStreamPath("other").exists(); i++) Thread.sleep(10);
        assertFalse(app.getFileStreamPath("other").exists());
    }

    @Test
    public void downloadForAnotherCacheIsWrittenIntoThatFile() throws Exception {
        service.switchCache("old", false);
        next(AudioCacheLoader.class);
        String u = uri("b.mp3");
        service.enqueueDownload(u);
        Intent fetch = next(FileDownloader.class);
        // The switch happens while b's fetch is outstanding; the finished download must then start
        // an updater for old and leave the current map alone.
        service.switchCache("new", false);
        next(AudioCacheLoader.class);
        handle(FileDownloader.class, fetch);
        run(AudioCacheUpdater.class);
        assertEquals(u, got("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // Reading old's file back shows b merged and DOWNLOADED, while the current map for new
        // does not report it downloaded.
        AudioCacheMap saved = AudioCacheMap.load(app, "old");
        assertTrue(saved.isCached(u));
        assertEquals(ItemStatus.DOWNLOADED, saved.getItem(u).status);
        assertFalse(service.isItemDownloaded(u));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapPastCapacityDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records the URI with the delete result appended, such as the
        // name followed by true.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + success));
        File f1 = File.createTempFile("uu1", ".mp3"), f2 = File.createTempFile("uu2", ".mp3");
        for (File f : new File[] {f1, f2}) {
            map.setItemPath(f.getName(), f.getPath());
            map.setItemMerged(f.getName(), true);
        }
        // The map keeps access order, so reading f1 makes f2 the least recently used.
        map.getItem(f1.getName());
        // A third item goes past capacity, so f2 is dropped and, being merged, its file is
        // deleted.
        map.setItemStatus("u3", ItemStatus.QUEUED);
        assertEquals(Collections.singletonList(f2.getName() + true), deleted);
        assertFalse(f2.exists() || map.isKnown(f2.getName()));
        assertTrue(f1.exists() && map.isCached(f1.getName()));
    }
}
