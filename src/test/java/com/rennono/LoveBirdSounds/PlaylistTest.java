/*
 * Tests that start Audio114977_PlaylistManager with LOAD, SAVE and CANCEL intents while the screen
 * is open. Each manager broadcast is recorded together with the status readStatus reports when it
 * arrives. The tests then compare the rows the screen draws, the playlist AudioService holds and
 * the file read back from disk. Helpers save a list under the screen's id and owner with
 * Playlist.Persister and read the file back into a Playlist. The last two tests check Playlist's
 * next/previous rules under repeat and shuffle, and the Persister's round trip and failures. close
 * undoes open after each test that called it.
 */
package com.rennono.LoveBirdSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager driven by its intents while the screen is open, and the Playlist rules
 * it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's action and broadcast names; "action." or "broadcast." plus a name
     * follows it.
     */
    private static final String MANAGER = "com.example.LoveBirdSounds.Audio114977.PlaylistManager.";
    private static final String EXTRA = "com.example.LoveBirdSounds.PlaylistManager.extra.";
    /**
     * Lives in the app's private files directory, where openFileOutput and the Persister read and
     * write it.
     */
    private static final String FILE = "Audio114977_playlist.json";
    /**
     * The titles the screen shows when no saved list has been taken in.
     */
    private static final List<String> SHIPPED = Arrays.asList("Lovebird chirp",
            "Peach-faced lovebird call", "Fischer's lovebird song", "Masked lovebird flock");

    private final AppHost host = new AppHost();
    /** Each manager broadcast as "ACTION/status", the status readStatus gives when it arrives. */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * MANAGER.length() + 10 skips the prefix and the 10 characters of "broadcast.", so
     * "...broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED/" plus the current status.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(MANAGER.length() + 10) + "/"
                    + Audio114977_PlaylistManager.readStatus(host.app));
        }
    };
    private Audio114977 screen;

    /**
     * Starts the screen first, then listens for the manager's five broadcasts.
     */
    private void open() {
        screen = host.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        // The filter also accepts the default category, so broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    /** LocalBroadcastManager is one for all tests: the screen and the recorder leave it. */
    @After
    public void close() {
        // screen is null in tests that never called open, which registered nothing and started no
        // screen.
        if (screen != null) {
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
            host.controller.pause().stop().destroy();
        }
    }

    /**
     * Clears the record first, so a check sees only the broadcasts that came after this send; the
     * intent carries the file name and a maximum age of one day.
     */
    private void send(String action, String fileName) {
        broadcasts.clear();
        host.app.startService(new Intent(MANAGER + "action." + action, null, host.app,
                Audio114977_PlaylistManager.class).putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
    }

    private void click(View view) {
        view.performClick();
        host.run();
    }

    /**
     * Lays the rows out so child 1 exists, clicks it to play the second track, and returns the
     * running service.
     */
    private AudioService openAndPlaySecondRow() {
        open();
        rows();
        click(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1));
        return host.service(AudioService.class);
    }

    /**
     * MODE_PRIVATE replaces any earlier contents of the file.
     */
    private void writeFile(String text) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The rows' titles as the screen draws them. */
    private List<String> rows() {
        // 1600 px is tall enough for all four shipped rows to be attached, since getChildCount
        // counts only attached rows.
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Each title gets the file "saved/<i>.wav" of type "file"; the titles fill both name arrays.
     * The id and owner are the screen's, repeat is all-tracks, and the list is saved to FILE and
     * returned.
     */
    private Playlist saved(String... titles) throws IOException {
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "saved/" + i + ".wav";
            types[i] = "file";
        }
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio114977/playlist_0";
        builder.ownerClass = Audio114977.class.getName();
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist p = builder.setTracks(files, titles, titles, types).build();
        new Playlist.Persister(p).save(host.app, FILE);
        return p;
    }

    /**
     * Loads FILE with a fresh Persister; a missing file throws FileNotFoundException.
     */
    private Playlist readFile() throws IOException {
        Playlist.Persister persister = new Playlist.Persister();
        persister.load(host.app, FILE);
        return new Playlist(persister, host.app);
    }

    private static List<String> titles(Playlist p) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : p.items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void freshFileIsShownAndSaveWritesTheCurrentList() throws Exception {
        open();
        assertEquals(SHIPPED, rows());
        // Sets repeat to one-track on the screen before the load, so the later ONE_TRACK shows the
        // screen's mode overriding the file's ALL_TRACKS.
        click(screen.findViewById(R.id.indicator_repeat));
        saved("Saved one", "Saved two", "Saved three");

        send("LOAD", FILE);
        host.run();
        // The screen saves the list it took.
        assertEquals(Arrays.asList("PLAYLIST_LOADED/FRESH", "PLAYLIST_SAVED/SAVED"), broadcasts);
        assertEquals(Arrays.asList("Saved one", "Saved two", "Saved three"), rows());
        Playlist shown = host.service(AudioService.class).getPlaylist();
        assertSame(Audio114977_PlaylistManager.getCurrentPlaylist(), shown);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);

        // Next moves to index 1, which SAVE must write to the file.
        click(screen.findViewById(R.id.next));
        send("SAVE", FILE);
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED/SAVED"), broadcasts);
        Playlist file = readFile();
        assertEquals(Arrays.asList("Saved one", "Saved two", "Saved three"), titles(file));
        assertEquals(1, file.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, file.repeatMode);
    }

    @Test
    public void missingFileIsExpandedWhilePlayingShownAndSaved() throws Exception {
        AudioService service = openAndPlaySecondRow();
        assertTrue(service.isPlaying());

        send("LOAD", FILE);
        host.run();
        // The manager saves right after expanding, before the screen hears of it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND", "PLAYLIST_EXPANDED/SAVED",
                "PLAYLIST_SAVED/SAVED"), broadcasts);
        Playlist expanded = Audio114977_PlaylistManager.getCurrentPlaylist();
        assertEquals(SHIPPED, rows());
        // The service keeps playing the second track, now in the expanded list.
        assertSame(expanded, service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(SHIPPED, titles(readFile()));
    }

    @Test
    public void expansionAfterTheScreenLeftStaysWithThePlayer() {
        AudioService service = openAndPlaySecondRow();
        // The user leaves as soon as the screen has asked for EXPAND.
        IntentFilter notLoaded = new IntentFilter(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(host.app).unregisterReceiver(this);
                host.controller.pause().stop();
            }
        }, notLoaded);
        send("LOAD", FILE);
        host.run();
        assertSame(Audio114977_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        // Even without the screen, the service holds the manager's new list and stays on the
        // second track.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void staleEmptyNameAndCancel() throws Exception {
        open();
        saved("Old");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        // Backdates the save by two days, more than the one-day maximum age sent with LOAD, so the
        // manager reports STALE.
        writeFile(json.put("savedAtMillis", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS)
                .toString());
        send("LOAD", FILE);
        host.run();
        assertEquals("PLAYLIST_NOT_LOADED/STALE", broadcasts.get(0));
        assertEquals(SHIPPED, rows());

        // An empty file name is reported as ERROR_LOADING, not NOT_FOUND.
        send("LOAD", "");
        host.run();
        assertEquals(Arrays.asList("ERROR/ERROR_LOADING"), broadcasts);

        saved("Fresh");
        // CANCEL is queued behind LOAD before either runs, so a fresh file is still not taken in
        // and the rows stay shipped.
        send("LOAD", FILE);
        send("CANCEL", null);
        host.run();
        assertEquals(Arrays.asList("ERROR/CANCELLED_LOADING"), broadcasts);
        assertEquals(SHIPPED, rows());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() throws Exception {
        Playlist p = saved("A", "B", "C");
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        // With repeat off, next at the last index and previous at index 0 both return false and
        // leave the index unchanged.
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With all-tracks repeat, both directions wrap: previous from 0 goes to 2, and a completed
        // track at 2 goes to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With one-track repeat, a completed track stays at 0, while a manual next still advances
        // to 1.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Reshuffles until the order differs from list order, so following it proves that next
        // uses trackOrder.
        do {
            p.shuffle();
        } while (p.trackOrder.equals(Arrays.asList(0, 1, 2)));
        p.setCurrentIndex(p.trackOrder.get(0));
        // Starting at trackOrder[0], three manual nexts walk the shuffled order and the fourth
        // entry wraps to its start; for order [2,0,1] the indices played are [2,0,1,2].
        List<Integer> played = new ArrayList<>(Arrays.asList(p.getCurrentIndex()));
        for (int i = 0; i < 3; i++) {
            p.next(Playlist.AdvanceReason.MANUAL);
            played.add(p.getCurrentIndex());
        }
        List<Integer> expected = new ArrayList<>(p.trackOrder);
        expected.add(p.trackOrder.get(0));
        assertEquals(expected, played);
        // Bundled files in one asset folder: the list keeps the folder, the items their names.
        assertEquals("saved/0.wav", p.folder + "/" + p.getUrl(0));
    }

    @Test
    public void persisterRoundTripAndErrors() throws Exception {
        // Reading before anything has been saved must fail with FileNotFoundException.
        try {
            readFile();
            fail("no file");
        } catch (FileNotFoundException expected) {
            // The manager tells NOT_FOUND from ERROR_LOADING by this type.
        }
        Playlist p = saved("A", "B", "C", "D");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order, shuffle mode and current index are set before saving, so the round
        // trip covers them as well as the items.
        p.shuffle();
        p.setCurrentIndex(3);
        new Playlist.Persister(p).save(host.app, FILE);
        Playlist back = readFile();
        assertEquals(p.items, back.items);
        assertEquals(p.trackOrder, back.trackOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(3, back.getCurrentIndex());
        assertTrue(back.isSameAs(p));

        // Truncated JSON must fail with a plain IOException and leave the persister in FAILED.
        writeFile("{\"items\":");
        Playlist.Persister broken = new Playlist.Persister();
        try {
            broken.load(host.app, FILE);
            fail("unreadable file");
        } catch (IOException e) {
            assertFalse(e instanceof FileNotFoundException);
            assertEquals(Playlist.Persister.State.FAILED, broken.state);
        }
    }
}
