/*
 * Robolectric tests that drive the audio cache service through started intents and through the
 * instance a LocalBinder hands back, while a loopback HTTP server supplies the downloads. Each
 * test starts an intent, runs the helper services it queued with runStartedServices, whose
 * returned names show which helpers ran and in what order, and then checks the cache items, the
 * files on disk and the recorded broadcasts. setUp builds one fresh service and server per test,
 * and tearDown destroys both.
 */
package com.RaldaRa.SaifAmer;

import static com.RaldaRa.SaifAmer.Host.actions;
import static com.RaldaRa.SaifAmer.Host.app;
import static com.RaldaRa.SaifAmer.Host.runStartedServices;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are built by appending a suffix to these prefixes, such as
     * BROADCAST + "SAVED".
     */
    private static final String ACTION = "com.RaldaRa.SaifAmer.AudioCache.action.";
    private static final String BROADCAST = "com.RaldaRa.SaifAmer.AudioCache.broadcast.";
    private static final String EXTRA = "com.RaldaRa.SaifAmer.extra.";

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Filled with the service broadcasts for the actions passed to Host.record in setUp, in the
     * order they arrive. extras reads from this list.
     */
    private List<Intent> broadcasts;

    /** The loopback server that the audio is downloaded from. */
    private void serve(String path, int code, String type, String body) {
        // Each path answers with a fixed code, content type and body. The length sent is the
        // character count, which matches the UTF-8 bytes written only because every body served
        // here is ASCII.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes("UTF-8"));
            }
        });
    }

    /**
     * The port comes from the running server because setUp binds to port 0, which lets the system
     * choose a free one.
     */
    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        // Async tasks run at once on the calling thread, so their results are in place when the
        // next statement runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        serve("/a.mp3", 200, "audio/mpeg", "first sound");
        serve("/b.mp3", 200, "audio/mpeg", "second sound");
        serve("/page", 200, "text/html; charset=utf-8", "<html/>");
        serve("/gone.mp3", 404, "text/plain", "not here");
        server.start();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        broadcasts = Host.record(BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "STATUS_CHANGE", BROADCAST + "CANCELLED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "DELETED", BROADCAST + "ERROR");
        // The service is created and started with START. Its onBind result is cast to a
        // LocalBinder so the tests can call service methods directly. The cast is unchecked
        // because of the generic parameter.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
                .create().startCommand(0, 1);
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /**
     * Each intent goes to the same service instance, and Host.idle then lets the work it queued
     * run before the test checks anything.
     */
    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        Host.idle();
    }

    private Intent download(String path) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url(path));
    }

    /**
     * Gives the value of one extra for each recorded broadcast of the given action, in arrival
     * order, with null where a broadcast lacks it.
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(BROADCAST + action))
                values.add(intent.getStringExtra(EXTRA + extra));
        return values;
    }

    private String cached(String path) throws Exception {
        return new String(Files.readAllBytes(new File(service.getCachePath(url(path))).toPath()), "UTF-8");
    }

    private PendingIntent autoplay() {
        return PendingIntent.getBroadcast(app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplayed() {
        for (Intent intent : shadowOf(app()).getBroadcastIntents())
            if ("autoplay".equals(intent.getAction()))
                return true;
        return false;
    }

    @Test
    public void downloadsIntoTheCacheAndSavesOnceAfterTheLast() throws Exception {
        // Running the started services here clears the loader queued by the switch, so the list
        // checked below holds only what the downloads started.
        service.switchCacheFile("c1", false);
        runStartedServices();
        start(download("/a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay()));
        start(download("/b.mp3"));
        // Two downloads start two FileDownloader runs but only one AudioCacheSaver, which runs
        // after the last of them.
        assertEquals(asList("FileDownloader", "FileDownloader", "AudioCacheSaver"), runStartedServices());
        assertEquals("first sound", cached("/a.mp3"));
        assertEquals("second sound", cached("/b.mp3"));
        assertTrue(service.isInCache(url("/b.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url("/b.mp3")).status);
        assertEquals(asList(url("/a.mp3"), url("/b.mp3")), extras("DOWNLOADED", "FROM_URI"));
        assertTrue(autoplayed());
        assertEquals(asList("c1"), extras("SAVED", "FILENAME"));
        assertTrue(app().getFileStreamPath("c1").exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE downloads into a new file, and the old one is deleted.
        String oldPath = service.getCachePath(url("/a.mp3"));
        // OVERWRITE downloads again even though the file is cached. The old path is reported in
        // DELETED and no longer exists.
        start(download("/a.mp3").putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(asList("FileDownloader", "AudioCacheSaver"), runStartedServices());
        assertEquals(asList(oldPath), extras("DELETED", "TO_PATH"));
        assertFalse(new File(oldPath).exists());
        assertEquals("first sound", cached("/a.mp3"));

        // Requests that start no download leave the notification ended.
        assertTrue(service.downloadFile(url("/a.mp3")));
        Host.idle();
        assertEquals(asList(url("/a.mp3")), extras("ALREADY_IN_CACHE", "FROM_URI"));
        // Clearing the active network and broadcasting the change makes the next new download
        // return false and start no service.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertFalse(service.downloadFile(url("/b.mp3?again")));
        assertTrue(runStartedServices().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedAndCancelledDownloadsEndWithTheirStatus() throws Exception {
        // A 404 response and an HTML page both end as ERROR. The FILE extra of each ERROR
        // broadcast holds a message naming the cause, and the HTML body leaves no file behind.
        start(download("/gone.mp3"));
        start(download("/page"));
        runStartedServices();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/gone.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/page")).status);
        List<String> messages = extras("ERROR", "FILE");
        assertTrue(messages.get(0), messages.get(0).contains("404"));
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
        assertFalse(new File(service.getCachePath(url("/page"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        start(download("/b.mp3"));
        // The downloader is built from the next started intent and destroyed before handleIntent,
        // so its download runs after destruction and ends CANCELLED with no file kept.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(
                FileDownloader.class, shadowOf(app()).getNextStartedService()).create();
        downloader.destroy();
        downloader.handleIntent();
        Host.idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url("/b.mp3")).status);
        assertFalse(new File(service.getCachePath(url("/b.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Gives the item a file in the cache directory, made as a directory when it is to stay. */
    private File cachedFile(String key, boolean undeletable) throws Exception {
        // The item is marked cached under its own key as file name, so getCachePath points to a
        // file in the cache directory.
        service.cacheMap.setFileName(key, key);
        service.cacheMap.setCached(key, true);
        File file = new File(service.getCachePath(key));
        file.getParentFile().mkdirs();
        // For an undeletable item a non-empty directory stands where the file would be, and the
        // DELETE of that key then fails with unable_to_delete_file, as the test below checks.
        if (undeletable && file.mkdir())
            new FileOutputStream(new File(file, "inside")).close();
        else
            new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void deletesACachedFileAndReportsAFailedDelete() throws Exception {
        File file = cachedFile("d.mp3", false);
        File directory = cachedFile("e.mp3", true);
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", "d.mp3"));
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", "e.mp3"));
        assertFalse(file.exists());
        assertFalse(service.isInCache("d.mp3"));
        assertEquals(asList(file.getPath()), extras("DELETED", "TO_PATH"));
        assertTrue(service.isInCache("e.mp3"));
        assertEquals(asList(app().getString(R.string.unable_to_delete_file, directory.getPath())),
                extras("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void savesOnlyIfChangedAndALoadWaitsForTheSave() throws Exception {
        // With ONLY_IF_CHANGED a save starts a saver only after an item has changed since the last
        // save. The first and third starts here therefore run nothing.
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c4")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        start(save);
        assertTrue(runStartedServices().isEmpty());
        service.setStatus("s.mp3", CacheItem.Status.QUEUED);
        start(save);
        assertEquals(asList("AudioCacheSaver"), runStartedServices());
        assertEquals(CacheItem.Status.QUEUED,
                AudioCacheMap.load(app().getFileStreamPath("c4")).getItem("s.mp3").status);
        start(save);
        assertTrue(runStartedServices().isEmpty());

        // A load asked for during a save starts when the save ends, here cancelled.
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c4"));
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "c4"));
        // While this saver is pending, the load is held back, as the null peek shows. Destroying
        // the saver before it handles its intent gives a CANCELLED broadcast, and only then does
        // the AudioCacheLoader start.
        IntentServiceController<AudioCacheSaver> saver = Robolectric.buildIntentService(
                AudioCacheSaver.class, shadowOf(app()).getNextStartedService()).create();
        assertNull(shadowOf(app()).peekNextStartedService());
        saver.destroy();
        saver.handleIntent();
        assertEquals(asList("AudioCacheLoader"), runStartedServices());
        assertEquals(asList("c4"), extras("SAVED", "FILENAME"));
        assertEquals(asList("c4"), extras("CANCELLED", "FILENAME"));
    }

    private static void store(String fileName, String key) throws Exception {
        // Writes a cache file that holds one key with status DOWNLOADED.
        AudioCacheMap stored = new AudioCacheMap(1, null);
        stored.setStatus(key, CacheItem.Status.DOWNLOADED);
        stored.save(app().getFileStreamPath(fileName));
    }

    @Test
    public void switchesToACacheFileAndLoadsItWithHeldItemsMergedIn() throws Exception {
        store("c5", "y.mp3");
        service.switchCacheFile("c5", false);
        // x.mp3 is set while the load of c5 is still queued, and both keys are loaded once the
        // loader has run, so held items are merged with the stored ones.
        service.setStatus("x.mp3", CacheItem.Status.QUEUED);
        assertEquals(asList("AudioCacheLoader"), runStartedServices());
        assertTrue(service.isLoaded("y.mp3"));
        assertTrue(service.isLoaded("x.mp3"));
        assertEquals(asList("c5"), extras("LOADED", "FILENAME"));
        // A LOAD_CACHE with no filename still starts a loader.
        start(new Intent(ACTION + "LOAD_CACHE"));
        assertEquals(asList("AudioCacheLoader"), runStartedServices());

        // Switching to a file that does not exist sends an ERROR whose FILE extra is empty and
        // drops the items loaded from c5.
        service.switchCacheFile("missing", false);
        runStartedServices();
        assertEquals(asList(""), extras("ERROR", "FILE"));
        assertFalse(service.isLoaded("y.mp3"));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        service.switchCacheFile("c6", false);
        runStartedServices();
        service.setStatus("x.mp3", CacheItem.Status.QUEUED);
        store("old6", "y.mp3");
        // Both merges run against the current cache c6. The existing file adds y.mp3 and is
        // deleted, the missing one adds nothing, and both names get a notfound_ flag in
        // preferences. Only old6 sends LOADED.
        for (String fileName : asList("old6", "gone6"))
            app().startService(new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", fileName)
                    .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices();
        assertTrue(service.isLoaded("x.mp3"));
        assertTrue(service.isLoaded("y.mp3"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("c6"));
        assertNull(AudioCacheService.getCacheMap("old6"));
        assertFalse(app().getFileStreamPath("old6").exists());
        SharedPreferences prefs = app().getSharedPreferences("AudioCacheService", 0);
        assertTrue(prefs.getBoolean("notfound_old6", false));
        assertTrue(prefs.getBoolean("notfound_gone6", false));
        assertEquals(asList("old6"), extras("LOADED", "FILENAME"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.switchCacheFile("a7", false);
        runStartedServices();
        start(download("/a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay()));
        start(download("/gone.mp3"));
        // Switching cache files before the queued downloads run sends the finished download to
        // AudioCacheUpdater, which records it in a7. The new current cache does not hold it.
        service.switchCacheFile("b7", false);
        assertTrue(runStartedServices().contains("AudioCacheUpdater"));
        assertTrue(AudioCacheMap.load(app().getFileStreamPath("a7")).isCached(url("/a.mp3")));
        assertFalse(service.isLoaded(url("/a.mp3")));
        assertEquals(asList(url("/a.mp3")), extras("DOWNLOADED", "FROM_URI"));
        assertTrue(autoplayed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundCallsAndSetItemChangeItemsAndBroadcastTheirStatus() {
        List<String> told = new ArrayList<>();
        // The listener must receive exactly the statuses that are broadcast. setProgress and
        // setPinned send none, so only DOWNLOADING and ERROR appear.
        service.setStatusListener((fileName, status) -> told.add(status.name()));
        service.updateProgressStatus("z.mp3", 40, CacheItem.Status.DOWNLOADING);
        service.setProgress("z.mp3", 50);
        service.setPinned("z.mp3", true);
        start(new Intent(ACTION + "SET_ITEM").putExtra(EXTRA + "FROM_URI", "z.mp3").putExtra(EXTRA + "STATUS", "ERROR"));
        CacheItem item = service.getCacheItem("z.mp3");
        assertEquals(50, item.progress);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertTrue(service.isInCache("z.mp3"));
        assertTrue(service.isLoaded("z.mp3"));
        assertFalse(service.isLoaded("w.mp3"));
        // An item that was never given a file has an empty cache path and file name, even though
        // it counts as loaded and in cache.
        assertEquals("", service.getCachePath("z.mp3"));
        assertEquals("", service.getCacheFileName("z.mp3"));
        assertTrue(new File(service.getCacheDirectory()).isAbsolute());
        assertEquals(asList("DOWNLOADING", "ERROR"), extras("STATUS_CHANGE", "STATUS"));
        assertEquals(told, extras("STATUS_CHANGE", "STATUS"));
    }
}
