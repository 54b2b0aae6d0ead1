/*
 * Drives the started screen under Robolectric with an h800dp qualifier and checks what a user sees
 * and gets: each row's title and description, playback started by a tap, the long-press menu and
 * its Share entry, the Share and go-to-current-track options, and the colours of the player strip.
 * Each test gets a new activity from AppHost in start. Expected titles are read from the same
 * string resources, so the checks follow whatever track list the resources define.
 */
package com.rennono.LoveBirdSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The screen as a user meets it: its list, the row's context menu, the options menu and the strip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ScreenTest {
    private final AppHost host = new AppHost();
    private Audio114977 activity;
    private String[] titles;

    @Before
    public void start() {
        // The phone type is set to GSM before the activity is created, so any telephony query made
        // during start-up already sees it.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        activity = host.start();
        titles = activity.getResources().getStringArray(R.array.Audio114977_track_titles);
    }

    /**
     * findViewByPosition returns only a row that is laid out; a row off screen gives null, and the
     * caller then fails with a NullPointerException.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Takes the next activity started through the application, requires an ACTION_SEND intent and
     * returns its EXTRA_TEXT. Each call consumes one started intent, so a test that shares twice
     * reads them in the order they were sent.
     */
    private String sharedText() {
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsTitleAndOneRowPerTrack() {
        assertEquals("Love Bird Sounds", activity.getSupportActionBar().getTitle());
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio114977_track_descriptions);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter count must equal the title array length, and each index i must show
        // titles[i] and descriptions[i] in its row.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.item_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(i).findViewById(R.id.item_description)).getText().toString());
        }
    }

    @Test
    public void tappingRowPlaysIt() {
        row(2).performClick();
        // host.run() lets the work posted by the click reach AudioService, which must then report
        // playing with the third title as its now-playing text.
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(titles[2], player.getNowPlayingText());
    }

    @Test
    public void longPressOpensContextMenuAndShareSendsTitle() {
        // performLongClick must report the event handled. The context menu is an AlertDialog whose
        // list entries are MenuItems, so their titles are collected in order and compared with all
        // five labels.
        assertTrue(row(1).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = menu.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            labels.add(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString());
        }
        assertEquals(List.of("Track info", "Ringtone", "Notification sound", "Alarm sound", "Share"), labels);

        // Share is found by its index in the collected labels, so a reordered menu still reaches
        // it; row 1 was pressed, so the text names titles[1].
        shadowOf(entries).performItemClick(labels.indexOf("Share"));
        host.run();
        assertEquals("Listening to " + titles[1], sharedText());
    }

    @Test
    public void optionsShareSendsPlayingTrackElseCurrentItem() {
        // Nothing is playing yet, so Share falls back to the current item, row 0; after row 3 is
        // tapped and run, Share names the playing track, titles[3].
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + titles[0], sharedText());

        row(3).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + titles[3], sharedText());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // No track has been played or chosen in this test, so the option only shows the
        // no_current_track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stripTakesToolbarColours() {
        // ToolbarTheme in styles.xml: a dark bar (white text) with its own secondary colour for the tint.
        int foreground = Color.WHITE;
        int tint = Color.parseColor("#C8E6C9");
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            // The comparison relies on PorterDuffColorFilter equality on colour and mode; SRC_IN
            // keeps each icon's shape and replaces its colour.
            assertEquals(new PorterDuffColorFilter(foreground, PorterDuff.Mode.SRC_IN),
                    ((ImageView) activity.findViewById(id)).getColorFilter());
        }
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            // The shuffle and repeat indicators take the tint instead of the foreground colour.
            assertEquals(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN),
                    ((ImageView) activity.findViewById(id)).getColorFilter());
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            // The title and both time labels use the same foreground colour as the icons.
            assertEquals(foreground, ((TextView) activity.findViewById(id)).getCurrentTextColor());
        }
    }
}
