/*
 * Fetches a URI into a file on the IntentService's single worker thread and reports each stage as
 * a local broadcast that echoes the request's extras. onStartCommand runs on the main thread
 * before a request is queued, so a CANCEL marks its URI in cancelledUris at once. The worker
 * thread reads that same set while it downloads. onHandleIntent checks the HTTP status and the
 * MIME type, then streams into a .tmp file with throttled PROGRESS broadcasts. It renames the file
 * to TO_PATH only when the copy completes.
 */
package com.rennono.LoveBirdSounds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts.
 * The file is written to a temporary file next to TO_PATH and renamed when complete.
 */
public class FileDownloader extends IntentService {
    /**
     * A CANCEL matches by FROM_URI alone, so it stops every request for that URI that runs or
     * waits before the CANCEL itself is handled.
     */
    private static final String ACTION_CANCEL = "com.example.LoveBirdSounds.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.example.LoveBirdSounds.FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

    private static final String EXTRA_PREFIX = "com.example.LoveBirdSounds.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * A connect taking over 15 s, or a single read stalling over 30 s, throws an IOException,
     * which the catch below reports as ERROR after deleting the temp file.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Allows at most one PROGRESS broadcast per 500 ms; since lastProgressTime starts at 0, the
     * first chunk read always sends one.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * URIs whose downloads are cancelled. Marked on the main thread in onStartCommand, so a running
     * download sees it between reads; the CANCEL intent clears its mark when it reaches the queue's
     * head, after every download queued before it.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marking here rather than in onHandleIntent matters because the worker thread may be busy
        // with the very download being cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // The CANCEL intent is queued too, so onHandleIntent can clear its mark once the requests
        // ahead of it are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Any request for this URI queued before the CANCEL has already been skipped or stopped,
        // so the mark is dropped and a later request for the URI downloads normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(fromUri);
            return;
        }
        // A request cancelled while still queued is reported CANCELLED without opening a
        // connection.
        if (cancelledUris.contains(fromUri)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        broadcast(BROADCAST_DOWNLOADING, intent);
        // For a target of "a.mp3" the data goes to "a.mp3.tmp" in the same folder, so TO_PATH only
        // ever holds a complete file.
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code but 200, including 206 or a redirect the connection did not follow, is
            // reported before anything is written.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The comparison is on the lowercased type without parameters, so the list must hold
            // entries such as "text/html". A response with no content type yields "", which is
            // rejected only if the list contains "".
            String mimeType = baseMimeType(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type: " + mimeType);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs after each read, so at most one 8192-byte chunk arrives after
                    // cancelling, and that chunk is never written.
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        Intent progress = makeBroadcast(BROADCAST_PROGRESS, intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // The try-with-resources has closed both streams by here, so the temp file is released
            // before it is deleted or renamed.
            if (cancelled) {
                temp.delete();
                broadcast(BROADCAST_CANCELLED, intent);
            } else if (temp.renameTo(target)) {
                broadcast(BROADCAST_DOWNLOADED, intent);
            } else {
                temp.delete();
                broadcastError(intent, "Unable to rename " + temp.getPath() + " to " + target.getPath());
            }
        } catch (IOException e) {
            // A malformed URI, a timeout or a failed write all land here, and any partial temp
            // file is removed.
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on the early returns for status and MIME type as well.
                connection.disconnect();
            }
        }
    }

    /**
     * "Text/HTML; charset=UTF-8" gives "text/html"; null gives "".
     */
    private static String baseMimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        String base = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return base.trim().toLowerCase(Locale.US);
    }

    /**
     * A broadcast carrying the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
     * AUTOPLAY_INTENT back.
     */
    private Intent makeBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // A receiver's filter must include CATEGORY_DEFAULT, because a filter matches an intent
        // only if it holds all of the intent's categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // AUTOPLAY is echoed as false when the request omits it.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, request.<PendingIntent>getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        return intent;
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(makeBroadcast(action, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = makeBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
