/*
 * Tests that set a track as ringtone, notification sound or alarm by long-pressing its row and
 * picking from the context menu. Each success is checked through an in-memory media provider
 * registered under the "media" authority: the default uri of that type points to a row flagged for
 * it, whose file is a byte-for-byte copy of the first clip in the matching public folder. setUp
 * mounts external storage, sets a GSM phone type and allows settings writes. Each other test then
 * takes one condition away or loads a live stream, and checks the dialog, permission request or
 * toast that follows. SetRingtoneService's local broadcasts are recorded without their prefix.
 */
package com.rennono.LoveBirdSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification sound or alarm from the row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of SetRingtoneService's broadcast actions; the recorder keeps only what follows it,
     * "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.sampledev.LoveBirdSounds.SetRingtoneService.";
    private final AppHost host = new AppHost();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio114977 activity;
    /**
     * Kept so tearDown can shut the provider down and close its database.
     */
    private ContentProviderController<MediaProvider> mediaStore;

    /** The device's media store, as far as the app and RingtoneManager use it: one audio table. */
    public static class MediaProvider extends ContentProvider {
        /**
         * An in-memory database, created in onCreate and closed in shutdown.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns carry MediaStore's audio column names, so rows the app inserts through
            // MediaStore keys are stored and can be read back by the same names.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                    + " _size INTEGER, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given uri; a failed insert returns -1 and gives a
            // uri ending in -1.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, arguments and order are not used: every query returns the single row
            // whose _id is the uri's last path segment, so only uris that end in a row id find
            // anything.
            return db.query("audio", projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
        }

        @Override
        public String getType(Uri uri) {
            // Reads the row's mime type, or null when no row has that id.
            try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes by selection over the whole table, whatever the uri names.
            return db.delete("audio", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports that no rows were changed.
            return 0;
        }

        @Override
        public void shutdown() {
            db.close();
        }
    }

    @Before
    public void setUp() {
        // Registered under the "media" authority, so MediaStore audio uris resolve to this
        // provider.
        mediaStore = Robolectric.buildContentProvider(MediaProvider.class).create("media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setTelephony(TelephonyManager.PHONE_TYPE_GSM);
        // With storage mounted, a phone radio and settings writes allowed, each test changes only
        // what it checks.
        setCanWriteSettings(true);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the local broadcast manager, so it records only local broadcasts.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        mediaStore.shutdown();
    }

    private void setTelephony(int phoneType) {
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(phoneType);
    }

    private void setCanWriteSettings(boolean allowed) {
        // MODE_ERRORED denies the write-settings app op for this package, and MODE_ALLOWED grants
        // it.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantStorage() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Long-presses the row: the labels of its context menu. */
    private List<String> longPress(int position) {
        // Fails if the long press is not handled; the context menu then appears as the latest
        // alert dialog, whose list entries are MenuItems.
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getLayoutManager().findViewByPosition(position).performLongClick());
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            labels.add(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString());
        }
        return labels;
    }

    /** Picks the entry with that label from the row's context menu. */
    private void choose(int position, String label) {
        // Finds the label's position in the menu and clicks that entry in the dialog's list.
        int index = longPress(position).indexOf(label);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(index);
        host.run();
    }

    /** Answers the screen's storage request as the system's permission dialog does. */
    private void answerStorageRequest(int grant) {
        // The screen's last request must be for external storage alone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant});
        // Results sent under the "@android:requestPermissions:" key are handed by Activity to
        // onRequestPermissionsResult, which receives the names and grant results from these
        // extras.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        host.run();
    }

    /** The default sound of type is a MediaStore entry, flagged for it, of a copy of the first clip in folder. */
    private void assertFirstClipIsDefault(int type, String folder, String flag) throws Exception {
        // Queries the default uri for the file path and the type flag; the provider looks the row
        // up by the uri's last segment.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        File copy;
        try (Cursor c = host.app.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(c.moveToFirst());
            copy = new File(c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
        // Row 0 plays lovebird_chirp.wav, so the copy must match that asset byte for byte.
        try (InputStream clip = host.app.getAssets().open("lovebird_chirp.wav")) {
            assertArrayEquals(clip.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void eachEntrySetsTheFirstClipAsThatSound() throws Exception {
        grantStorage();
        activity = host.start();

        choose(0, "Ringtone");
        assertFirstClipIsDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
        choose(0, "Notification sound");
        assertFirstClipIsDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        choose(0, "Alarm sound");
        assertFirstClipIsDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);
        // One RINGTONE_SET broadcast for each of the three successful settings, and no ERROR.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogAndSettingsScreenComeFirst() throws Exception {
        grantStorage();
        setCanWriteSettings(false);
        activity = host.start();

        choose(0, "Ringtone");
        // Nothing is set while settings writes are denied; the confirmation dialog shows first.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The dialog's positive button opens the write-settings screen for this package's
        // "package:" uri.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.rennono.LoveBirdSounds"), settings.intent.getData());

        // Allowed before the result comes back, so the ringtone is set when the screen receives
        // RESULT_OK.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        assertFirstClipIsDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void storageIsAskedForAndARefusalSetsNothing() throws Exception {
        activity = host.start();

        choose(0, "Alarm sound");
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // A denied storage request sets no default and sends no broadcast, not even ERROR.
        assertTrue(broadcasts.isEmpty());

        // Once refused, the system has the app explain first; the rationale's Yes asks again.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, "Alarm sound");
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // Granted before the answer, so the storage check that follows the result passes as well.
        grantStorage();
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertFirstClipIsDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        grantStorage();
        activity = host.start();
        // A one-track list under the screen's id and owner whose only item is a live stream;
        // loading it through the manager puts the stream at row 0.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio114977/playlist_0";
        builder.ownerClass = Audio114977.class.getName();
        builder.setTracks(new String[] {"http://127.0.0.1:1/stream"}, new String[] {"Radio"},
                new String[] {"A stream"}, new String[] {"live_stream"});
        new Playlist.Persister(builder.build()).save(host.app, "Audio114977_playlist.json");
        host.app.startService(Audio114977_PlaylistManager.createLoadIntent(host.app, "Audio114977_playlist.json"));
        host.run();

        choose(0, "Notification sound");
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // The refusal comes as a toast, and no broadcast is sent.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void withoutTelephonyThereIsNoRingtone() {
        grantStorage();
        setTelephony(TelephonyManager.PHONE_TYPE_NONE);
        activity = host.start();

        // Without a phone radio the Ringtone entry is left out of the menu.
        assertFalse(longPress(0).contains("Ringtone"));
        // This item, id 0 in group 1, is sent straight to onContextItemSelected in place of the
        // missing Ringtone entry, which must still refuse with the no-telephony message.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        host.run();
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void unmountedStorageIsReported() {
        grantStorage();
        // Storage is unmounted before the screen starts; the choice is refused with a toast and no
        // broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity = host.start();

        choose(0, "Notification sound");
        assertEquals("Can't set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
    }
}
