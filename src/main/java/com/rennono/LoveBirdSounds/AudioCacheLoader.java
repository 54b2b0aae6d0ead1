package com.rennono.LoveBirdSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name
 * (AudioCacheService.putCache), one request at a time. Broadcasts LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED with FILENAME and MERGE_AND_DELETE passed back. Requests still queued when the service
 * is destroyed are reported as CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.LoveBirdSounds.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.LoveBirdSounds.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.LoveBirdSounds.extra.MERGE_AND_DELETE";

    private final List<Intent> waiting = new ArrayList<>();
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (waiting) {
            waiting.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        synchronized (waiting) {
            for (Intent intent : waiting) {
                broadcast("CANCELLED", intent);
            }
            waiting.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (waiting) {
            // Already reported as cancelled by onDestroy.
            if (!waiting.remove(intent)) {
                return;
            }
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
