/*
 * Each request intent is handled on the IntentService's worker thread: onHandleIntent reads the
 * item, its list folder and the sound type, and setSound does the copying, registration and
 * defaulting. Every failure in that chain, whether IO or runtime, ends as an ERROR broadcast
 * instead of escaping the service.
 */
package com.rennono.LoveBirdSounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a bundled track the default ringtone, notification sound or alarm. On its worker thread it
 * copies the asset to the shared folder for that type, registers the copy with MediaStore and sets
 * it as the default, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.sampledev.LoveBirdSounds.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri uri = setSound(item, folder, type);
            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Both result broadcasts carry the type, so a receiver can tell which kind of sound
            // the outcome is for.
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a SecurityException when settings are not writable.
            Intent result = new Intent(ACTION_ERROR);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            // toString gives the exception's class and message, for example the IOException thrown
            // when MediaStore registers nothing.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /**
     * Copies the item's asset, registers the copy and makes it the default sound of that type.
     *
     * @return the copy's MediaStore uri.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String assetPath = item.url;
        // Items of a list with a shared folder hold urls relative to it, so the folder is put back
        // in front: folder "sounds" and url "tweet.mp3" read the asset "sounds/tweet.mp3".
        if (folder != null && folder.length() > 0) {
            assetPath = folder + "/" + item.url;
        }
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        dir.mkdirs();
        // Only the file name is kept, so url "calls/tweet.mp3" becomes "tweet.mp3" in the public
        // folder, and an earlier copy with that name is overwritten.
        File file = new File(dir, new File(item.url).getName());
        // The copy must be finished before the row is built, since SIZE reads the copied file's
        // length.
        copyAsset(assetPath, file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag for the requested type is set, so the sound is listed among that type's
        // choices alone.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A row left from an earlier copy to the same path is replaced.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        // A null uri becomes an IOException so that it reaches the ERROR broadcast like any other
        // failure.
        if (uri == null) {
            throw new IOException("MediaStore did not register " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    private void copyAsset(String assetPath, File file) throws IOException {
        // The nested finally blocks close the asset stream even when the output file can't be
        // opened or written.
        InputStream in = getAssets().open(assetPath);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Notifications and alarms get their own public folders; any other value, TYPE_RINGTONE
     * included, goes to the ringtones folder.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getMimeType(String fileName) {
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType != null ? mimeType : "audio/*";
    }
}
