package com.rennono.LoveBirdSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, one request at a time, and broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 * Requests still queued when the service is destroyed are reported as CANCELLED.
 */
public class AudioCacheSaver extends CacheWorkerService {
    private static final String BROADCAST_PREFIX = "com.example.LoveBirdSounds.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.LoveBirdSounds.extra.FILENAME";
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * On O and later a service started with startForegroundService must call startForeground
     * soon. The notification goes to the "audio_cache" channel, made here if still missing.
     */
    static void enterForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
            Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                    .setContentTitle(service.getString(R.string.status_downloading))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build();
            service.startForeground(id, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void cancelled(Intent intent) {
        broadcast("CANCELLED", intent.getStringExtra(EXTRA_FILENAME));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!take(intent)) {
            // Already reported as cancelled by onDestroy.
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            broadcast("ERROR", filename);
            return;
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            map.writeTo(out);
        } catch (IOException e) {
            broadcast("ERROR", filename);
            return;
        }
        broadcast("SAVED", filename);
    }

    private void broadcast(String result, String filename) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
