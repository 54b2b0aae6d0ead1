package com.rennono.LoveBirdSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue bookkeeping shared by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater: each
 * request waits in a list from onStartCommand until onHandleIntent takes it; requests still
 * waiting when the service is destroyed are reported through cancelled, and then skipped.
 */
abstract class CacheWorkerService extends IntentService {
    private final List<Intent> waiting = new ArrayList<>();
    protected LocalBroadcastManager broadcastManager;

    CacheWorkerService(String name) {
        super(name);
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
                cancelled(intent);
            }
            waiting.clear();
        }
        super.onDestroy();
    }

    /**
     * Takes the request off the waiting list; false if onDestroy has already reported it as
     * cancelled, so onHandleIntent must skip it.
     */
    protected boolean take(Intent intent) {
        synchronized (waiting) {
            return waiting.remove(intent);
        }
    }

    /** Broadcasts this service's CANCELLED for a request that never ran. */
    protected abstract void cancelled(Intent intent);
}
