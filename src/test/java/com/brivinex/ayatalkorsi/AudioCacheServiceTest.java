/*
 * Runs AudioCacheService as Android would, through AppHost: actions arrive as intents via send,
 * and direct calls go through the binder. Every broadcast to the screens is recorded in order by
 * the listener that setUp registers after reset. A local HttpServer serves the downloads; it is
 * created by the first serve of a test and stopped in tearDown. Tests clear the recorded
 * broadcasts just before the step whose output they check.
 */
package com.brivinex.ayatalkorsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.brivinex.ayatalkorsi.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every extra key carries this prefix.
     */
    private static final String EXTRA = "com.brivinex.ayatalkorsi.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Stays null in tests that serve nothing, so tearDown skips it.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.listen(broadcasts::add);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void startBringsTheServiceUpWithItsChannelAndReceivers() {
        AppHost.send(action("START"));

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals("Audio downloads", notifications.getNotificationChannel("audio_cache").getName());
        // Sends a downloader broadcast by hand; the service relays it as STATUS_CHANGE then
        // DOWNLOADING, which the assertion checks.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.brivinex.ayatalkorsi.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", "http://127.0.0.1/a.mp3").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        // Lets the main looper deliver the broadcast and the service's reply.
        AppHost.settle();
        assertEquals(Arrays.asList("STATUS_CHANGE", "DOWNLOADING"), sent());
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSavesTheChangedMap() throws Exception {
        byte[] audio = new byte[50000];
        // 50000 bytes of value 7, so the file's content and the final progress can both be checked
        // against the body.
        Arrays.fill(audio, (byte) 7);
        String url = serve("/track1.mp3", "audio/mpeg", 200, audio);
        AudioCacheService service = bind();
        // Switches to a named cache file so the saved map can be read back from disk; settle lets
        // the switch finish first.
        service.switchCache("download.cache", false);
        AppHost.settle();
        List<Notification> progress = new ArrayList<>();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Takes a snapshot of the notification at every PROGRESS broadcast, so the first shows the
        // file name and the last shows the final byte count.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter("com.brivinex.ayatalkorsi.FileDownloader.broadcast.PROGRESS"));
        broadcasts.clear();

        AppHost.send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent()));

        // Expected order: the item's status changes, the relayed downloader broadcasts, then the
        // save of the changed map.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED"), sent());
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertEquals("track1.mp3", progress.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(50000, progress.get(progress.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        // The autoplay PendingIntent fires as an app broadcast, which appears in the application's
        // list of sent broadcasts.
        assertEquals("autoplay", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // Reading the file from disk confirms that SAVED wrote the map.
        assertTrue(AudioCacheMap.read(context.getFileStreamPath("download.cache")).isCached(url));
    }

    @Test
    public void downloadOfACachedFileAnHtmlPageOrAFailedRequestOrWithoutNetwork() throws Exception {
        AudioCacheService service = bind();
        String cached = "http://127.0.0.1/cached.mp3";
        // A pinned item with a file on disk answers ALREADY_IN_CACHE and sets the status to READY.
        service.setPinned(cached, true);
        createFile(service.getFilePath(cached));
        AppHost.send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", cached));
        assertTrue(sent().contains("ALREADY_IN_CACHE"));
        assertEquals(CacheStatus.READY, service.getItem(cached).status);

        String page = serve("/page.mp3", "text/html; charset=utf-8", 200, "<html></html>".getBytes());
        broadcasts.clear();
        AppHost.send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", page));
        // The error message repeats the whole Content-Type header.
        assertEquals("Unacceptable content type text/html; charset=utf-8", error());
        assertEquals(CacheStatus.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());

        // An empty body is sent with length -1, meaning no body at all.
        String missing = serve("/missing.mp3", "audio/mpeg", 404, new byte[0]);
        broadcasts.clear();
        AppHost.send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", missing));
        assertEquals("HTTP 404 Not Found", error());

        // A null active network means offline: startDownload returns false and the service leaves
        // the foreground.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload("http://127.0.0.1/other.mp3", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileAndUnpinsTheItemEvenOffline() throws Exception {
        AudioCacheService service = bind();
        // Goes offline first, to show that deleting needs no network.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String url = "http://127.0.0.1/delete.mp3";
        service.setPinned(url, true);
        service.setStatus(url, CacheStatus.DOWNLOADED);
        createFile(service.getFilePath(url));
        AppHost.settle();
        broadcasts.clear();

        AppHost.send(action("DELETE").putExtra(EXTRA + "FROM_URI", url));

        assertFalse(new File(service.getFilePath(url)).exists());
        // One status change and one DELETED; the item remains tracked but becomes unpinned with
        // status READY.
        assertEquals(Arrays.asList("STATUS_CHANGE", "DELETED"), sent());
        assertFalse(service.isCached(url));
        assertEquals(CacheStatus.READY, service.getItem(url).status);

        // A pinned item with no file is unpinned by DELETE without any broadcast.
        String gone = "http://127.0.0.1/gone.mp3";
        service.setPinned(gone, true);
        broadcasts.clear();
        AppHost.send(action("DELETE").putExtra(EXTRA + "FROM_URI", gone));
        assertFalse(service.isCached(gone));
        assertEquals(new ArrayList<>(), sent());
    }

    @Test
    public void boundCallerReadsAndChangesItemsAndEachStatusChangeIsBroadcast() {
        AudioCacheService service = bind();
        String url = "http://127.0.0.1/album/track2.mp3";
        assertFalse(service.isTracked(url));

        // Only the change of status is broadcast; the size update and the pin send nothing, so one
        // broadcast is expected.
        service.setProgress(url, 10, CacheStatus.DOWNLOADING);
        service.setProgress(url, 20);
        service.setPinned(url, true);
        AppHost.settle();

        assertTrue(service.isTracked(url));
        assertTrue(service.isCached(url));
        assertEquals(20, service.getItem(url).size);
        // The file name is the URL's last path segment, stored under getDirectory.
        assertEquals("track2.mp3", service.getFileName(url));
        assertEquals(new File(service.getDirectory(), "track2.mp3").getPath(), service.getFilePath(url));
        assertEquals(1, broadcasts.size());
        assertEquals("DOWNLOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChangedAndLoadingOrSwitchingReadsItBack() throws Exception {
        AudioCacheService service = bind();
        String url = "http://127.0.0.1/saved.mp3";
        service.setPinned(url, true);
        service.setStatus(url, CacheStatus.DOWNLOADED);

        // The first save writes even without ONLY_IF_CHANGED.
        AppHost.send(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        assertTrue(sent().contains("SAVED"));
        broadcasts.clear();
        // Nothing has changed since the last save, so ONLY_IF_CHANGED writes nothing and sends
        // nothing.
        AppHost.send(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(new ArrayList<>(), sent());
        // The sleep makes the change's time later than the save.
        Thread.sleep(2);
        service.setStatus(url, CacheStatus.READY);
        AppHost.send(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(sent().contains("SAVED"));
        broadcasts.clear();
        // Loading the same file twice broadcasts LOADED both times.
        AppHost.send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        AppHost.send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        assertEquals(Arrays.asList("LOADED", "LOADED"), sent());

        // Dropping the in-memory map makes switchCache read the file; until settle runs the load,
        // the map is empty.
        AudioCacheService.putMap("saved.cache", null);
        service.switchCache("saved.cache", false);
        assertFalse(service.isTracked(url));
        broadcasts.clear();
        AppHost.settle();
        assertEquals(Arrays.asList("LOADED"), sent());
        assertTrue(service.isCached(url));
        assertEquals(CacheStatus.READY, service.getItem(url).status);
    }

    @Test
    public void loadCacheOfTheCurrentFileMergesTheChangesMadeSinceItWasSaved() throws Exception {
        AudioCacheService service = bind();
        service.switchCache("current.cache", false);
        AppHost.settle();
        service.setPinned("http://127.0.0.1/a.mp3", true);
        service.setStatus("http://127.0.0.1/b.mp3", CacheStatus.READY);
        // With no FILENAME, the action uses the current cache file.
        AppHost.send(action("SAVE_CACHE"));
        Thread.sleep(2);
        service.setStatus("http://127.0.0.1/b.mp3", CacheStatus.ERROR);
        broadcasts.clear();

        // b's ERROR is newer than the saved READY, so the merge keeps it, while a's pin comes back
        // from the file.
        AppHost.send(action("LOAD_CACHE"));

        assertTrue(sent().contains("LOADED"));
        assertTrue(service.isCached("http://127.0.0.1/a.mp3"));
        assertEquals(CacheStatus.ERROR, service.getItem("http://127.0.0.1/b.mp3").status);
    }

    @Test
    public void loadOfAMissingOrUnreadableFileIsAnErrorAndOtherFilesResultsAreIgnored() throws Exception {
        AppHost.send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        assertEquals(Arrays.asList("ERROR"), sent());

        // A file that cannot be parsed as a map gives ERROR as well.
        Files.write(context.getFileStreamPath("bad.cache").toPath(), "not a cache".getBytes());
        broadcasts.clear();
        AppHost.send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "bad.cache"));
        assertEquals(Arrays.asList("ERROR"), sent());

        broadcasts.clear();
        // A SAVED broadcast for a file other than the current one produces no broadcast.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.brivinex.ayatalkorsi.AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", "other.cache"));
        AppHost.settle();
        assertEquals(new ArrayList<>(), sent());
    }

    @Test
    public void mergeLoadFoldsAnOldCacheFileIntoTheCurrentMapAndDeletesIt() throws Exception {
        AudioCacheService service = bind();
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPinned("http://127.0.0.1/a.mp3", true);
        old.setStatus("http://127.0.0.1/b.mp3", CacheStatus.READY);
        // Written before the sleep, so the service's later change to b wins the merge.
        old.write(context.getFileStreamPath("old.cache"));
        Thread.sleep(2);
        service.setStatus("http://127.0.0.1/b.mp3", CacheStatus.DOWNLOADED);
        AppHost.settle();
        broadcasts.clear();

        // Goes straight to AudioCacheLoader, which AppHost starts like any other service.
        AppHost.send(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals(Arrays.asList("LOADED"), sent());
        assertTrue(service.isCached("http://127.0.0.1/a.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem("http://127.0.0.1/b.mp3").status);
        // After the merge, the old file is deleted, a preference records it as not found, and its
        // in-memory map is gone.
        assertFalse(context.getFileStreamPath("old.cache").exists());
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
        assertNull(AudioCacheService.getMap("old.cache"));
    }

    @Test
    public void downloadThatEndsAfterTheCacheWasSwitchedIsStoredInItsOwnFile() throws Exception {
        String url = serve("/track3.mp3", "audio/mpeg", 200, new byte[1000]);
        AudioCacheService service = bind();
        service.switchCache("first.cache", false);
        AppHost.settle();
        // Returns true once the download has started; switching before settle makes the download
        // end after the switch.
        assertTrue(service.startDownload(url, false, true, autoplayIntent()));
        service.switchCache("second.cache", false);
        broadcasts.clear();

        AppHost.settle();

        assertTrue(sent().contains("DOWNLOADED"));
        // The finished item is recorded in first.cache and is absent from the now current second
        // map.
        assertFalse(service.isTracked(url));
        assertTrue(AudioCacheMap.read(context.getFileStreamPath("first.cache")).isCached(url));
        assertEquals("autoplay", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void filesThatTheMapDropsPastItsCapacityAreReportedDeletedOrNot() {
        AudioCacheService service = bind();
        String dropped = "http://127.0.0.1/dropped.mp3";
        String locked = "http://127.0.0.1/locked.mp3";
        service.setStatus(dropped, CacheStatus.READY);
        service.setStatus(locked, CacheStatus.READY);
        createFile(service.getFilePath(dropped));
        // A non-empty directory at the item's path makes its deletion fail.
        new File(service.getFilePath(locked), "inside").mkdirs();
        // The added items push out the two items added first, dropped and locked, as the
        // assertions check.
        for (int i = 0; i < AudioCacheService.defaultSize(); i++) {
            service.setStatus("http://127.0.0.1/" + i + ".mp3", CacheStatus.READY);
        }
        broadcasts.clear();
        AppHost.settle();

        List<Intent> deletions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only deletion results, leaving out status changes.
            if (!intent.getAction().endsWith("STATUS_CHANGE")) {
                deletions.add(intent);
            }
        }
        assertEquals(2, deletions.size());
        assertTrue(deletions.get(0).getAction().endsWith("DELETED"));
        assertEquals(dropped, deletions.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(service.getFilePath(dropped)).exists());
        assertTrue(deletions.get(1).getAction().endsWith("ERROR"));
        // This failure carries its message under ERROR_MESSAGE.
        assertEquals("Unable to delete " + service.getFilePath(locked), deletions.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void destroySavesUnsavedChanges() throws Exception {
        AudioCacheService service = bind();
        service.switchCache("destroy.cache", false);
        AppHost.settle();
        // The change is made after the switch and is not yet saved, so only destroy can write it.
        service.setStatus("http://127.0.0.1/kept.mp3", CacheStatus.READY);

        AppHost.destroy(AudioCacheService.class);
        // settle waits for the save's background work before the file is read.
        AppHost.settle();

        assertTrue(AudioCacheMap.read(context.getFileStreamPath("destroy.cache")).isTracked("http://127.0.0.1/kept.mp3"));
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // onBind returns a ServiceBinder for the instance that AppHost runs, so intents and direct
        // calls act on one object.
        return ((ServiceBinder<AudioCacheService>) AppHost.service(AudioCacheService.class).onBind(new Intent())).getService();
    }

    private Intent action(String name) {
        // An explicit intent, since AppHost.step picks the service class from the component.
        return new Intent("com.brivinex.ayatalkorsi.AudioCache.action." + name, null, context, AudioCacheService.class);
    }

    private PendingIntent autoplayIntent() {
        // Request code 0; the action autoplay is what the tests look for among sent broadcasts.
        return PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * The last part of each broadcast's action, in order.
     */
    private List<String> sent() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, an action ending in broadcast.SAVED gives SAVED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * The message of the ERROR broadcast, which carries it in FILE.
     */
    private String error() {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("ERROR")) {
                // Returns the message of the first ERROR only.
                return intent.getStringExtra(EXTRA + "FILE");
            }
        }
        return null;
    }

    private static void createFile(String path) {
        try {
            // Creates the parent directories first, since the cache directory may not exist yet.
            new File(path).getParentFile().mkdirs();
            Files.write(new File(path).toPath(), new byte[] {1, 2, 3});
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Serves body at path on 127.0.0.1 and returns its URL.
     */
    private String serve(String path, String type, int code, byte[] body) throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port; later paths in the same test reuse this
            // server.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 tells HttpExchange that no body follows; otherwise the body has a
            // fixed length.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
