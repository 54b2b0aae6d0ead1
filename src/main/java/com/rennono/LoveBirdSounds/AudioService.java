package com.rennono.LoveBirdSounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist the screen hands it with MediaPlayer: a bundled track from the assets, a URL
 * track by streaming it. It is started with the action intents below and bound through a
 * ServiceBinder; each change goes out as a local broadcast. Everything runs on the main thread.
 */
public class AudioService extends Service {

    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.sampledev.LoveBirdSounds.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.sampledev.LoveBirdSounds.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.sampledev.LoveBirdSounds.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * The running service, or null. The playlist manager's worker thread reads it.
     */
    private static volatile AudioService instance;

    /**
     * Milliseconds where the next track that gets prepared begins. Used once, then reset to 0.
     */
    public int startPosition;

    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The track the player was opened with, or null without a player.
     */
    private AudioItem loadedItem;
    private boolean prepared;
    /**
     * Whether a track being prepared starts once it is ready. Loading a track sets it; PAUSE
     * during preparation and setAutoPlay(false) clear it, and the track then waits, paused, for
     * PLAY.
     */
    private boolean autoPlay;
    /**
     * The PLAYER_TYPE extra of the last intent, sent back with each state change.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    private final MediaPlayer.OnPreparedListener preparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    if (startPosition > 0) {
                        mp.seekTo(startPosition);
                        startPosition = 0;
                    }
                    if (autoPlay) {
                        mp.start();
                        setState(State.Playing);
                    } else {
                        setState(State.Paused);
                    }
                }
            };

    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The playlist's repeat and shuffle modes decide what comes next.
                    if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                        loadTrack(playlist.getCurrentIndex());
                    } else {
                        stop();
                    }
                }
            };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            String title = getNowPlayingText();
            stop();
            broadcastError(getString(R.string.unable_to_play, title) + " (error " + what + ", " + extra + ")");
            // Handled, so no completion follows.
            return true;
        }
    };

    /**
     * Called by the playlist manager on its worker thread when it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist p) {
        handOver(p);
    }

    /**
     * Called by the playlist manager on its worker thread when it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    /**
     * A running service takes p, on the main thread, in place of the list it holds when both are
     * the same list.
     */
    private static void handOver(final Playlist p) {
        final AudioService service = instance;
        if (service != null && p != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.replacePlaylist(p);
                }
            });
        }
    }

    /**
     * Takes p when it is the same list as the one held, with the current index on the item the
     * service is on and the service's state.
     */
    private void replacePlaylist(Playlist p) {
        if (!p.isSameAs(playlist)) {
            return;
        }
        AudioItem current = getCurrentItem();
        int size = p.size();
        for (int i = 0; i < size; i++) {
            if (AudioItem.isSame(p.getItem(i), current)) {
                p.setCurrentIndex(i);
                break;
            }
        }
        p.playerState = state;
        playlist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = playlist != null ? playlist.getCurrentIndex() : -1;
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, index));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    moved(playlist.next(Playlist.AdvanceReason.MANUAL));
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    moved(playlist.previous());
                }
            }
            // START only binds: nothing to do.
        }
        return START_NOT_STICKY;
    }

    /**
     * Resumes the track at index when it is the one loaded, else loads and plays it.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (player == null || !AudioItem.isSame(playlist.getItem(index), loadedItem)) {
            loadTrack(index);
        } else if (prepared) {
            if (state != State.Playing) {
                player.start();
                setState(State.Playing);
            }
        } else {
            // Still preparing: it starts once ready.
            autoPlay = true;
            setState(State.Preparing);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            autoPlay = false;
            setState(State.Paused);
        }
    }

    /**
     * Releases the player and ends the started state; a bound client keeps the service alive.
     */
    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * After NEXT or PREVIOUS: an active service plays the new current track; a stopped one only
     * reports the move. Nothing happens when the list stayed put at its end.
     */
    private void moved(boolean moved) {
        if (!moved) {
            return;
        }
        if (state == State.Stopped) {
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            setState(State.Stopped);
        } else {
            loadTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * Opens the track at index, the playlist's current one, in a new player and prepares it;
     * it starts once ready.
     */
    private void loadTrack(int index) {
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        loadedItem = item;
        autoPlay = true;
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = (folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException: setDataSource throws IllegalArgumentException and others for a
            // source the player can't take.
            String title = getNowPlayingText();
            stop();
            broadcastError(getString(R.string.unable_to_play, title) + ": " + e.getMessage());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        loadedItem = null;
    }

    /**
     * Sets the state on the service and its playlist and broadcasts it.
     */
    private void setState(State s) {
        state = s;
        if (playlist != null) {
            playlist.playerState = s;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, s.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * @return true when the current track is a URL, not a bundled file.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && !item.isAsset();
    }

    /**
     * @return true when a player is prepared for the playlist's current track.
     */
    public boolean isTrackLoaded() {
        return prepared && playlist != null
                && AudioItem.isSame(loadedItem, playlist.getCurrentItem());
    }

    /**
     * @return the position in ms, or -1 without a prepared player.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in ms, or -1 without a prepared player or when it is unknown.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return the current track's title, "" without one.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return (item != null && item.title != null) ? item.title : "";
    }

    /**
     * @return the track the player holds, else the playlist's current item, or null.
     */
    public AudioItem getCurrentItem() {
        if (loadedItem != null) {
            return loadedItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public void setAutoPlay(boolean b) {
        autoPlay = b;
    }

    /**
     * Seeks the prepared player, or sets where the track being prepared begins, and broadcasts
     * the position.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            startPosition = ms;
        }
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }
}
