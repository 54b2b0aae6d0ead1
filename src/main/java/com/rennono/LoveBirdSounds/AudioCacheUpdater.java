/*
 * Each queued request is first claimed through take, so one that onDestroy already reported as
 * cancelled is skipped. On O and later every start command puts the service in the foreground
 * under its own notification id, and onDestroy takes it out. A map registered with
 * AudioCacheService is changed in place; otherwise a new map read from the private file is
 * changed. Either way the whole map is then written back to that file. Every result broadcast
 * carries the request's KEY.
 */
package com.rennono.LoveBirdSounds;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED takes the
 * map registered under AUDIO_CACHE_FILENAME, or reads it from that private file, marks KEY
 * downloaded at PATH and writes the file. Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT),
 * ERROR or CANCELLED (KEY). Requests still queued when the service is destroyed are reported as
 * CANCELLED.
 */
public class AudioCacheUpdater extends CacheWorkerService {
    private static final String ACTION_SET_DOWNLOADED = "com.example.LoveBirdSounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.example.LoveBirdSounds.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.LoveBirdSounds.extra.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    /**
     * Differs from AudioCacheSaver's id, so the two services post separate foreground
     * notifications.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void cancelled(Intent intent) {
        broadcast("CANCELLED", intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!take(intent)) {
            // Already reported as cancelled by onDestroy.
            return;
        }
        // Any other action is dropped with no broadcast, so nothing reports it.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            // This map has no delete listener, so files of entries trimmed past capacity while
            // reading are deleted without anyone being told.
            map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                map.readFrom(in);
            } catch (FileNotFoundException e) {
                // No file yet: the entry starts a new one.
            } catch (IOException e) {
                broadcast("ERROR", intent);
                return;
            }
        }
        map.setCached(key, true);
        // Only the last path segment is stored. For example, "/x/cache/audio/ab12.mp3" gives
        // "ab12.mp3", and getPath rebuilds the full path from the cache folder. A path with no '/'
        // gives index -1, so the whole path is kept.
        map.setFileName(key, path.substring(path.lastIndexOf('/') + 1));
        // setCached has already created the entry if it was missing. setStatus tells the map's
        // status listener, if any, outside the map's lock.
        map.setStatus(key, CacheItem.State.DOWNLOADED);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            map.writeTo(out);
        } catch (IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        // Only SAVED carries PATH, AUTOPLAY and the AUTOPLAY_INTENT copied from the request; ERROR
        // and CANCELLED carry KEY alone.
        Intent saved = makeBroadcast("SAVED", intent);
        saved.putExtra(EXTRA_PATH, path);
        saved.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        saved.putExtra(EXTRA_AUTOPLAY_INTENT, intent.<PendingIntent>getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * The action is the prefix plus the result, such as the prefix followed by "SAVED", in the
     * default category.
     */
    private Intent makeBroadcast(String result, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, request.getStringExtra(EXTRA_KEY));
        return intent;
    }

    private void broadcast(String result, Intent request) {
        broadcastManager.sendBroadcast(makeBroadcast(result, request));
    }
}
