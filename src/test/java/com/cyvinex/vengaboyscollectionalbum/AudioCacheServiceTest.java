/*
 * Builds AudioCacheService with Robolectric, gets its CacheCallbacks through the ServiceBinder,
 * and downloads from a local HttpServer. The server answers /missing with 404, .html paths as
 * text/html, and /slow with ten bytes and then a wait on the release latch. Each AudioCache
 * broadcast is recorded in order in got, and each status callback's name in statuses. Intents that
 * the service starts are passed on by deliver, which keeps one controller per class. settle idles
 * the service loopers and the main looper until nothing more is started. setUp clears the static
 * broadcast manager and caches, points java.io.tmpdir at the app's cache dir, and runs AsyncTasks
 * inline.
 */
package com.cyvinex.vengaboyscollectionalbum;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** AudioCacheService as the host starts and binds it, downloading over HTTP from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, extra and broadcast name in these tests.
     */
    private static final String P = "com.cyvinex.vengaboyscollectionalbum.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast, in the order sent; names() reduces each one to its last segment.
     */
    private final List<Intent> got = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    /**
     * One controller per service class, reused by later starts as the host reuses a running
     * instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Counted down by the /slow handler once its first ten bytes are flushed, so the cancel test
     * knows the download is under way.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> service;
    private HttpServer server;
    private String base;
    private String accept;
    /**
     * Kept so tearDown can restore the property.
     */
    private String tmpdir;
    /**
     * Grows with every deliver call, so each startCommand gets a new start id.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    /** Registered after the service's own receiver: sees the notification that PROGRESS posted. */
    private Notification progressShown;
    private final BroadcastReceiver progressWatcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Overwritten on each PROGRESS broadcast, so after a download it holds the last
            // progress shown: max and progress both equal the body length.
            progressShown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
        }
    };

    private static byte[] body(String path) {
        // The body differs per path, so a file's contents show which URL it came from.
        return ("audio bytes of " + path).getBytes();
    }

    @Before
    public void setUp() throws Exception {
        // statics outlive a test in Robolectric: a new process starts without them
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Without this, caches registered by an earlier test would still be present.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // as Android does for the app's process
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Runnable::run makes each AsyncTask's background work run on the calling thread, so
        // settle only has loopers to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            byte[] bytes = body(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 404 still sends the body with its length, so an error has to come from the status
            // code and not from a missing body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            int first = 0;
            // /slow sends ten bytes, flushes them, signals sent, and then blocks for up to 10
            // seconds until release.
            if (path.startsWith("/slow")) {
                first = 10;
                out.write(bytes, 0, first);
                out.flush();
                sent.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, and then the rest of the body is still written.
                    Thread.currentThread().interrupt();
                }
            }
            // Writes from offset first: the remaining bytes for /slow, all of them for any other
            // path (first is 0).
            out.write(bytes, first, bytes.length - first);
            out.close();
        });
        // A cached pool keeps a blocked /slow request from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // An IntentFilter rejects an intent whose categories it lacks, so the default category is
        // added to let broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @SuppressWarnings("unchecked")
    private CacheCallbacks start() {
        // Only created, not started; binding gives the callbacks, and starts go through
        // startCommand or deliver.
        service = Robolectric.buildService(AudioCacheService.class).create();
        CacheCallbacks callbacks = ((ServiceBinder<CacheCallbacks>) service.get().onBind(new Intent(app, AudioCacheService.class))).getService();
        // Only the status names are kept, in order, for list comparisons.
        callbacks.setStatusCallback((key, status) -> statuses.add(status.name()));
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering here, after the service's create, puts this receiver after the service's
        // own.
        LocalBroadcastManager.getInstance(app).registerReceiver(progressWatcher, filter);
        return callbacks;
    }

    /** Hands a started Intent to its service, as the host does: one instance per class while it runs. */
    @SuppressWarnings("unchecked")
    private Service deliver(Intent intent) throws Exception {
        // The service class comes from the Intent's component, so any service the code starts can
        // be delivered.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        // Each delivery runs on the same controller with flags 0 and the next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    private static void idle(Service service) {
        // Reads the service's private looper field and runs what is queued there, then the main
        // looper so the broadcasts sent get delivered.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the started services and the broadcasts they send until nothing more is started. */
    private void settle() throws Exception {
        // Running services are idled first. Then each newly started Intent is delivered and idled
        // in turn, and starts made while idling are picked up by the same loop until none are
        // left.
        for (ServiceController<? extends Service> controller : running.values()) {
            idle(controller.get());
        }
        shadowOf(getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            idle(deliver(next));
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            // For example, P + "AudioCache.broadcast.SAVED" becomes "SAVED".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private Intent find(String name) {
        for (Intent intent : got) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                return intent;
            }
        }
        // The failure message lists the names that were received, to show what came instead.
        throw new AssertionError("no " + name + " in " + names());
    }

    @Test
    public void downloadFetchesTrackIntoCacheDirAndSavesCache() throws Exception {
        CacheCallbacks cache = start();
        // A named cache is selected and settled first, and got is cleared, so only the download's
        // own broadcasts are checked.
        cache.selectCache("dl");
        settle();
        got.clear();
        String url = base + "/a1.mp3";
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // DOWNLOAD is started on the service itself, with autoplay and a pending intent to start
        // on completion.
        service.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
        settle();

        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED"), names());
        // The fourth broadcast is the third STATUS_CHANGE, and it carries the DOWNLOADED status.
        assertEquals("DOWNLOADED", got.get(3).getStringExtra(P + "extra.STATUS"));
        String path = cache.getFilePath(url);
        assertEquals(path, find("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(app.getCacheDir(), "audio"), new File(path).getParentFile());
        assertArrayEquals(body("/a1.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        // Autoplay is expected to have sent the "play" pending intent once the file was in the
        // cache.
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(body("/a1.mp3").length, progressShown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(body("/a1.mp3").length, progressShown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(path).getName(), progressShown.extras.getString(Notification.EXTRA_TEXT));
        // SAVED coming last matches the cache file "dl" being written.
        assertTrue(app.getFileStreamPath("dl").exists());

        got.clear();
        statuses.clear();
        // A second request for a cached URL still returns true, but starts no service and only
        // reports READY and ALREADY_IN_CACHE.
        assertTrue(cache.downloadItem(url));
        assertNull(shadowOf(app).peekNextStartedService());
        settle();
        assertEquals(asList("READY"), statuses);
        assertEquals(asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), names());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void offlineHtmlHttpErrorAndMissingCacheFileEndInError() throws Exception {
        CacheCallbacks cache = start();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, download returns false, starts nothing and ends the foreground
        // state.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "/a2.mp3", false, false, null));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        for (String name : asList("/page.html", "/missing.mp3")) {
            got.clear();
            assertTrue(cache.downloadItem(base + name));
            String path = cache.getFilePath(base + name);
            settle();
            assertEquals(CacheItem.Status.ERROR, cache.getItem(base + name).status);
            // An HTML answer and a 404 each leave the item in ERROR, with a message naming
            // text/html or 404, and no file at the cached path.
            assertTrue(find("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"), find("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(name.endsWith("html") ? "text/html" : "404"));
            assertFalse(new File(path).exists());
        }

        got.clear();
        // Loading a cache file that doesn't exist sends ERROR and nothing else.
        service.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "absent")).startCommand(0, 2);
        settle();
        assertEquals(asList("ERROR"), names());
    }

    @Test
    public void cancelStopsRunningDownloadAndKeepsNoFile() throws Exception {
        CacheCallbacks cache = start();
        String url = base + "/slow.mp3";
        assertTrue(cache.downloadItem(url));
        String path = cache.getFilePath(url);
        // Delivered by hand so the test can wait for the first ten bytes before it cancels.
        deliver(shadowOf(app).getNextStartedService());
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(url);
        // The cancel's own start is delivered before release, so it arrives while the download is
        // blocked mid-body.
        deliver(shadowOf(app).getNextStartedService());
        release.countDown();
        settle();
        assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses);
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteRemovesCachedFileAndResetsEntry() throws Exception {
        CacheCallbacks cache = start();
        List<String> urls = asList(base + "/d1.mp3", base + "/d2.mp3", base + "/d3.mp3");
        List<String> paths = new ArrayList<>();
        for (String url : urls) {
            cache.downloadItem(url);
            paths.add(cache.getFilePath(url));
        }
        settle();
        got.clear();
        // The first item is deleted through the callback and the second through a DELETE action;
        // each gives a STATUS_CHANGE and then a DELETED.
        assertTrue(cache.deleteItem(urls.get(0)));
        service.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", urls.get(1))).startCommand(0, 2);
        settle();
        for (int i = 0; i < 2; i++) {
            assertFalse(new File(paths.get(i)).exists());
            assertFalse(cache.hasFile(urls.get(i)));
            assertEquals(CacheItem.Status.READY, cache.getItem(urls.get(i)).status);
            // Broadcasts come in pairs, so index 2 × i + 1 is the DELETED of item i: 1 for the
            // first item, 3 for the second.
            assertEquals(paths.get(i), got.get(2 * i + 1).getStringExtra(P + "extra.TO_PATH"));
        }
        assertEquals(asList("STATUS_CHANGE", "DELETED", "STATUS_CHANGE", "DELETED"), names());

        // The file is removed outside the cache first, so deleteItem still returns true and resets
        // the entry, but only a STATUS_CHANGE follows and no DELETED.
        assertTrue(new File(paths.get(2)).delete());
        got.clear();
        assertTrue(cache.deleteItem(urls.get(2)));
        assertFalse(cache.getItem(urls.get(2)).flag);
        assertEquals(CacheItem.Status.READY, cache.getItem(urls.get(2)).status);
        settle();
        assertEquals(asList("STATUS_CHANGE"), names());
    }

    @Test
    public void cacheFileIsSavedAndLoadedByANewServiceInstance() throws Exception {
        CacheCallbacks cache = start();
        cache.selectCache("one");
        settle();
        String url = base + "/c1.mp3";
        cache.downloadItem(url);
        settle();
        String path = cache.getFilePath(url);
        got.clear();
        service.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        settle();
        assertEquals("one", find("SAVED").getStringExtra(P + "extra.FILENAME"));

        got.clear();
        cache.selectCache("two");
        settle();
        // Selecting "two" first saves "one" and then sends ERROR, since no "two" file exists yet;
        // the URL is no longer tracked after the switch.
        assertEquals(asList("SAVED", "ERROR"), names());
        assertEquals("one", find("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(cache.isTracked(url));

        // the process ends: a new one has no registered caches
        service.destroy();
        settle();
        // Clearing the static caches after destroy stands for a new process, so "one" has to be
        // loaded from its file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        cache = start();
        got.clear();
        cache.selectCache("one");
        settle();
        assertEquals("one", find("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.hasFile(url));
        assertEquals(path, cache.getFilePath(url));
        got.clear();
        // LOAD_CACHE without a filename is expected to send a single LOADED.
        service.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE")).startCommand(0, 3);
        settle();
        assertEquals(asList("LOADED"), names());
    }

    @Test
    public void entriesOfTheUnnamedCacheAreCarriedIntoTheSelectedOne() throws Exception {
        CacheCallbacks cache = start();
        String url = base + "/n1.mp3";
        cache.downloadItem(url);
        settle();
        cache.selectCache("named");
        settle();
        assertTrue(cache.hasFile(url));
    }

    @Test
    public void loadIfNotMissingMergesAnOlderCacheFileOnce() throws Exception {
        CacheCallbacks cache = start();
        cache.selectCache("old");
        settle();
        String older = base + "/m1.mp3";
        String newer = base + "/m2.mp3";
        cache.downloadItem(older);
        settle();
        cache.selectCache("new");
        cache.downloadItem(newer);
        settle();
        assertFalse(cache.isTracked(older));
        got.clear();

        // Merging "old" adds its entry to the current cache, keeps the newer entry, and removes
        // the "old" file.
        cache.loadIfNotMissing("old");
        settle();
        assertTrue(cache.hasFile(older));
        assertTrue(cache.hasFile(newer));
        assertFalse(app.getFileStreamPath("old").exists());
        cache.loadIfNotMissing("gone");
        settle();
        // Repeated calls for "old" and for the never-existing "gone" start no service, and all
        // four calls give a single LOADED.
        cache.loadIfNotMissing("old");
        cache.loadIfNotMissing("gone");
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(asList("LOADED"), names());
    }

    @Test
    public void downloadEndingAfterCacheSwitchIsRecordedInItsOwnCacheFile() throws Exception {
        CacheCallbacks cache = start();
        cache.selectCache("first");
        settle();
        String url = base + "/u1.mp3";
        cache.downloadItem(url);
        String path = cache.getFilePath(url);
        // The cache switches before the download is settled, so the download finishes while
        // "second" is selected.
        cache.selectCache("second");
        got.clear();
        settle();
        assertFalse(cache.isTracked(url));
        assertEquals(path, find("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // Reading the "first" file directly shows that the finished download was recorded there,
        // not in the current cache.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.read(app, "first");
        assertTrue(saved.hasFile(url));

        cache.selectCache("first");
        settle();
        assertTrue(cache.hasFile(url));
        assertEquals(path, cache.getFilePath(url));
    }

    @Test
    public void overwriteDeletesTheReplacedFile() throws Exception {
        CacheCallbacks cache = start();
        String url = base + "/o1.mp3";
        cache.downloadItem(url);
        settle();
        String old = cache.getFilePath(url);
        got.clear();
        // With the second argument true, the old file is gone before anything is settled, and the
        // new download gets a different path.
        assertTrue(cache.download(url, true, false, null));
        assertFalse(new File(old).exists());
        settle();
        assertEquals(old, find("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(cache.hasFile(url));
        assertNotEquals(old, cache.getFilePath(url));
        assertTrue(new File(cache.getFilePath(url)).exists());

        // a file that cannot be deleted: a directory holding a file
        File stuck = new File(cache.getFilePath(url));
        // A directory holding a file can't be deleted with File.delete, so the next overwrite hits
        // the unable-to-delete error, and the test expects its message in the ERROR broadcast.
        assertTrue(stuck.delete() && stuck.mkdir() && new File(stuck, "x").createNewFile());
        got.clear();
        cache.download(url, true, false, null);
        settle();
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()), find("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
