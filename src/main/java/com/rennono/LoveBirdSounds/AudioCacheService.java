/*
 * Keeps the current AudioCacheMap of downloaded audio entries and coordinates separate loader,
 * saver, downloader and updater services through in-process broadcasts. Requests arrive through
 * onStartCommand or bound calls, and queued downloads go to FileDownloader. Each queued download
 * is counted in activeDownloads and recorded in pendingUrls, and a foreground notification stays
 * up while any are active. Four inner receivers take the results back, update item states in the
 * map and rebroadcast them; item state changes stamp lastChangeTime through itemStatusListener.
 * When the active count falls to zero, the map is saved if it changed after the last confirmed
 * save. A static map of caches keyed by file name holds maps for the saver to read and maps read
 * back after a load.
 */
package com.rennono.LoveBirdSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Static, so it outlives any one service instance; null until the first putCache with a
     * non-empty name. Keys are cache file names. startSaving registers a map here before starting
     * the saver with only the name, and the loader's LOADED handling reads maps back from here
     * with getCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Set to the current time on each item status change, each successful merge or load, and each
     * play position update; needsSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the file the current map belongs to. switchCache changes it, save and load requests
     * with no name fall back to it, and each download intent is tagged with it. Starts out empty.
     */
    String currentFileName = "";
    /**
     * Name of the save in flight. Saver results for any other name are ignored, and
     * savingStartTime is copied into lastSaveTime only when the SAVED result matches this name.
     */
    private String savingFileName;
    private long savingStartTime;

    /**
     * Name of the load in flight. loadFile refuses a second request for the same name, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR results only act when they match it.
     */
    private String loadingFileName;
    /**
     * A load waiting for the save to finish. Any save result for savingFileName starts it with
     * loadFile, and a load of the same name clears it.
     */
    private String queuedFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service is tracking. cleanupPending sets the field back to null when
     * the last key goes, so isPending and addPendingUrl both treat null as an empty set.
     */
    private Set<String> pendingUrls;
    /**
     * Incremented once per started download in showForegroundNotification and decremented once per
     * tracked result. When it reaches zero or below, it is reset to zero, a save runs if needed,
     * and the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * The capacity passed to every AudioCacheMap created here: the field initializer, switchCache
     * for an unknown file, and onCreate.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast for each item state
     * change; skipped while null.
     */
    private AudioCache.StatusListener statusListener;

    /**
     * Given to each map this service adopts. A deletion the map performs is reported as a DELETED
     * broadcast, and a failed one as an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fileName, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created before onCreate runs with only the delete listener attached. onCreate replaces it
     * only when it is null or AudioCacheMap.EMPTY, and then attaches itemStatusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Attached as statusListener to every map the service adopts. Stamping lastChangeTime here is
     * what makes needsSave true after any item state change; it then broadcasts STATUS_CHANGE and
     * forwards the change to statusListener.
     */
    private AudioCache.StatusListener itemStatusListener = new AudioCache.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(key, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Counts one active download per call and keeps the service in the foreground under the one
     * notification id. takeProgress posts to that same id, so progress replaces this notification.
     * For example, two queued downloads make the count 2, and the foreground ends only after both
     * have reported.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores null or empty names. A null map removes the entry for the name instead of storing
     * it, and the static map is created on the first valid call.
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Handles loader results. A plain LOADED result is adopted only when its name still equals
     * currentFileName, so a load that finishes after the service has switched to another file is
     * dropped. With MERGE_AND_DELETE, the loaded file is folded into the current map and its file
     * is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.LoveBirdSounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String filename = extras.getString("com.example.LoveBirdSounds.extra.FILENAME");
                    if (filename != null && filename.length() > 0) {
                        // Merge mode. The loaded map becomes the current map and the loaded file's
                        // own storage and static entry are discarded.
                        if(intent.getBooleanExtra("com.example.LoveBirdSounds.extra.MERGE_AND_DELETE", false)) {
                            // Merge the loaded cache into the current one, then drop its file
                            boolean needBroadcast = false;
                            if (filename != null && filename.length() > 0) {
                                // Loading the current file in merge mode changes nothing and
                                // broadcasts nothing.
                                if (!filename.equals(AudioCacheService.this.currentFileName)) {
                                    AudioCacheMap newMap = getCache(filename);
                                    if (newMap != null) {
                                        // The loaded map takes over both listeners before it
                                        // becomes current, so its later changes stamp
                                        // lastChangeTime and broadcast like those of the old map.
                                        newMap.deleteListener = AudioCacheService.this.deleteListener;
                                        newMap.statusListener = AudioCacheService.this.itemStatusListener;
                                        if (newMap != AudioCacheService.this.cacheMap) {
                                            if (AudioCacheService.this.cacheMap != null) {
                                                // merge is called on the loaded map with the current
                                                // map as its argument. The loaded map is then kept
                                                // as the current one, under the current file name.
                                                newMap.merge(AudioCacheService.this.cacheMap);
                                            }
                                        }
                                        AudioCacheService.this.cacheMap = newMap;
                                        // Registers the merged map under currentFileName. The
                                        // entry under the merged file's own name is removed a few
                                        // steps below, so only the current name refers to it
                                        // afterwards.
                                        putCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                        File oldFile = AudioCacheService.this.getFileStreamPath(filename);
                                        String path = oldFile.getAbsolutePath();
                                        // The file is deleted only if it exists. The callback
                                        // ignores the result, so a failed delete raises no error
                                        // broadcast.
                                        if (oldFile.exists()) {
                                            (new FileDeleter(new FileDeleter.Callback() {
                                                @Override
                                                public final void onResult(boolean success) {
                                                    // The result of deleting the merged file is ignored
                                                }
                                            })).execute(path);
                                        }
                                        // Records the merged file as not found, so wasNotFound
                                        // returns true for its name from then on.
                                        markNotFound(AudioCacheService.this, filename);
                                        if (caches != null) {
                                            caches.remove(filename);
                                        }
                                        needBroadcast = true;
                                    }
                                }
                            }
                            // LOADED carries the merged file's name, not currentFileName; nothing
                            // is broadcast when the merge was skipped or no map was registered
                            // under that name.
                            if (needBroadcast) {
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        } else {
                            if (filename.equals(AudioCacheService.this.currentFileName)) {
                                // Passes true for transfer, so a map found under this name has the
                                // current map merged into it. If none is found, switchCache
                                // creates an empty one and calls loadFile, but loadingFileName
                                // still equals this name at that point, so no second load starts.
                                AudioCacheService.this.switchCache(filename, true);
                                if (filename.equals(AudioCacheService.this.queuedFileName)) {
                                    AudioCacheService.this.queuedFileName = "";
                                }
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                                // Cleared only after switchCache, which is what stops that
                                // loadFile call from repeating the load.
                                AudioCacheService.this.loadingFileName = "";
                            }
                        }
                    }
                }
            } else if ("com.example.LoveBirdSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String filename = extras.getString("com.example.LoveBirdSounds.extra.FILENAME");
                    // Results for a load other than the one in flight are ignored, including those
                    // for a name loadFile has since replaced.
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.example.LoveBirdSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String filename = extras.getString("com.example.LoveBirdSounds.extra.FILENAME");
                    // In merge mode a missing file is only recorded with markNotFound; no error is
                    // broadcast and loadingFileName is left alone.
                    if(extras.getBoolean("com.example.LoveBirdSounds.extra.MERGE_AND_DELETE", false)) {
                        markNotFound(AudioCacheService.this, filename);
                    } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.example.LoveBirdSounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String filename = extras.getString("com.example.LoveBirdSounds.extra.FILENAME");
                    // Loader errors in merge mode are dropped; only the load in flight reports an
                    // error and clears loadingFileName.
                    if(!extras.getBoolean("com.example.LoveBirdSounds.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                            AudioCacheService.this.broadcastError();
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader with the name as its only extra. Null, empty and already-loading
     * names are ignored. A new name overwrites loadingFileName, so a later CANCELLED,
     * FILE_NOT_FOUND or ERROR for the earlier name no longer matches.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.LoveBirdSounds.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loaderIntent);
            if (filename.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    /**
     * Handles FileDownloader events. Each event can carry the cache file name it was queued under;
     * isCurrentCache is true when that name equals currentFileName. An event changes the current
     * map only when it is tagged with the current file or its key is already in the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.LoveBirdSounds.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = filename != null && filename.equals(AudioCacheService.this.currentFileName);
            // This is a separate if rather than part of the chain, but the action equals at most
            // one of these strings, so at most one handler runs per event.
            if ("com.example.LoveBirdSounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                takeDownloading(intent, isCurrentCache);
            }

            if ("com.example.LoveBirdSounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                takeDownloaded(intent, isCurrentCache);
            } else if ("com.example.LoveBirdSounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                takeProgress(intent, isCurrentCache);
            } else if ("com.example.LoveBirdSounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                takeCancelled(intent, isCurrentCache);
            } else if ("com.example.LoveBirdSounds.FileDownloader.broadcast.ERROR".equals(action)) {
                takeError(intent, isCurrentCache);
            }
        }

        /**
         * Shows the size of the download in progress for keys that belong to the current cache.
         * Nothing is recorded in the map and no broadcast is sent.
         */
        private void takeProgress(Intent intent, boolean isCurrentCache) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String key = extras.getString("com.example.LoveBirdSounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(key)) {
                        long progressBytes = extras.getLong("com.example.LoveBirdSounds.extra.PROGRESS_BYTES");
                        long totalBytes = extras.getLong("com.example.LoveBirdSounds.extra.TOTAL_BYTES");
                        String path = extras.getString("com.example.LoveBirdSounds.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Uses the last path segment as the notification text: for example,
                            // "/dir/a.mp3" gives "a.mp3". If there is no '/', it tries '\\'; with
                            // neither, the whole path is shown, and with a null path the text is
                            // empty.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = path.substring(pos + 1);
                            } else {
                                filename = path;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the same id as the foreground notification, so it updates
                        // that notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
        }

        private void takeError(Intent intent, boolean isCurrentCache) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String key = extras.getString("com.example.LoveBirdSounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // An error for a key outside the current map is not recorded or reported,
                    // unless the download was tagged with the current file.
                    if (isCurrentCache || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.State.ERROR);

                        // With a message, the ERROR broadcast carries only that message; without
                        // one, broadcastError sends an ERROR whose FILE extra is empty.
                        String errorMessage = extras.getString("com.example.LoveBirdSounds.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.LoveBirdSounds.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.LoveBirdSounds.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }

                    // Only downloads this service tracked lower the count: those tagged with
                    // the current cache file, or keys still in pendingUrls, whichever map is
                    // current now. Events for other downloads leave it alone.
                    if (isCurrentCache || isPending(key)) {
                        cleanupPending(key);

                        // Clamping to zero also covers events for downloads that never went
                        // through showForegroundNotification, so the count cannot stay negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The save runs before leaving the foreground, and only if a change
                            // was stamped after the last confirmed save.
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        private void takeCancelled(Intent intent, boolean isCurrentCache) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String key = extras.getString("com.example.LoveBirdSounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The CANCELLED status is recorded only for keys in the current map or
                    // downloads tagged with the current file; any other cancel is not recorded.
                    if (isCurrentCache || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.State.CANCELLED);
                    }

                    // Tracking and the count follow the same rule as takeError.
                    if (isCurrentCache || isPending(key)) {
                        cleanupPending(key);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Records a finished download in the current map, fires the caller's autoplay
         * PendingIntent if one was sent, and broadcasts DOWNLOADED. A download queued under
         * another file, whose key is absent here, is passed to AudioCacheUpdater instead.
         */
        private void takeDownloaded(Intent intent, boolean isCurrentCache) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String key = extras.getString("com.example.LoveBirdSounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(key)) {
                        String path = extras.getString("com.example.LoveBirdSounds.extra.TO_PATH");
                        // The item is marked cached before its status changes to DOWNLOADED, so a
                        // listener reacting to that status already sees the item as cached.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.State.DOWNLOADED);
                        boolean autoPlay = extras.getBoolean("com.example.LoveBirdSounds.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = extras.getParcelable("com.example.LoveBirdSounds.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is skipped without error; the rest
                                    // of the handling still runs.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before cleanupPending, which removes the key and would make
                        // isPending false.
                        boolean wasPending = isCurrentCache || isPending(key);
                        cleanupPending(key);
                        // DOWNLOADED is broadcast for every download recorded in the current map,
                        // whether or not it was tracked; only tracked ones lower the count.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    } else if (!isCurrentCache) {
                        // The download was queued under another cache file (the service has switched
                        // since) and the current map has no entry for it. The updater service records
                        // it in that file instead of in the current map.
                        // The download belongs to another cache file: let the updater record it there
                        String filename = extras.getString("com.example.LoveBirdSounds.extra.AUDIO_CACHE_FILENAME");
                        String path = extras.getString("com.example.LoveBirdSounds.extra.TO_PATH");

                        // The download is forwarded only when the file name, key and path are all
                        // non-empty; otherwise the event is dropped.
                        if(
                                (filename != null && !filename.isEmpty()) &&
                                        (key != null && !key.isEmpty()) &&
                                        (path != null && !path.isEmpty())
                                ) {
                            // The new intent copies every extra of the downloader event, so
                            // autoplay data travels with it; the file name, KEY and PATH are then
                            // set explicitly. The count and pendingUrls are not touched here;
                            // AudioCacheUpdaterReceiver settles them when the updater reports
                            // back.
                            Intent newIntent = new Intent("com.example.LoveBirdSounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                newIntent.putExtras(intent.getExtras());
                            }
                            newIntent.putExtra("com.example.LoveBirdSounds.extra.AUDIO_CACHE_FILENAME", filename);
                            newIntent.putExtra("com.example.LoveBirdSounds.extra.KEY", key);
                            newIntent.putExtra("com.example.LoveBirdSounds.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            }
        }

        /**
         * Marks the item DOWNLOADING and tracks its key. The set ignores a duplicate add, so a key
         * already queued here stays one entry. activeDownloads is not changed here.
         */
        private void takeDownloading(Intent intent, boolean isCurrentCache) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String key = extras.getString("com.example.LoveBirdSounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(key)) {
                        String path = extras.getString("com.example.LoveBirdSounds.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.State.DOWNLOADING);
                        addPendingUrl(key);
                        AudioCacheService.this.broadcastDownloading(key, path);
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the save in flight. Each of the three outcomes clears
     * savingFileName and starts any queued load, but only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.LoveBirdSounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String filename = extras.getString("com.example.LoveBirdSounds.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                        // Example: a save starts at t=100, an item changes at t=150, and SAVED
                        // arrives at t=200. lastSaveTime becomes 100, which is still below 150, so
                        // needsSave stays true.
                        AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;
                        AudioCacheService.this.broadcastSaved(filename);
                        AudioCacheService.this.savingFileName = "";
                        if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                            // loadFile already clears queuedFileName when the names match;
                            // clearing it again here also drops a queued name that loadFile
                            // ignored because it was already loading.
                            loadFile(AudioCacheService.this.queuedFileName);
                            AudioCacheService.this.queuedFileName = "";
                        }
                    }
                }
            } else if ("com.example.LoveBirdSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String filename = extras.getString("com.example.LoveBirdSounds.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        AudioCacheService.this.savingFileName = "";
                        if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                            loadFile(AudioCacheService.this.queuedFileName);
                            AudioCacheService.this.queuedFileName = "";
                        }
                    }
                }
            } else if ("com.example.LoveBirdSounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String filename = extras.getString("com.example.LoveBirdSounds.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.savingFileName = "";
                        if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                            loadFile(AudioCacheService.this.queuedFileName);
                            AudioCacheService.this.queuedFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast here goes through it, so they stay inside this app's
     * process and fail if sent before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Registers the map in the static caches under the name before starting AudioCacheSaver in the
     * foreground with only the name. The request is ignored when a save of the same name is in
     * flight. A different name overwrites savingFileName, so results for the earlier save are then
     * ignored.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, cache);
            saverIntent.putExtra("com.example.LoveBirdSounds.extra.FILENAME", filename);
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for null or empty names, before any putCache call, and for names with no
     * registered map.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                cacheMap = caches.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * The preferences file and key prefix for not-found flags; for example, the file "a.cache" is
     * stored under the key "notfound_a.cache".
     */
    final static String PREFS_KEY = "AudioCacheService";
    final static String NOTFOUND_PREFIX = "notfound_";

    /**
     * The name must not be null, because length() is called on it. An empty name, or a name never
     * marked, gives false.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean(NOTFOUND_PREFIX + filename, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag to true; apply queues the write without waiting for it to reach storage. Null
     * and empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in a file other than the
     * current one. The current map is not touched; only keys still in pendingUrls lower the active
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.LoveBirdSounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.LoveBirdSounds.extra.KEY");
                if ((key != null) && (!key.isEmpty())) {
                    String path = intent.getStringExtra("com.example.LoveBirdSounds.extra.PATH");
                    // Autoplay and the DOWNLOADED broadcast happen for every SAVED result with a
                    // key, even when this service was not tracking that key.
                    boolean autoPlay = intent.getBooleanExtra("com.example.LoveBirdSounds.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.LoveBirdSounds.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Read before cleanupPending removes the key; the count is lowered only for
                    // tracked keys.
                    boolean wasPending = isPending(key);

                    if (wasPending) {
                        cleanupPending(key);
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.LoveBirdSounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.LoveBirdSounds.extra.KEY");
                if ((key != null) && (!key.isEmpty())) {
                    // CANCELLED and ERROR from the updater only settle tracking; neither
                    // broadcasts anything.
                    boolean wasPending = isPending(key);

                    if (wasPending) {
                        cleanupPending(key);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.LoveBirdSounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.LoveBirdSounds.extra.KEY");
                if ((key != null) && (!key.isEmpty())) {
                    boolean wasPending = isPending(key);

                    if (wasPending) {
                        cleanupPending(key);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName, but only when needsSave is true. startSaving
     * ignores the call if currentFileName is empty or a save of that name is already running.
     */
    private void saveIfNeeded() {
        if (needsSave()) {
            startSaving(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
        }
    }

    /**
     * Sent instead of starting a download when the item is cached and its file still exists.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.LoveBirdSounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.LoveBirdSounds.extra.FROM_URI", key);
        intent.putExtra("com.example.LoveBirdSounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Setting the field back to null when the set becomes empty keeps the null-means-empty rule
     * that isPending and addPendingUrl depend on.
     */
    private void cleanupPending(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Also used by deleteListener, so deletions started by the map are reported the same way as
     * those started by deleteItem.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.LoveBirdSounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.LoveBirdSounds.extra.FROM_URI", key);
        intent.putExtra("com.example.LoveBirdSounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.LoveBirdSounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.LoveBirdSounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.LoveBirdSounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.LoveBirdSounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name, so a receiver can rebuild it with
     * CacheItem.State.valueOf.
     */
    private void broadcastStatus(String file, CacheItem.State status) {
        Intent intent = new Intent();
        intent.setAction("com.example.LoveBirdSounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.LoveBirdSounds.extra.STATUS", status.name());
        intent.putExtra("com.example.LoveBirdSounds.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.LoveBirdSounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.LoveBirdSounds.extra.FROM_URI", key);
        intent.putExtra("com.example.LoveBirdSounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.LoveBirdSounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.LoveBirdSounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message and the related file or key. broadcastError sends the same action with
     * an empty FILE extra and no message.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.LoveBirdSounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.LoveBirdSounds.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.LoveBirdSounds.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.LoveBirdSounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.LoveBirdSounds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The actions handled by onStartCommand; an intent with any other action only starts the
     * service.
     */
    final static String START = "com.example.LoveBirdSounds.AudioCache.action.START";
    final static String SAVE_CACHE = "com.example.LoveBirdSounds.AudioCache.action.SAVE_CACHE";
    final static String LOAD_CACHE = "com.example.LoveBirdSounds.AudioCache.action.LOAD_CACHE";
    final static String SET_ITEM = "com.example.LoveBirdSounds.AudioCache.action.SET_ITEM";
    final static String DOWNLOAD = "com.example.LoveBirdSounds.AudioCache.action.DOWNLOAD";
    final static String DELETE = "com.example.LoveBirdSounds.AudioCache.action.DELETE";

    /**
     * True only when a status change was stamped after the last save the saver confirmed.
     * lastSaveTime is set on the SAVED result to the time that save started, so a change made
     * while it ran still needs a save.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds one shared builder on first use, for the "audio_cache" channel that onCreate creates
     * on Android O and later. The builder is reused, so values set by one caller, such as content
     * text or progress, carry over into later builds unless reset.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; ArraySet keeps each key at most once.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * These setters do nothing when cacheMap is null, which is the case after onDestroy.
     */
    public final void setItemSize(String key, int size) {
        if (AudioCacheService.this.cacheMap != null) {
            AudioCacheService.this.cacheMap.setSize(key, size);
        }
    }

    public final void setItem(String key, int size, CacheItem.State status) {
        if (AudioCacheService.this.cacheMap != null) {
            AudioCacheService.this.cacheMap.set(key, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.State status) {
        if (AudioCacheService.this.cacheMap != null) {
            AudioCacheService.this.cacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.LoveBirdSounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.LoveBirdSounds.extra.FROM_URI", from);
        intent.putExtra("com.example.LoveBirdSounds.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered under the name, a fresh empty map is registered there and a load is
     * started; current items are not carried over even when transfer is true. If one is found, it
     * takes over both listeners, has the current map merged into it when transfer is true, and
     * becomes current. In both cases currentFileName is updated last.
     */
    final void switchCache(String filename, boolean transfer) {
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            AudioCacheService.this.cacheMap = new AudioCacheMap(defaultCapacity(), AudioCacheService.this.deleteListener);
            AudioCacheService.this.cacheMap.statusListener = AudioCacheService.this.itemStatusListener;
            AudioCacheService.putCache(filename, AudioCacheService.this.cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteListener = AudioCacheService.this.deleteListener;
            newCache.statusListener = AudioCacheService.this.itemStatusListener;
            if (transfer) {
                if (cacheMap != null) {
                    if (newCache != cacheMap) {
                        newCache.merge(cacheMap);
                    }
                }
            }
            AudioCacheService.this.cacheMap = newCache;
        }
        currentFileName = filename;
    }

    /**
     * Returns true when the URI is already pending, already cached with an existing file, or a
     * download has just started. It returns false when there is no map, the URI is empty, or
     * storage is unavailable. Checking pending first stops a repeated request from starting a
     * second download.
     */
    public final boolean queueDownloadWithOptions(String uri, boolean redownload, boolean autoPlay, PendingIntent intent) {
        boolean result = false;

        if (isPending(uri)) {
            result = true;
        } else {
            if (AudioCacheService.this.cacheMap != null) {
                if (uri != null && uri.length() > 0) {
                    // redownload skips the cached shortcut and goes straight to downloading.
                    if (!redownload && AudioCacheService.this.cacheMap.isCached(uri)) {
                        String path = cacheMap.getPath(uri);
                        // A cached entry whose file is gone falls through to a new download.
                        if (new File(path).exists()) {
                            cacheMap.setStatus(uri, CacheItem.State.READY);
                            broadcastAlreadyInCache(uri, path);
                            result = true;
                        }
                    }
                    // Download when not cached, overwriting, or the cached file is gone
                    if (!result && StorageHelper.isAvailable()) {
                        // Shown before the download starts; this is also what counts it in
                        // activeDownloads, so every download started here is counted once.
                        showForegroundNotification(getNotificationBuilder()
                                .setContentText("")
                                .build());
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.State.QUEUED);
                        File dir = new File(AudioCacheService.this.cacheMap.getDirectory());
                        // The directory is created if missing; an existing directory is fine.
                        dir.mkdirs();
                        String filename = AudioCacheService.this.cacheMap.makeFileName(uri);
                        // The file name is stored on the entry before getPath is called, so the
                        // TO_PATH extra points into the cache directory under the new name.
                        AudioCacheService.this.cacheMap.setFileName(uri, filename);
                        Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        downloaderIntent.putExtra("com.example.LoveBirdSounds.extra.FROM_URI", uri);
                        downloaderIntent.putExtra("com.example.LoveBirdSounds.extra.TO_PATH", AudioCacheService.this.cacheMap.getPath(uri));
                        downloaderIntent.putExtra("com.example.LoveBirdSounds.extra.ACCEPT_HEADER", "audio/*");
                        downloaderIntent.putExtra("com.example.LoveBirdSounds.extra.AUTOPLAY", autoPlay);
                        // This tag lets the receivers later tell whether the event belongs to the
                        // current cache, even after a switch.
                        downloaderIntent.putExtra("com.example.LoveBirdSounds.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFileName);
                        downloaderIntent.putExtra("com.example.LoveBirdSounds.extra.TIMESTAMP", System.currentTimeMillis());
                        if (intent != null) {
                            downloaderIntent.putExtra("com.example.LoveBirdSounds.extra.AUTOPLAY_INTENT", intent);
                        }
                        downloaderIntent.putExtra("com.example.LoveBirdSounds.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloaderIntent.putStringArrayListExtra("com.example.LoveBirdSounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(downloaderIntent);
                        // Tracked after the start request, so the DOWNLOADING event finds the key
                        // already in the set.
                        addPendingUrl(uri);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * An empty string when there is no map.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final boolean queueDownload(String uri) {
        return queueDownloadWithOptions(uri, false, false, null);
    }

    /**
     * Returns true whenever storage is available and the entry is cached, including when the path
     * is empty, and before the file deletion reports back. If the file is already gone, the entry
     * is reset at once without a DELETED broadcast.
     */
    public final boolean deleteItem(final String uri) {
        boolean result = false;
        if (AudioCacheService.this.cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (StorageHelper.isAvailable()) {
                    if (cacheMap.isCached(uri)) {
                        final String path = AudioCacheService.this.cacheMap.getPath(uri);
                        if (path != null && path.length() > 0) {
                            File oldFile = new File(path);
                            if (oldFile.exists()) {
                                FileDeleter remover = new FileDeleter(new FileDeleter.Callback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        // The callback reads the cacheMap field when it runs, not
                                        // the map that was current when the deletion was
                                        // requested.
                                        if (success) {
                                            cacheMap.setCached(uri, false);
                                            cacheMap.setStatus(uri, CacheItem.State.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                remover.execute(path);
                            } else {
                                cacheMap.setCached(uri, false);
                                cacheMap.setStatus(uri, CacheItem.State.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public final CacheItem getItem(String uri) {
        // A CacheItem.empty() result stands in for a missing map; the queries below return false
        // or an empty string in the same case.
        return AudioCacheService.this.cacheMap != null ? AudioCacheService.this.cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return AudioCacheService.this.cacheMap != null ? AudioCacheService.this.cacheMap.contains(uri) : false;
    }

    public final boolean isCached(String uri) {
        return AudioCacheService.this.cacheMap != null ? AudioCacheService.this.cacheMap.isCached(uri) : false;
    }

    public final String getItemPath(String uri) {
        return AudioCacheService.this.cacheMap != null ? AudioCacheService.this.cacheMap.getPath(uri) : "";
    }

    public final String getItemFileName(String uri) {
        return AudioCacheService.this.cacheMap != null ? AudioCacheService.this.cacheMap.getFileName(uri) : "";
    }

    /**
     * The path of a file in the cache folder.
     */
    public final String getFilePath(String fileName) {
        // With no map the directory is empty, so "a.mp3" gives "/a.mp3".
        return getCacheDirectory() + "/" + fileName;
    }

    /**
     * Stores the play position on the URL's entry, if it has one, as a change to be saved.
     */
    public final void setPlayPosition(String url, int ms) {
        if (cacheMap != null && cacheMap.contains(url)) {
            // The item is changed directly instead of through the map's setters, so no listener
            // fires. Stamping lastChangeTime here is what lets needsSave see the change; no
            // broadcast is sent.
            cacheMap.getItem(url).playPosition = ms;
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public final void setItemCached(String uri, boolean cached) {
        if (AudioCacheService.this.cacheMap != null) {
            AudioCacheService.this.cacheMap.setCached(uri, cached);
        }
    }

    /**
     * False for a null URI or when nothing is tracked.
     */
    final boolean isPending(String uri) {
        return ((pendingUrls != null) && (uri != null) && pendingUrls.contains(uri));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, because everything below that broadcasts or registers a receiver uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The notification channel is created on Android O and later, where builders that name the
        // "audio_cache" channel need it to exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps a map that was already set, and replaces only a null map or AudioCacheMap.EMPTY.
        if (AudioCacheService.this.cacheMap == null || AudioCacheService.this.cacheMap == AudioCacheMap.EMPTY) {
            AudioCacheService.this.cacheMap = new AudioCacheMap(defaultCapacity(), AudioCacheService.this.deleteListener);
        }
        AudioCacheService.this.cacheMap.statusListener = AudioCacheService.this.itemStatusListener;

        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            final String DOWNLOAD_ACTION = "com.example.LoveBirdSounds.FileDownloader.broadcast.DOWNLOADED";
            final String PROGRESS_ACTION = "com.example.LoveBirdSounds.FileDownloader.broadcast.PROGRESS";
            final String CANCEL_ACTION = "com.example.LoveBirdSounds.FileDownloader.broadcast.CANCELLED";
            final String ERROR_ACTION = "com.example.LoveBirdSounds.FileDownloader.broadcast.ERROR";

            IntentFilter filter = new IntentFilter(DOWNLOAD_ACTION);
            filter.addAction("com.example.LoveBirdSounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(PROGRESS_ACTION);
            filter.addAction(CANCEL_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final String SAVE_ACTION = "com.example.LoveBirdSounds.AudioCacheSaver.broadcast.SAVED";
            final String CANCEL_ACTION = "com.example.LoveBirdSounds.AudioCacheSaver.broadcast.CANCELLED";
            final String ERROR_ACTION = "com.example.LoveBirdSounds.AudioCacheSaver.broadcast.ERROR";

            IntentFilter filter = new IntentFilter(SAVE_ACTION);
            filter.addAction(CANCEL_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Any save or load name left from before is cleared when the receiver is
                // registered.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final String LOAD_ACTION = "com.example.LoveBirdSounds.AudioCacheLoader.broadcast.LOADED";
            final String FILE_NOT_FOUND_ACTION = "com.example.LoveBirdSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            final String CANCEL_ACTION = "com.example.LoveBirdSounds.AudioCacheLoader.broadcast.CANCELLED";
            final String ERROR_ACTION = "com.example.LoveBirdSounds.AudioCacheLoader.broadcast.ERROR";

            IntentFilter filter = new IntentFilter(LOAD_ACTION);
            filter.addAction(FILE_NOT_FOUND_ACTION);
            filter.addAction(CANCEL_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            final String SAVE_ACTION = "com.example.LoveBirdSounds.AudioCacheUpdater.broadcast.SAVED";
            final String CANCEL_ACTION = "com.example.LoveBirdSounds.AudioCacheUpdater.broadcast.CANCELLED";
            final String ERROR_ACTION = "com.example.LoveBirdSounds.AudioCacheUpdater.broadcast.ERROR";

            IntentFilter filter = new IntentFilter(SAVE_ACTION);
            filter.addAction(CANCEL_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives while the map is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save starts before cacheMap is nulled. startSaving has registered the map in
        // the static caches, where the saver can still read it.
        saveIfNeeded();
        if (AudioCacheService.this.cacheMap != null) {
            // Listeners are detached so the map, which may stay in the static caches, no longer
            // calls back into this destroyed service.
            AudioCacheService.this.cacheMap.statusListener = null;
            AudioCacheService.this.cacheMap.deleteListener = null;
        }
        AudioCacheService.this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both the intent and its action must be non-null, because equals is called on the action.
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        String action = intent.getAction();
        if (action.equals(AudioCacheService.START)) {
        } else if (action.equals(AudioCacheService.SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.example.LoveBirdSounds.extra.FILENAME");
            // An empty name falls back to currentFileName; if both are empty, startSaving ignores
            // the request.
            if (filename == null || filename.length() == 0) {
                if (AudioCacheService.this.currentFileName != null && AudioCacheService.this.currentFileName.length() > 0) {
                    filename = AudioCacheService.this.currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when needsSave is true; otherwise it
            // always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.LoveBirdSounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || needsSave()) {
                saveCache(filename);
            }
        } else if (action.equals(AudioCacheService.LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.example.LoveBirdSounds.extra.FILENAME");
            // Uses the same fallback to currentFileName; loadFile ignores a name that is already
            // loading.
            if (filename == null || filename.length() == 0) {
                if (AudioCacheService.this.currentFileName != null && AudioCacheService.this.currentFileName.length() > 0) {
                    filename = AudioCacheService.this.currentFileName;
                }
            }
            loadFile(filename);
        } else if (action.equals(AudioCacheService.SET_ITEM)) {
        } else if (action.equals(AudioCacheService.DOWNLOAD)) {
            String uri = intent.getStringExtra("com.example.LoveBirdSounds.extra.FROM_URI");
            // The OVERWRITE extra becomes the redownload flag, which skips the already-cached
            // shortcut.
            boolean redownload = intent.getBooleanExtra("com.example.LoveBirdSounds.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.LoveBirdSounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.LoveBirdSounds.extra.AUTOPLAY_INTENT");
            queueDownloadWithOptions(uri, redownload, autoPlay, autoplayIntent);
        } else if (action.equals(AudioCacheService.DELETE)) {
            String uri = intent.getStringExtra("com.example.LoveBirdSounds.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means the system calls onRebind on later binds instead of onBind.
        return true;
    }
}
