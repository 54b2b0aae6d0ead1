/*
 * Runs AudioCacheService under AppHost against a local HttpServer. /bird.mp3 returns audio bytes
 * and /page.mp3 returns an HTML page. A LocalBroadcastManager receiver records each broadcast's
 * action, with the prefix removed, in heard. At a progress broadcast it also captures the
 * notification and foreground state as they are at that moment. setUp resets the cache maps for
 * the four file names and marks storage as mounted. Each send clears heard, starts the service and
 * lets the app settle, so heard holds only that request's broadcasts. tearDown stops the server,
 * the activity if it was started, and the cache service.
 */
package com.rennono.LoveBirdSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio cache: downloads over HTTP, deletes, saves, loads and merges its files. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every action and extra key the service uses; the receiver strips it from each
     * action it hears.
     */
    private static final String P = "com.example.LoveBirdSounds.";
    private static final String[] FILES = {"audio_cache.dat", "Audio114977_cache.dat", "saved.dat", "other.dat"};

    private final List<String> heard = new ArrayList<>();
    /**
     * Counts requests to both paths, so the tests can tell whether a request actually reached the
     * network.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * The first byte is changed between downloads so the file contents show which fetch wrote
     * them.
     */
    private final byte[] audio = new byte[40000];
    private Notification progressNotification;
    private boolean inForeground;
    private HttpServer server;
    private AppHost host;
    private String base;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action in the filter starts with P, so this substring leaves names such as
            // "AudioCache.broadcast.DOWNLOADED".
            String action = intent.getAction().substring(P.length());
            heard.add(action);
            // The state is captured here because it may be gone once the download has finished and
            // the test checks it.
            if (action.equals("FileDownloader.broadcast.PROGRESS")) {
                // The service, registered first, has updated its notification by now.
                progressNotification = shadowOf((NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                // Records whether the service ran in the foreground while the download was in
                // progress.
                inForeground = shadowOf(host.service(AudioCacheService.class)).getLastForegroundNotification() != null;
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        // External storage reads as mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : FILES) {
            AudioCacheService.putCache(name, null); // a new process has no maps loaded
        }
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/bird.mp3", "audio/mpeg");
        // An audio file name that answers with an HTML content type and an HTML body, used for the
        // failing download.
        serve("/page.mp3", "text/html; charset=utf-8");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // AppHost binds the app's services when it is built, so it exists before the receiver is
        // registered on its application.
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // Broadcasts that carry the default category match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // controller is null when a test never starts the activity, as savedMapLoadsInANewService
        // does.
        if (host.controller != null) {
            host.controller.pause().stop();
        }
        // AppHost's constructor always creates the cache service, so this lookup finds it.
        host.services.get(AudioCacheService.class.getName()).destroy();
    }

    private void serve(String path, String type) {
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            // The content type alone decides which body is sent: audio types get the byte array,
            // everything else the HTML page.
            byte[] body = type.startsWith("audio") ? audio : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact body length becomes the Content-Length, which is where the progress
            // maximum of 40000 comes from.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Sends an AudioCache action with FROM_URI to the cache service and lets the app settle. */
    private void send(String action, String url, boolean overwrite) {
        heard.clear();
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.OVERWRITE", overwrite));
        host.run();
    }

    /**
     * Writes a cache file in the service's own format, with each given URL marked as cached.
     */
    private static void write(File file, String... urls) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String url : urls) {
            map.setCached(url, true);
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            map.writeTo(out);
        }
    }

    /**
     * Reads a cache file back, so the tests see what the service actually wrote to disk.
     */
    private static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadsKeepsAndDeletesTheFile() throws IOException {
        host.start();
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = base + "/bird.mp3";
        // This content is marked with 1, so it can be told apart from the re-download below, which
        // is marked with 2.
        audio[0] = 1;
        send("DOWNLOAD", url, false);
        File file = new File(service.getItemPath(url));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertTrue(service.isCached(url));
        assertTrue(heard.containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED")));
        // The progress maximum equals the full body length, 40000 bytes.
        assertEquals(audio.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.getName(), progressNotification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(inForeground);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The map was saved once the download ended.
        assertTrue(read(host.app.getFileStreamPath("audio_cache.dat")).isCached(url));

        send("DOWNLOAD", url, false);
        // A repeat request without overwrite produces only this one broadcast, and the hit count
        // below shows no second request was made.
        assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), heard);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, hits.get());

        // Asked to download again, it fetches the file anew.
        audio[0] = 2;
        // With overwrite set, a second request is made and the new contents replace the file.
        send("DOWNLOAD", url, true);
        assertEquals(2, hits.get());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));

        String page = base + "/page.mp3";
        send("DOWNLOAD", page, false);
        assertTrue(heard.contains("AudioCache.broadcast.ERROR"));
        // The failed item stays in the map in the ERROR state.
        assertEquals(CacheItem.State.ERROR, service.getItem(page).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", url, false);
        assertTrue(heard.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedMapLoadsInANewService() throws IOException {
        String url = base + "/bird.mp3";
        send("DOWNLOAD", url, false);
        host.app.startService(new Intent(AudioCacheService.SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.dat"));
        host.run();
        assertTrue(heard.contains("AudioCache.broadcast.SAVED"));
        AudioCacheMap saved = AudioCacheService.getCache("saved.dat");

        // A second host stands in for a new process; its service must read the map from the file,
        // not from the first service's memory.
        AppHost next = new AppHost();
        next.app.startService(new Intent(AudioCacheService.LOAD_CACHE, null, next.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.dat"));
        next.run();
        AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
        // A different object proves the map was loaded from disk.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isCached(url));
        assertEquals(saved.getPath(url), loaded.getPath(url));
        // tearDown destroys only the first host's service, so this one is destroyed here.
        next.services.get(AudioCacheService.class.getName()).destroy();
    }

    @Test
    public void downloadAfterASwitchIsRecordedInItsOwnFile() throws IOException {
        host.start();
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = base + "/bird.mp3";
        // The download is queued and the cache switched before the host runs, so the download
        // finishes after the switch.
        service.queueDownload(url);
        service.switchCache("other.dat", false);
        host.run();
        assertTrue(heard.contains("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(service.hasItem(url));
        // The finished download is recorded in the file of the cache it was queued under, not in
        // the current cache.
        AudioCacheMap own = read(host.app.getFileStreamPath("audio_cache.dat"));
        assertTrue(own.isCached(url));
        assertTrue(new File(own.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedOrCancelledDownloadAfterASwitchIsReleased() {
        host.start();
        AudioCacheService service = host.service(AudioCacheService.class);
        String page = base + "/page.mp3";
        // The HTML page fails, and the switch that follows must not leave it pending.
        service.queueDownload(page);
        service.switchCache("other.dat", false);
        host.run();
        assertFalse(service.isPending(page));
        assertTrue(shadowOf(service).isForegroundStopped());

        String url = base + "/bird.mp3";
        service.switchCache("audio_cache.dat", false);
        // The downloader's worker waits until the cancel has come in, as on a slow network.
        shadowOf(AppHost.worker(host.service(FileDownloader.class))).pause();
        service.queueDownload(url);
        service.switchCache("other.dat", false);
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url));
        host.run();
        assertFalse(service.isPending(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Only the failed page request reached the server; the cancelled download never made a
        // request.
        assertEquals(1, hits.get());
    }

    @Test
    public void openingTheScreenLoadsTheCacheAndMergesTheOldOne() throws IOException {
        // The first row's entry says downloaded, but its file is gone.
        String row = host.app.getResources().getStringArray(R.array.Audio114977_track_files)[0];
        write(host.app.getFileStreamPath("audio_cache.dat"), "http://h/a.mp3", row);
        File old = host.app.getFileStreamPath("Audio114977_cache.dat");
        // A cache file under the older name, which opening the screen should merge into
        // audio_cache.dat and then delete.
        write(old, "http://h/b.mp3");
        host.start();
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", service.currentFileName);
        assertTrue(service.isCached("http://h/a.mp3"));
        assertTrue(service.isCached("http://h/b.mp3"));
        assertFalse(old.exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio114977_cache.dat"));

        host.controller.pause().stop();
        // Stopping the screen unbinds both services the screen binds.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        // Back on the screen, its sync task finds the row's file gone.
        assertTrue(service.isCached(row));
        // Restarting the screen runs its sync task, which keeps the row's entry but clears its
        // cached flag because the file is missing.
        host.controller.start();
        host.run();
        assertTrue(service.hasItem(row));
        assertFalse(service.isCached(row));
    }
}
