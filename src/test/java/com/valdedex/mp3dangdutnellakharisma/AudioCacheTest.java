/*
 * Drives the audio cache service through the player screen's context menu and through started
 * intents, against an HttpServer on a loopback port. The server answers .mp3 paths with the
 * track_1.mp3 asset, .html paths with a five-byte page, and anything else with 404; slow.mp3
 * streams for seconds. Each test builds a fresh Host, saves a five-row FILE playlist pointing at
 * the server, and records every cache broadcast as a short string. context(group, row) selects a
 * menu item whose row is the playlist index: 0 song1, 1 song2, 2 page, 3 missing, 4 slow.
 */
package com.valdedex.mp3dangdutnellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads into the audio cache from an HTTP server on this machine, and the cache's files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the intent extra keys the cache service reads and writes, such as FILE, FILENAME
     * and FROM_URI.
     */
    static final String EXTRA = "com.valdedex.mp3dangdutnellakharisma.extra.";

    Host host;
    HttpServer server;
    byte[] song;
    /**
     * URLs on the local server, set in setUp once the bound port is known.
     */
    String song1, song2, page, missing, slow;
    /**
     * Filled by the receiver from listen, in arrival order; tests check either membership or the
     * exact sequence.
     */
    final List<String> broadcasts = new ArrayList<>();
    ActivityController<Audio580435> controller;
    Audio580435 activity;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted, and the first test expects the downloaded copy
        // under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Host clears the broadcast manager and cache map singletons, so it is built before listen
        // registers and before launch.
        host = new Host(4000);
        try (InputStream in = host.app.getAssets().open("Audio580435/playlist_1019987_612866_580435/track_1.mp3")) {
            song = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                // The declared length 5 matches the five bytes of "<p/>\n" written next.
                exchange.sendResponseHeaders(200, 5);
                exchange.getResponseBody().write("<p/>\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // A length of 0 makes the body chunked with no declared size, so the client reads
                // until the exchange is closed.
                exchange.sendResponseHeaders(200, 0);
                // The slow one sends a little at a time for at most ten seconds.
                for (int i = 0; i < (path.contains("slow") ? 200 : 1); i++) {
                    // The whole song goes out on each pass, so the slow body is 200 copies of it.
                    exchange.getResponseBody().write(song);
                    exchange.getResponseBody().flush();
                    if (path.contains("slow")) Host.sleep(50);
                }
            } else {
                // A length of -1 sends the status with no body at all.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing ends the chunked body; without it the client would keep waiting for more
            // data.
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        song1 = base + "song1.mp3";
        song2 = base + "song2.mp3";
        page = base + "page.html";
        // Ends in .gone, so the handler's .mp3 test fails and it answers 404.
        missing = base + "missing.mp3.gone";
        slow = base + "slow.mp3";
        // All five rows are FILE tracks in this order, which is what the row argument of context
        // calls indexes.
        PlaylistManagerTest.save(host.app, 0, new String[]{song1, song2, page, missing, slow},
                new String[]{"One", "Two", "Page", "Missing", "Slow"}, new String[]{"FILE", "FILE", "FILE", "FILE", "FILE"});
        listen();
    }

    void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these six cache broadcast actions reach the receiver.
        for (String name : new String[]{"ALREADY_IN_CACHE", "ERROR", "LOADED", "SAVED", "DELETED", "DOWNLOADED"}) {
            filter.addAction("com.valdedex.mp3dangdutnellakharisma.AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String file = intent.getStringExtra(EXTRA + "FILE");
                String name = intent.getStringExtra(EXTRA + "FILENAME");
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // Each entry is the action's last segment, then the FILE, FILENAME and
                // ERROR_MESSAGE extras when present: a refused page reads as ERROR, the page URL,
                // then the message. An empty FILE is left out.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (file != null && !file.isEmpty() ? " " + file : "") + (name != null ? " " + name : "")
                        + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges, such as the slow stream, to finish.
        server.stop(0);
    }

    void launch() {
        controller = host.start(Audio580435.class, new Intent());
        activity = controller.get();
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    void context(int group, int row) {
        // The menu item carries the group and the row as its id; settle then waits for downloads
        // on their worker threads.
        activity.onContextItemSelected(new MenuBuilder(activity).add(group, row, 0, ""));
        host.settle();
    }

    /**
     * A file in the app's private files directory, where the old cache file is placed.
     */
    File cacheFile(String name) {
        return new File(host.app.getFilesDir(), name);
    }

    @Test
    public void aDownloadIsRecordedSavedAndLoadedBackOnTheNextStart() throws Exception {
        launch();
        // Group 12 on row 0 leads to song1 being downloaded; it must end DOWNLOADED, flagged, full
        // length, on external storage.
        context(12, 0);
        CacheItem item = cache().getItem(song1);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.flagged);
        File copy = new File(cache().getFilePath(song1));
        assertTrue(copy.getParent().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(song.length, copy.length());
        // The service must leave the foreground once nothing is downloading.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // Reading audio_cache.dat straight from disk shows the record was written, not just kept
        // in memory.
        assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").isCached(song1));

        // A new Host clears the cache map singleton, so the next launch has to load the entry back
        // from the saved file.
        host = new Host(4000);
        launch();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getItem(song1).status);
        assertEquals(copy.getPath(), cache().getFilePath(song1));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        launch();
        // Group 11 on row 1 downloads song2 and then plays it; isStreaming false shows the local
        // copy is playing.
        context(11, 1);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Two", player.getNowPlayingText());
        assertFalse(player.isStreaming());
    }

    @Test
    public void aRunningDownloadShowsItsProgressAndIsCancelledAndADownloadedFileDeleted() {
        launch();
        // Called without settle, because settling would wait out the whole ten-second slow stream.
        activity.onContextItemSelected(new MenuBuilder(activity).add(12, 4, 0, ""));
        long deadline = System.currentTimeMillis() + 10000;
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls every 10 ms, delivering started intents, until the download notification shows
        // nonzero progress or ten seconds pass.
        for (Notification shown = null; (shown == null || shown.extras.getInt(Notification.EXTRA_PROGRESS) == 0)
                && System.currentTimeMillis() < deadline; Host.sleep(10)) {
            host.deliver();
            shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        }
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals("Downloading", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache().getItem(slow).status);
        // Group 13 on row 4 cancels the slow download; neither the final file nor its .part file
        // may remain.
        context(13, 4);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getItem(slow).status);
        assertFalse(new File(cache().getFilePath(slow)).exists());
        assertFalse(new File(cache().getFilePath(slow) + ".part").exists());

        context(12, 0);
        File copy = new File(cache().getFilePath(song1));
        assertTrue(copy.exists());
        // Group 19 on row 0 removes the downloaded copy and its cache record and broadcasts
        // DELETED.
        context(19, 0);
        assertFalse(copy.exists());
        assertFalse(cache().isCached(song1));
        assertTrue(broadcasts.contains("DELETED"));

        // Group 18 on row 1 must reset song2's progress from 1500 back to 0.
        cache().setItemProgress(song2, 1500);
        context(18, 1);
        assertEquals(0, cache().getItem(song2).progress);
    }

    @Test
    public void refusedAnswersEndInErrorsAndACachedFileIsNotFetchedAgain() {
        launch();
        // The page is refused for its text/html type and the missing file for its 404; each ends
        // in ERROR with that message in the broadcast.
        context(12, 2);
        context(12, 3);
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem(page).status);
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem(missing).status);
        assertTrue(broadcasts.contains("ERROR " + page + " Unacceptable type text/html"));
        assertTrue(broadcasts.contains("ERROR " + missing + " HTTP 404 Not Found"));

        context(12, 0);
        // A raw DOWNLOAD intent for song1, already cached, only broadcasts ALREADY_IN_CACHE and
        // leaves the foreground again.
        Intent download = new Intent("com.valdedex.mp3dangdutnellakharisma.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        host.app.startService(download.putExtra(EXTRA + "FROM_URI", song1));
        host.settle();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        launch();
        // FileDownloader started directly with AUDIO_CACHE_FILENAME records into other.dat; the
        // service's own map must stay without song2.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", song2)
                .putExtra(EXTRA + "TO_PATH", new File(host.app.getCacheDir(), "two.mp3").getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat"));
        host.settle();
        AudioCacheMap other = AudioCacheLoader.read(host.app, "other.dat");
        assertTrue(other.isCached(song2));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(song2));
        assertFalse(cache().hasEntry(song2));
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void theOldCacheIsMergedOnceAndSavedAndLoadedOnRequest() throws Exception {
        // A cache file is written by hand under the activity-specific name, holding song2 stopped
        // at progress 700.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(song2, CacheItem.CacheStatus.STOPPED);
        old.setProgress(song2, 700);
        try (OutputStream out = new FileOutputStream(cacheFile("Audio580435_cache.dat"))) {
            out.write(old.toJson().getBytes(StandardCharsets.UTF_8));
        }
        launch();
        // On launch the old file's entry is merged, the file deleted and its name marked as not
        // found.
        assertEquals(700, cache().getItem(song2).progress);
        assertFalse(cacheFile("Audio580435_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio580435_cache.dat"));

        // Cleared so the two broadcasts can be compared as an exact list.
        broadcasts.clear();
        for (String action : new String[]{"SAVE_CACHE", "LOAD_CACHE"}) {
            host.app.startService(new Intent("com.valdedex.mp3dangdutnellakharisma.AudioCache.action." + action, null,
                    host.app, AudioCacheService.class));
            host.settle();
        }
        // SAVE and then LOAD each report audio_cache.dat, in that order.
        assertEquals(List.of("SAVED audio_cache.dat", "LOADED audio_cache.dat"), broadcasts);
        assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").hasEntry(song2));
    }

    @Test
    public void syncingOnStartKeepsFlagsWhoseFilesExistAndDropsTheOthers() throws Exception {
        launch();
        context(12, 0);
        cache().setItemFlag(song2, true);
        // song2 is flagged but pointed at a file that was never written.
        cache().cache.setFilename(song2, "gone.mp3");
        // Stopping and restarting the activity runs the sync, which keeps song1, whose file
        // exists, and drops song2.
        controller.pause().stop();
        controller.restart().start().resume();
        host.settle();
        assertTrue(cache().isCached(song1));
        assertFalse(cache().isCached(song2));
    }
}
