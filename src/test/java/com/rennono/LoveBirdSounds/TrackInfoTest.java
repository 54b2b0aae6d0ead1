package com.rennono.LoveBirdSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info (context menu group 6) on the started screen: bundled clips, live streams served on
 * this machine, cancelling and recreation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ShadowManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Expected multi-line texts are built with NL, so they match only if the screen joins its
     * lines with the same separator.
     */
    private static final String NL = System.lineSeparator();
    /** Long enough to scroll the dialog. */
    private static final String DESCRIPTION =
            "Live from the aviary" + String.join("", Collections.nCopies(40, NL + "chirp"));
    private final AppHost host = new AppHost();
    /**
     * Counts every request the local server receives; tests read it to see how often the status
     * page was asked for.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Stays null unless serve ran. tearDown stops it with no delay, so each test's server is gone
     * before the next test starts.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledClipShowsProgressThenTitleDescriptionAndTags() throws Exception {
        // The device's tag reader is stood in for by the shadow, keyed by the clip's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio114977 a = host.start();
        AssetFileDescriptor afd = a.getAssets().openFd("lovebird_chirp.wav");
        // The key is built from the asset's own descriptor, start offset and length, so the tags
        // added below are found when the lookup reads that same asset.
        DataSource clip = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rosy-faced");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Aviary");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        // Right after the pick, before any run, a ProgressDialog is showing. After host.run() it
        // is gone and the info dialog shows the clip's texts and three tags, with the
        // stream-status field hidden.
        trackInfo(a, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(info.isShowing());
        assertEquals("Lovebird chirp", shown(info, R.id.title_text));
        assertEquals("Placeholder tone, 880 Hz, one second", shown(info, R.id.description_text));
        assertEquals("Rosy-faced", shown(info, R.id.artist_text));
        assertEquals("Aviary", shown(info, R.id.album_text));
        assertEquals("2020", shown(info, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsServerStatusUnderTitle() throws Exception {
        // Traced against the expected text: 12 becomes Listeners, 30 Peak, 100 Max, 9 the unique
        // count, 128 the bitrate, and the last field becomes the line under the title after a
        // blank line.
        serve(200, "<html><body>12,1,30,100,9,128,Lovebirds at dawn</body></html>");
        Audio114977 a = startWith(streamUrl(), "live_stream");

        trackInfo(a, 0);
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        // A single lookup asks the status page exactly once.
        assertEquals(1, hits.get());
        assertEquals("Dawn radio" + NL + NL + "Lovebirds at dawn", shown(info, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
        assertEquals(DESCRIPTION, shown(info, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageShowsOwnTextAndIsNotAskedAgain() throws Exception {
        // A 404 with an empty body: serve sends it with no body at all.
        serve(404, "");
        Audio114977 a = startWith(streamUrl(), "live_stream");

        // The stream is asked for twice. Each dialog shows only the playlist's own title and
        // description, with the status field hidden.
        for (int ask = 0; ask < 2; ask++) {
            trackInfo(a, 0);
            host.run();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Dawn radio", shown(info, R.id.title_text));
            assertEquals(DESCRIPTION, shown(info, R.id.description_text));
            assertNull(shown(info, R.id.shoutcast_text));
            // Cancelling and running closes this dialog, so the next pass starts with none open.
            info.cancel();
            host.run();
        }
        // The count stays at 1, so the failed status page is not fetched again on the second ask.
        assertEquals(1, hits.get());
    }

    @Test
    public void missingClipShowsOwnTextAndRemoteFileShowsItsTags() throws Exception {
        // The tags are registered under this exact string, so the lookup finds them only if it
        // hands the retriever the URL unchanged.
        String remote = "http://127.0.0.1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far away");
        // A file track whose asset does not exist still opens the dialog, showing the playlist's
        // title and description.
        Audio114977 a = startWith("missing.wav", "file");
        trackInfo(a, 0);
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Dawn radio", shown(info, R.id.title_text));
        assertEquals(DESCRIPTION, shown(info, R.id.description_text));
        info.cancel();

        a = startWith(remote, "file");
        trackInfo(a, 0);
        host.run();
        assertEquals("Far away", shown(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void cancellingProgressStopsLookup() throws Exception {
        Audio114977 a = host.start();
        List<Runnable> queued = new ArrayList<>();
        // Background work is held in queued instead of run, so the lookup is still in progress
        // when its dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        trackInfo(a, 0);
        host.run();
        Dialog progress = ShadowDialog.getLatestDialog();
        TrackInfoTask task = a.infoTask;

        // Cancelling must cancel the task and clear both activity fields. Running the held work
        // afterwards must not bring up an info dialog, so the latest dialog is still the hidden
        // progress one.
        progress.cancel();
        host.run();
        assertTrue(task.isCancelled());
        assertNull(a.infoTask);
        assertNull(a.trackInfoItem);
        queued.forEach(Runnable::run);
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void lookupAndOpenDialogComeBackAfterRecreate() throws Exception {
        Audio114977 a = startWith("lovebird_chirp.wav", "file");
        List<Runnable> queued = new ArrayList<>();
        // The lookup is held unfinished, so the first recreate happens mid-lookup.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        trackInfo(a, 0);
        host.run();

        // A lookup still running is started again by the new screen.
        host.controller.recreate();
        // The new screen shows a ProgressDialog again. The held work then completes the lookup for
        // that screen.
        host.run();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        queued.forEach(Runnable::run);
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        ScrollView scroll = info.findViewById(R.id.scrollview);
        // Scrolled to 150 so the second recreate can show that the scroll position is kept.
        scroll.scrollTo(0, 150);

        host.controller.recreate();
        host.run();
        Dialog again = ShadowDialog.getLatestDialog();
        // The new activity builds a new dialog instance, which must be showing with the same texts
        // and scroll offset.
        assertNotSame(info, again);
        assertTrue(again.isShowing());
        assertEquals("Dawn radio", shown(again, R.id.title_text));
        assertEquals(DESCRIPTION, shown(again, R.id.description_text));
        assertEquals(150, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
    }

    /** Picks Track info for the row at position from its context menu. */
    private static void trackInfo(Audio114977 a, int position) {
        // The item id carries the row position, and group 6 is the Track info group the screen's
        // handler reacts to.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        a.onContextItemSelected(item);
    }

    /** The text of a dialog's field, or null when the field is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Any visibility other than VISIBLE, including INVISIBLE and GONE, counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Starts the screen if needed, then has the playlist manager load a saved list of one track
     * titled "Dawn radio".
     */
    private Audio114977 startWith(String url, String type) throws Exception {
        // Reuses the running activity when there is one, so a second call in a test loads its list
        // into the same screen. The saved list is loaded through the service, and host.run() puts
        // it in place before returning.
        Audio114977 a = host.controller == null ? host.start() : host.controller.get();
        new Playlist.Persister(new Playlist.Builder(a).setTracks(new String[] {url}, new String[] {"Dawn radio"},
                new String[] {DESCRIPTION}, new String[] {type}).build()).save(a, "Audio114977_playlist.json");
        a.startService(Audio114977_PlaylistManager.createLoadIntent(a, "Audio114977_playlist.json"));
        host.run();
        return a;
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** A stream server on this machine that answers every request with status and body. */
    private void serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back. A backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            // A length of -1 tells HttpServer that no body follows, as for the empty 404;
            // otherwise the exact byte count is declared before writing.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /**
     * Runs the activity's managed dialogs as a device does. Robolectric's ShadowActivity keeps
     * them in a map of its own, whose removeDialog leaves the dialog on screen and which is not
     * saved and restored with the activity's state.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The reflector call with @Direct reaches the real Activity method instead of this
            // shadow, so the framework's own dialog bookkeeping runs rather than Robolectric's
            // separate map.
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
