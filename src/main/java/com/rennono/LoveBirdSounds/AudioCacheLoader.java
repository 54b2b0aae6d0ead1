package com.rennono.LoveBirdSounds;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name
 * (AudioCacheService.putCache), one request at a time. Broadcasts LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED with FILENAME and MERGE_AND_DELETE passed back. Requests still queued when the service
 * is destroyed are reported as CANCELLED.
 */
public class AudioCacheLoader extends CacheWorkerService {
    private static final String BROADCAST_PREFIX = "com.example.LoveBirdSounds.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.LoveBirdSounds.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.LoveBirdSounds.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            map.readFrom(in);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        } catch (IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        AudioCacheService.putCache(filename, map);
        broadcast("LOADED", intent);
    }

    private void broadcast(String result, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(intent);
    }
}
