/*
 * Robolectric tests that drive the started screen through AppHost as a user would: row taps,
 * button clicks and options-menu picks. Each action is followed by host.run(), and the tests then
 * check the shadow MediaPlayer's state and source, the player strip's texts and visibilities, and
 * AudioService's position and state. setUp gives each asset clip its own data source and keeps the
 * newest ShadowMediaPlayer, so a test can tell a resumed player from a fresh one. Time moves only
 * through advance, so blinking, seek bar updates and clip completion all happen at exact
 * millisecond counts.
 */
package com.rennono.LoveBirdSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback: the player strip and AudioService driven as a user would, on the started app.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Titles in list order, so TITLES[i] is the title that row i shows and that the strip shows
     * while row i plays.
     */
    private static final String[] TITLES = {"Lovebird chirp", "Peach-faced lovebird call",
            "Fischer's lovebird song", "Masked lovebird flock"};

    private AppHost host;
    private Audio114977 activity;
    private AudioService service;
    /**
     * The newest shadow player, reassigned by the create listener whenever the app builds a
     * MediaPlayer; tests compare it by identity to see whether playback went on or restarted.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // An asset's data source names its offset in the resource apk, so each clip has its own.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Both hooks are installed before host.start() so a player created while the screen starts
        // is already captured and named by offset.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        host = new AppHost();
        activity = host.start();
        // The service is fetched after start, once the screen has brought it up.
        service = host.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItAndPauseBlinksUntilPlayResumes() throws IOException {
        tapRow(1);
        assertEquals(asset("peach_faced_call.wav"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(TITLES[1], text(R.id.track_title));
        // No media info provider is set here, so the shadow reports a 1000 ms clip; formatTime
        // turns that into "0:01", and the 1100 ms advances in other tests pass its end.
        assertEquals("0:01", text(R.id.time_total));
        assertPlayButtonShows(false);
        // Laid out again so the rows rebind and show the now-playing marker on row 1 only.
        layout();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.item_state).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.item_state).getVisibility());

        // Moves 400 ms into the clip so the paused position is not zero.
        advance(400);
        click(R.id.pause);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        int pausedAt = service.getCurrentPosition();
        assertPlayButtonShows(true);
        View time = activity.findViewById(R.id.time_current);
        // 500 ms after pausing, the current time is hidden: the paused display blinks.
        advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        // Kept so the checks below can prove that Play resumes this same player instead of
        // creating a new one.
        ShadowMediaPlayer paused = player;
        click(R.id.play);
        assertEquals(paused, player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Resumed where it paused (the host's run moves the clock a little).
        int resumedAt = service.getCurrentPosition();
        // Allows up to 100 ms of drift from the host run between pause and resume.
        assertTrue(resumedAt >= pausedAt && resumedAt < pausedAt + 100);
        assertPlayButtonShows(false);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Tapping the playing row hands the service the same list: it plays on.
        tapRow(1);
        assertEquals(paused, player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Each pause blinks from the start; leaving the screen ends it.
        click(R.id.pause);
        advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Pausing and stopping the screen ends the blink: after a full second the time is visible
        // again, not left hidden.
        host.controller.pause().stop();
        advance(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPrevStepThroughTheListAndWrapOrStopAsRepeatSays() {
        tapRow(0);
        // With repeat off, Prev on the first track stays on track 0.
        click(R.id.prev);
        assertEquals(TITLES[0], text(R.id.track_title));
        for (int i = 1; i < 4; i++) {
            click(R.id.next);
            assertEquals(TITLES[i], text(R.id.track_title));
        }
        // With repeat off, Next on the last track keeps track 3 instead of wrapping.
        click(R.id.next);
        assertEquals(TITLES[3], text(R.id.track_title));

        // With repeat all, Next on track 3 wraps to 0 and Prev on track 0 wraps back to 3, and
        // playback goes on.
        select(R.id.repeat_mode_all);
        click(R.id.next);
        assertEquals(TITLES[0], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(TITLES[3], text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextFollowsTheShuffledOrder() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        List<Integer> order = service.getPlaylist().trackOrder;
        // A shuffle can come out in list order, which would make this test unable to tell the
        // orders apart; turning shuffle off and on again draws a new order until it differs.
        while (order.equals(Arrays.asList(0, 1, 2, 3))) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
            order = service.getPlaylist().trackOrder;
        }
        // Starts at the first position of the shuffled order, so each Next must land on order[1],
        // order[2], order[3]; for order [2,0,3,1] the titles go 0, 3, 1 after row 2.
        tapRow(order.get(0));
        for (int i = 1; i < 4; i++) {
            click(R.id.next);
            assertEquals(TITLES[order.get(i)], text(R.id.track_title));
        }
    }

    @Test
    public void aClipThatEndsMovesOnAsRepeatSays() {
        tapRow(2);
        // 1100 ms passes the end of the 1000 ms clip: row 2 completes and row 3 starts.
        advance(1100);
        assertEquals(TITLES[3], text(R.id.track_title));
        assertTrue(service.isPlaying());
        // Track 3 is last and repeat is off, so its end stops the service and the strip shows Play
        // again.
        advance(1100);
        assertTrue(service.isStopped());
        assertPlayButtonShows(true);

        select(R.id.repeat_mode_all);
        tapRow(3);
        // With repeat all, the end of the last track wraps to track 0 and keeps playing.
        advance(1100);
        assertEquals(TITLES[0], text(R.id.track_title));
        assertTrue(service.isPlaying());

        select(R.id.repeat_mode_single);
        ShadowMediaPlayer first = player;
        advance(1100);
        // With repeat single, completion replays the same title on a newly created player, so the
        // shadow changes while the title does not.
        assertNotEquals(first, player);
        assertEquals(TITLES[0], text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopInTheOptionsMenuStops() {
        tapRow(1);
        select(R.id.stop);
        assertTrue(service.isStopped());
        assertPlayButtonShows(true);
        // Stop clears the title and resets the current time to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theSeekBarFollowsPlaybackEachSecondAndADragSeeks() {
        // Every source now reports 3,725,000 ms, that is 3725 s, or 1 h 2 min 5 s, which
        // formatTime shows as "1:02:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_725_000, 0));
        tapRow(1);
        assertEquals("1:02:05", text(R.id.time_total));
        click(R.id.pause);
        click(R.id.play);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        List<Integer> updates = new ArrayList<>();
        // The app's own listener is kept before it is replaced, so a user drag can be fed straight
        // to it below.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The counting listener sees each progress the app sets on the bar.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updates.add(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // 30 steps of 100 ms make 3 s; the bar moves once a second, so it gets 3 updates and the
        // time reads "0:03".
        for (int i = 0; i < 30; i++) {
            advance(100);
        }
        assertEquals(3, updates.size());
        assertEquals("0:03", text(R.id.time_current));

        // A user drag to 75,000 ms seeks the service there; 75 s is shown as "1:15".
        drag.onProgressChanged(bar, 75_000, true);
        host.run();
        assertEquals(75_000, service.getCurrentPosition());
        assertEquals("1:15", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatShowAtOnceAndStaySetOnTheNextScreen() {
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's color filter marks its state; the off and on filters are kept
        // for comparison after the screen is rebuilt.
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        Object shuffleOn = shuffle.getColorFilter();
        assertNotEquals(shuffleOff, shuffleOn);
        // From the starting mode, one click gives repeat-current; further clicks step to
        // repeat-all and then off, each with its own toast and icon.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The screen is destroyed and a new one started; it must show the same shuffle filter,
        // repeat icon and checked menu items.
        host.controller.pause().stop().destroy();
        activity = host.start();
        shuffle = activity.findViewById(R.id.indicator_shuffle);
        repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(shuffleOn, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Picking shuffle-off in the menu restores the off filter and the checked item.
        select(R.id.shuffle_mode_off);
        assertEquals(shuffleOff, shuffle.getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void formatTimeGivesMinutesAndSecondsWithHoursFromOneHourOn() {
        // Below one second rounds down: 999 ms gives "0:00"; 3,599,000 ms is the last value
        // without hours, "59:59"; from 3,600,000 ms on, hours lead, as in "1:02:05".
        assertEquals("0:00", TimeUtils.formatTime(999));
        assertEquals("1:15", TimeUtils.formatTime(75_000));
        assertEquals("59:59", TimeUtils.formatTime(3_599_000));
        assertEquals("1:02:05", TimeUtils.formatTime(3_725_000));
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAsError() throws IOException {
        // The shadow throws when the player is handed this asset's data source, so opening row 2
        // fails.
        ShadowMediaPlayer.addException(asset("fischers_song.wav"), new IOException("bad data"));
        tapRow(2);
        assertTrue(service.isStopped());
        // On error the service is stopped and the title still names the failed track, possibly
        // with more text.
        assertTrue(text(R.id.track_title).contains(TITLES[2]));
        assertPlayButtonShows(true);

        // The same list (id and owner) with a file the assets lack.
        Playlist.Builder builder = new Playlist.Builder(activity);
        // The screen's list id, so the service takes this one-track list as the screen's own.
        builder.id = "Audio114977/playlist_0";
        service.setPlaylist(builder.setTracks(new String[] {"missing.wav"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"file"}).build());
        // A play intent aimed at AudioService, carrying no data URI.
        activity.startService(new Intent(service.getActionPlay(), null, activity, AudioService.class));
        host.run();
        assertTrue(service.isStopped());
        assertTrue(text(R.id.track_title).contains("Missing"));
    }

    /**
     * Builds a stand-alone Menu through a PopupMenu, inflates the screen's options menu into it
     * and lets onPrepareOptionsMenu check the items to match the current modes.
     */
    private Menu optionsMenu() {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Rebuilds the data source the setUp transform gives this asset, "asset@" plus its start
     * offset, so it equals what the player received; the descriptor is closed afterwards.
     */
    private DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor afd = activity.getAssets().openFd(name)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    /**
     * Measures and lays out the window at 480x800 so the RecyclerView attaches and binds its rows.
     */
    private void layout() {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // lay out first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Lays out, clicks the row, then lets the host run so the service acts on the tap.
     */
    private void tapRow(int position) {
        layout();
        row(position).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void select(int id) {
        // The menu item carries only the id, which is enough for the screen's handler.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    /**
     * Idles the main looper by ms, running its due delayed tasks, then lets the host run.
     */
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Exactly one of Play and Pause is visible: Play when play is true, Pause otherwise.
     */
    private void assertPlayButtonShows(boolean play) {
        assertEquals(play, activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(!play, activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }
}
