/*
 * Runs an audio track list screen: a RecyclerView of playlist items above a control strip, bound
 * to AudioService for playback and to AudioCacheService for offline copies. The playlist is either
 * built from resource arrays in onCreate or loaded and expanded by the Audio114977_PlaylistManager
 * service. It then reaches the adapter through refreshAdapter and the player through playTrack or
 * matchPlaylistToService. onStart makes the bindings and local broadcast receivers and onStop
 * releases them, so service references may be null at other times and most methods check them.
 * Shuffle and repeat modes live in SharedPreferences, which take precedence over the playlist and
 * the service.
 */
package com.rennono.LoveBirdSounds;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the control strip and as the adapter's item click and item
 * context-menu listener, so the AudioListAdapter built in refreshAdapter routes taps and long
 * presses back into playTrack, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio114977 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {
    /**
     * 请求修改系统设置权限时使用的请求码。
     */
    protected static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 获取音轨信息时显示的进度对话框。
     */
    protected static final int DIALOG_PROGRESS = 3;
    /**
     * 显示音轨信息的对话框。
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour last received from onToolbarSwatchReady when it was not -1; that method
     * paints the control strip with it.
     */
    private int toolbarColor;
    /**
     * 保存状态栏文本，以便之后恢复。
     */
    private String statusText;
    /**
     * 用于与AudioService通信。
     */
    private AudioService audioService;
    /**
     * 接收来自AudioService的广播。
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * 接收来自SetRingtoneService的广播。
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * 接收来自播放列表管理器的广播。
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * 用于在应用内部收发广播。
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * 访问AudioCacheService。
     */
    private AudioCacheService cacheService;
    /**
     * 指示是否绑定到AudioCacheService。
     */
    private boolean cacheBound;
    /**
     * 同步音频缓存状态的后台任务。
     */
    private CacheSyncTask cacheTask;
    /**
     * 音轨信息对话框的视图。
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo or the AssetInfoTask listener fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation under the keys TrackInfoTitle, TrackInfoAlbum and so on. trackInfoScrollY
     * restores the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * 正在获取信息的音轨。
     */
    AudioItem trackInfoItem;
    /**
     * 活动在activity_000_classes数组中的索引，-1表示未知。
     */
    int activityIndex = -1;
    /**
     * 等待权限时暂存的类型和曲目索引。
     */
    private int pendingType = -1;
    /**
     * @see #pendingType
     */
    private int pendingTrack = -1;
    /**
     * 获取音轨信息的AsyncTask。
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL whose metadata lookup last failed with error -3 or -1, saved under the key
     * LastBad7Html. Before a new Shoutcast lookup, onPrepareDialog asks differsFromLastBad whether
     * the URL is this one and shows only the item's own data when it is. Volatile, so a write made
     * on any thread is visible to the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * 屏幕的旋转方向。
     */
    private int rotation = -1;
    /**
     * 当前显示的播放列表。
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the tracks come through the playlist manager rather
     * than fixed resource arrays. onRestart reloads only in that case, and onStop saves only in
     * that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are present.
     * refreshAdapter and onServiceConnected clear it after acting, so it fires at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * 显示音轨列表。
     */
    protected RecyclerView recyclerView;
    /**
     * Lets saveListState read the first fully visible row and lets restoreListIndex scroll back to
     * it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * 刷新菜单项。
     */
    private MenuItem refreshItem;
    /**
     * 刷新动画是否应该运行。
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. It is set only for an expandable playlist;
     * otherwise onCreateOptionsMenu removes the item and leaves refreshItem null.
     */
    private boolean refreshNeeded;
    /**
     * 音轨信息对话框是否正在显示。
     */
    boolean trackInfoShowing;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Found lazily by id and nulled in onStop, which also ends the progressUpdater chain because
     * that runnable returns early on a null bar. updatePlayerUi always looks it up again.
     */
    private SeekBar seekBar;
    /**
     * 显示当前时间标签。
     */
    private TextView currentTimeView;
    /**
     * 显示总时间标签。
     */
    private TextView totalTimeView;
    /**
     * 显示状态消息或当前音轨标题。
     */
    private TextView titleView;
    /**
     * Play and pause occupy the same place in the strip; updatePlayPauseButtons makes exactly one
     * of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Kept so showToast reuses one Toast object: it sets new text on the same instance instead of
     * creating one per message.
     */
    private Toast toast = null;
    /**
     * 工具栏图标的颜色。
     */
    private int defaultColor = -536870913;
    /**
     * 随机和重复图标的颜色。
     */
    private int tintColor = -536870913;
    /**
     * 是否已绑定到AudioService。
     */
    private boolean serviceBound = false;
    /**
     * 是否已请求绑定，但尚未连接。
     */
    private boolean serviceBinding = false;
    /**
     * The four flags below gate both the context menu entries and their handlers in
     * onContextItemSelected. All start true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    /**
     * @see #ringtoneEnabled
     */
    private boolean notificationEnabled = true;
    /**
     * @see #ringtoneEnabled
     */
    private boolean alarmEnabled = true;
    /**
     * @see #ringtoneEnabled
     */
    private boolean shareEnabled = true;
    /**
     * Keeps the share item in the options menu and forces it to show as an action icon; when
     * false, onCreateOptionsMenu removes the item.
     */
    private boolean shareMenuEnabled = true;
    /**
     * 下次闪烁时当前时间是否应显示。
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. showTrackInfo and onPrepareDialog use it so task callbacks update views on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 for none. It is
     * consumed once, by refreshAdapter or by onServiceConnected, whichever first finds both the
     * playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * 暂停时让当前时间闪烁。
     */
    private Blinker blinker =
            new Blinker(new Runnable() {
                // Each Blinker tick flips the current-time label between visible and invisible, so
                // a paused position flashes. blinkOn holds the state for the next tick;
                // showCurrentTime resets it to false after making the label visible.
                @Override
                public final void run() {
                    // The label is looked up lazily and may not exist yet, so a tick before
                    // setCurrentTimeText has run does nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });
    /**
     * 与AudioService的连接。
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object. Every later use checks
            // audioService for null, so an empty reference leaves the screen in its idle state.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Now that the service state can be read, the strip shows its real position, duration
            // and title.
            updatePlayerUi();
            // onStop ends any pause blink; reconnecting onto a paused track of this same playlist
            // starts it again.
            if (audioService != null && isCurrentPlaylistActive() &&
                    audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service holds no tracks, it receives this playlist and will
                // not start playing. If it holds the same playlist (per isSameAs), the activity
                // adopts the service's instance. Otherwise the service keeps playing its own list
                // and nothing is handed over.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // 服务中没有播放列表，交给它当前的播放列表
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object means the current index and player state are
                    // changed on one shared instance, and the adapter is switched to it so row
                    // highlights follow the service.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play runs here when the playlist was ready before the service
                // connected. For example, AutoPlayTrack=3 plays track 3 and clears both triggers,
                // so refreshAdapter will not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are set from getShuffleMode and getRepeatMode, which prefer stored
            // preferences over the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, so callers that test
            // only audioService for null may still use it until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * 与AudioCacheService的连接。
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Obtains the cache service the same way as the player connection. cacheBound was
            // already set from bindService's return in onStart and is confirmed here.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // 主要缓存文件
            String fileName = "audio_cache.dat";
            if (fileName.length() > 0) {
                // If no cache is loaded, the main file is loaded. If another file is loaded: an
                // unnamed one is simply switched; a named one is saved first and its entry in
                // AudioCacheService's shared table set to null, then the switch happens without
                // the flag passed in the unnamed case.
                if (cacheService.cacheMap == null) {
                    cacheService.switchCache(fileName, false);
                } else if (!fileName.equals(cacheService.currentFileName)) {
                    if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                        cacheService.switchCache(fileName, true);
                    } else {
                        // 切换前保存当前缓存
                        cacheService.saveCache(cacheService.currentFileName);
                        AudioCacheService.putCache(cacheService.currentFileName, null);
                        cacheService.switchCache(fileName, false);
                    }
                }
            }

            // 旧版本的缓存文件
            fileName = "Audio114977_cache.dat";
            if (fileName.length() > 0) {
                // The older cache file is merged only when it is not known to be missing and is
                // not the file now loaded. The merge and delete happen in AudioCacheLoader,
                // started with the FILENAME and MERGE_AND_DELETE extras.
                if (!AudioCacheService.wasNotFound(cacheService, fileName) &&
                        !fileName.equals(cacheService.currentFileName)) {
                    // 合并旧文件中的条目并删除旧文件
                    Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.example.LoveBirdSounds.extra.FILENAME", fileName);
                    loaderIntent.putExtra("com.example.LoveBirdSounds.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(loaderIntent);
                }
            }

            // 绑定后，按缓存同步列表中各项的状态
            if (playlist != null && cacheTask == null) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio114977.this;
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself stays set here; onStop is where it is nulled.
            cacheBound = false;
            cacheUpdateTask = null;
        }
    };
    /**
     * 播放时每秒更新一次进度栏。
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ends the update chain once the service or the bar is gone, for example after onStop
            // nulls seekBar.
            if (audioService == null || seekBar == null) {
                return;
            }

            int currentPosition = audioService.getCurrentPosition();
            String posLabel;
            // getCurrentPosition returns -1 when it has no position. The bar still receives -1,
            // which SeekBar clamps to its minimum, while the label shows 0:00 instead of
            // formatting a negative time.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                posLabel = TimeUtils.formatTime(currentPosition);
            } else {
                seekBar.setProgress(currentPosition);
                posLabel = "0:00";
            }
            setCurrentTimeText(posLabel);
            // Reposts itself only while playing, so a pause or stop ends the loop. updatePlayerUi
            // starts it again when playback is seen.
            if (audioService.isPlaying()) {
                // 一秒钟后再运行一次
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * 构建用于分享的文本。
     *
     * @param item 音频项。
     * @return 格式化文本。
     */
    private String buildNowPlayingText(AudioItem item) {
        // Examples: title T with artist A and year Y gives "T (A, Y)"; title T with only album B
        // gives "T (B)"; no title but URL U gives U. The URL is appended after a space only when
        // the item allows sharing it. The text is always wrapped in the listening_to string, even
        // when empty.
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // Brackets are added only when at least one of artist, album or year is
                    // non-empty, and the parts are joined with ", " in that fixed order.
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }
                // Only titled items reach this point, so the length check always finds text and a
                // separating space is always added before the URL.
                if (item.shouldShareUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.url;
                }
                nowPlayingText = itemTitle;
            } else {
                // 没有标题时使用URL
                String sUrl = item.url;
                if (sUrl != null && sUrl.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Last step of the set-as-sound chain, reached directly from the context menu or from
     * onActivityResult. Type 1, 2 and 3 mean ringtone, notification and alarm sound, and the type
     * doubles as the permission request code so onRequestPermissionsResult can recover it. The
     * track waits in pendingTrack.
     */
    private void ensureStorageThenSet(int type, int track) {
        // Stored before any prompt so the dialog callbacks and the permission result can read the
        // request later.
        pendingType = type;
        pendingTrack = track;

        // 检查写入存储权限
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the user first sees an
            // explanation; only the positive button goes on to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // 先向用户说明为何需要该权限
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is the request code, so the result
                                        // callback's switch chooses the sound type from it.
                                        ActivityCompat.requestPermissions(Audio114977.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;

                                    // Any button other than positive, including negative, drops
                                    // the pending request so a later result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // 取消请求
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // 取消请求
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {

                // 直接请求权限
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {

            // 已有权限，继续
            switch (type) {
                // Values outside 1 to 3 set nothing, but the pending request is still cleared
                // below.
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // 清除暂存的请求
            pendingType = -1;
            // Cleared only on this synchronous path; the prompt paths clear it in
            // onRequestPermissionsResult or in the dialog's cancel and negative handlers.
            pendingTrack = -1;
        }
    }

    /**
     * 请求播放列表管理器加载播放列表。
     *
     * @param maxAgeMillis 已保存播放列表的最大有效期。
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Starts the playlist manager service with the LOAD action, the saved JSON file name and
        // the maximum age of a saved playlist. onCreate passes 0 while track info is being shown
        // or fetched and one day (86,400,000 ms) otherwise. The receiver registered in onStart
        // listens for PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.example.LoveBirdSounds.Audio114977.PlaylistManager.action.LOAD", null, this,
                Audio114977_PlaylistManager.class);
        intent.putExtra("com.example.LoveBirdSounds.PlaylistManager.extra.FILENAME", "Audio114977_playlist.json");
        intent.putExtra("com.example.LoveBirdSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Used by the stream metadata listener. It drops the pending item and task reference at once,
     * then builds the dialog text in a runnable posted to the main thread, because it touches
     * dialogs and views.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        trackInfoItem = null;
        infoTask = null;
        // 在主线程上更新UI
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next lookup recreates
                    // it and onPrepareDialog runs again.
                    removeDialog(DIALOG_PROGRESS);
                    // 将元数据转换为文本
                    String newLine = System.getProperty("line.separator");
                    StringBuilder text = new StringBuilder();
                    String shoutcastText;
                    // With no metadata, or the shared empty instance, only the item title is shown
                    // and the stream section stays hidden. Otherwise a non-empty song title
                    // follows the item title after a blank line: item "Radio" with song "Tune"
                    // gives "Radio", two line breaks, "Tune".
                    if (info == null || info == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        trackInfoTitle = info.getSongTitle();
                        if (trackInfoTitle.length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        String onlineStatus;
                        // A non-zero online value selects the online label; zero selects offline.
                        // The listener, peak, maximum and bitrate lines follow, each ending with a
                        // line break except the last.
                        if (info.online != 0) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        } else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }
                        text.append(onlineStatus).append(newLine);
                        text.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)).append(newLine);
                        text.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners)).append(newLine);
                        text.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners)).append(newLine);
                        text.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        shoutcastText = text.toString();
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Streams have no tags, so artist, album and year are emptied; otherwise
                    // values from an earlier asset lookup would reappear in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top, unlike a restored one, whose offset comes
                    // from the saved state.
                    trackInfoScrollY = 0;
                    // 显示音轨信息
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * 更改播放列表的随机模式并更新UI。
     *
     * @param mode    新的随机模式。
     * @param message 以Toast显示的提示，可为空。
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on the activity's playlist and separately on the service's playlist,
        // because the two may be different objects.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // 音轨数量一致时，让服务的播放列表使用相同的顺序
                boolean match = (playlist != null);
                if (match) {
                    if (playlist.trackOrder == null) {
                        match = false;
                    } else {
                        match = (servicePlaylist.items == null) ||
                                (servicePlaylist.items.size() == 0) ||
                                (playlist.trackOrder.size() == servicePlaylist.items.size());
                    }
                }

                if (match) {
                    // A fresh ArrayList is built, so later reordering of one playlist does not
                    // change the other.
                    servicePlaylist.trackOrder = new ArrayList(playlist.trackOrder);
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // 将模式保存到首选项中
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // Menu callers pass null and get no toast; the indicator button passes an on or off
            // message.
            showToast(message);
        }
    }

    /**
     * 更新随机模式指示器的图标。
     *
     * @param mode 当前的随机模式。
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE colours the indicator with defaultColor to mark it active; every other mode uses
        // the dimmer tintColor and restores the plain shuffle drawable.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable
                            (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable
                            (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * 更改播放列表的重复模式并更新UI。
     *
     * @param repeat  新的重复模式。
     * @param message 以Toast显示的提示，可为空。
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // The service receives the mode through its own setter, while the playlist field is
        // assigned directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        // 将模式保存到首选项中
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE; loadRepeatPref reads it back.
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * 更新重复模式指示器以匹配给定模式。
     *
     * @param repeat 新的重复模式。
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // OFF shows the plain repeat icon in tintColor. ONE_TRACK shows the repeat-one icon in
        // defaultColor. ALL_TRACKS shows the plain icon in defaultColor, so OFF and ALL_TRACKS
        // differ only by colour.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            switch (repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same yesListener is installed on both buttons, so callers must switch on the button
     * argument, as the permission callers do. cancelListener covers back presses and outside
     * touches, which fire neither button.
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener yesListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.yes, yesListener).
                        setNegativeButton(android.R.string.no, yesListener).setOnCancelListener(cancelListener).create();

        dialog.show();
    }

    /**
     * 更新播放/暂停按钮以反映新状态。
     *
     * @param isPlaying 是否正在播放。
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // 只有当前播放列表在服务中播放时才显示暂停按钮
        isPlaying = isPlaying && isCurrentPlaylistActive();

        // Looked up lazily because onCreate may run before the strip's views are found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param html 要测试的文本，可以为空。
     * @return 如果与上次记录的错误内容不同，则为true。
     */
    private boolean differsFromLastBad(String url) {
        // False for a null URL, so an item without a URL never starts a stream lookup and shows
        // only its own fields.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * 请求修改系统设置的权限，设置铃声、闹钟或通知声音时需要。
     */
    private void requestWriteSettings(int type, int track) {
        // Stores the request, then offers the system screen that grants write-settings for this
        // package. The screen is opened with REQUEST_WRITE_SETTINGS, so onActivityResult re-checks
        // canWriteSettings and continues with ensureStorageThenSet.
        pendingType = type;
        pendingTrack = track;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rennono.LoveBirdSounds"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // 取消请求
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // 取消请求
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * 如果文本不为空，则显示Toast。
     *
     * @param text 要显示的文本。
     */
    private void showToast(String text) {
        // Empty or null text shows nothing, so callers may pass optional messages straight
        // through.
        if (text != null && text.length() > 0) {
            // 复用同一个Toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * 根据工具栏颜色设置图标和文本的颜色。
     *
     * @param swatchColor 前景色，-1表示使用工具栏主题的颜色。
     */
    private void applyToolbarColors(int swatchColor) {
        // -1 means the text colour comes from the toolbar theme. If the theme id is 0,
        // defaultColor keeps its previous value, which at first is the field initializer.
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarThemeId));
            }
        } else {
            defaultColor = swatchColor;
        }

        // tintColor falls back to defaultColor and is replaced only when a toolbar theme exists.
        // Play, pause, prev, next and the time and title labels use defaultColor; the shuffle and
        // repeat indicators use tintColor.
        tintColor = defaultColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.createTheme(this, toolbarThemeId), defaultColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView labelView = (TextView) findViewById(R.id.track_title);
        if (labelView != null) {
            labelView.setTextColor(defaultColor);
        }
        labelView = (TextView) findViewById(R.id.time_current);
        if (labelView != null) {
            labelView.setTextColor(defaultColor);
        }
        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        // 随机和重复图标使用色调颜色
        ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        labelView = (TextView) findViewById(R.id.time_total);
        if (labelView != null) {
            labelView.setTextColor(defaultColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, item found, not a live
     * stream, then telephony (for ringtones only). Each failure shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and
     * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int track, int type) {
        if (isExternalStorageMounted()) {
            AudioItem playlistItem = null;
            if (playlist != null) {
                // An out-of-range track leaves the item null and falls into the could-not-get-item
                // toast rather than throwing.
                if (playlist.isValidIndex(track)) {
                    playlistItem = playlist.getItem(track);
                }
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        // 直播流不能设置为声音
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // 交给服务完成设置
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sampledev.LoveBirdSounds.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.sampledev.LoveBirdSounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sampledev.LoveBirdSounds.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazy lookup, like the other label setters, so calls before the view exists do nothing.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index first, then, if the adapter has an item there and the
     * service exists, hands the playlist to the service and sends PLAY with TRACK_INDEX. Without
     * an item or a service only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate, so this assumes onCreate has run.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getActionPlay(), null,
                        this, audioService.getClass());
                startIntent.putExtra(
                        "com.sampledev.LoveBirdSounds.extra.TRACK_INDEX", trackIndex);

                startService(startIntent);
                // Nulled so the next setTrackTitle finds the view again.
                titleView = null;
                // If the service object exists but the binding was lost, binding again with the
                // same intent restores serviceBound through onServiceConnected; otherwise the
                // strip refreshes at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Lazily finds the label; both the progressUpdater loop and the broadcast receiver write
     * through here.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * @return 小写的活动类型名，以_event结尾。
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * 获取声音类型的标签字符串。
     *
     * @param type 声音类型。
     * @return 对应的标签字符串。
     */
    private String getSoundTypeLabel(int type) {
        // Maps the three RingtoneManager types to label strings and throws for any other value;
        // setAsSound passes only those three.
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and the title
     * checks in updatePlayerUi and the receivers still see the last text.
     */
    private void setTrackTitle(String text) {
        // 始终保存文本
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds an empty AUTOMATIC playlist with the fixed id and the current modes and makes it the
     * manager's current playlist. It then starts EXPAND with the resource array ids and
     * SAVE_AFTER_EXPANDING. The PLAYLIST_EXPANDED branch of PlaylistManagerReceiver picks up the
     * result and stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.LoveBirdSounds.Audio114977.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio114977_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio114977/playlist_0";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist expansionPlaylist = builder.build();
        Audio114977_PlaylistManager.setCurrentPlaylist(expansionPlaylist);

        intent.putExtra("com.example.LoveBirdSounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio114977_track_files);
        intent.putExtra("com.example.LoveBirdSounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio114977_track_titles);
        intent.putExtra("com.example.LoveBirdSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio114977_track_descriptions);
        intent.putExtra("com.example.LoveBirdSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio114977_track_types);
        intent.putExtra("com.example.LoveBirdSounds.PlaylistManager.extra.FILENAME", "Audio114977_playlist.json");
        intent.putExtra("com.example.LoveBirdSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // 立即显示刷新动画
        startRefreshAnimation();
    }

    /**
     * Does nothing before onCreate sets up the list. The first call creates the adapter with this
     * activity as click, item-click and context-menu listener; later calls only switch the
     * playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // 恢复列表之前的滚动位置
        restoreListIndex();

        // 处理自动播放请求
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. For example, a service paused on this same list keeps its paused track.
            // autoPlayTrack is cleared either way, and autoPlayPending is cleared whenever
            // playlist and service both exist.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the getPreferences file that saveListState uses for
     * the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sampledev.LoveBirdSounds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * 获取重复模式：优先使用首选项，其次是播放列表，再其次是音频服务，否则为OFF。
     *
     * @return 当前的重复模式。
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatPref supplies OFF when nothing is stored, so the playlist and service
        // fallbacks apply only when getPrefs yields null.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * 获取随机模式：优先使用首选项，其次是播放列表，再其次是音频服务，否则为SEQUENTIAL。
     *
     * @return 当前的随机模式。
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode. With preferences available, the stored value or SEQUENTIAL
        // always wins over the playlist and the service.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name; setRepeatMode only ever stores name().
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatText);
        }

        return repeatMode;
    }

    /**
     * 从首选项中加载随机模式。
     *
     * @return 保存的模式，首选项不可用时为null。
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeText = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for text that is not a ShuffleMode name; setShuffleMode stores
            // name(), so values it wrote always parse.
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeText);
        }

        return shuffleMode;
    }

    /**
     * 恢复上次保存的列表位置。
     */
    private void restoreListIndex() {
        // The index comes from saveListState; 0 is used when nothing was saved. Scrolling happens
        // only once the layout manager exists.
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * 保存列表位置和播放状态。
     */
    private void saveListState() {
        // Called from onPause and before a refresh, so the scroll position is kept across
        // recreation and expansion.
        if (layoutManager == null) return;

        int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // 列表为空时可能返回-1
        if (visibleItem == RecyclerView.NO_POSITION) {
            visibleItem = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", visibleItem);
                // The player state name and current index are saved with the position, but only
                // when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Sets the bar to 0 and the label to 0:00; the Stopped branch of the service receiver uses it.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * @return 如果当前播放列表正是服务中的播放列表，则为true。
     */
    private boolean isCurrentPlaylistActive() {
        // Gates almost every player action. A null service or playlist means inactive, and
        // isSameAs decides whether the service is playing this list.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * @return 是否可以修改系统设置。
     */
    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for system settings, so it always returns true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * @return 如果设备有电话功能（或无法判断），则为true。
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony, so only a reported
        // PHONE_TYPE_NONE hides the ringtone option.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Posts the first tick after the blinker's interval. The running flag stops a second chain
     * when Paused is seen again, for example both from a broadcast and on reconnect.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * @return 如果外部存储器可用，则为true，否则为false。
     */
    private static boolean isExternalStorageMounted() {
        // Only the mounted state counts, so read-only storage is rejected before a sound is
        // written.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * If the menu is not built yet, the request is remembered in refreshSpinning.
     * onCreateOptionsMenu honours it, and onSaveInstanceState keeps it across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // 菜单项还未创建，等创建后再启动动画
            refreshSpinning = true;
        }
    }

    /**
     * Also clears the pending flag, so an earlier request cannot start the animation later in
     * onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Re-finds the bar on every call because onStop nulls it. When the service is not playing this
     * playlist, the strip shows an idle state: disabled bar, zero times, no_track title, blinking
     * stopped and the list redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        boolean serviceReady = (audioService != null && isCurrentPlaylistActive());
        if (!serviceReady) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        String posLabel = "0:00";
        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when it is unset or still the no_track text, so a title
            // set from a broadcast or an error message is not overwritten.
            if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // -1 means no position yet: the bar goes to 0 and the label stays 0:00. A duration of
            // -1 likewise keeps the total at 0:00.
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                posLabel = TimeUtils.formatTime(currentPosition);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(posLabel);
            posLabel = "0:00";
            int duration = audioService.getDuration();
            if (duration != -1) {
                posLabel = TimeUtils.formatTime(duration);
            }
            setTotalTimeText(posLabel);

            if (audioService.isPlaying()) {
                // 启动进度更新
                seekBar.removeCallbacks(progressUpdater);
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
                // Only user drags act. The service seeks only when it plays this playlist, but the
                // label follows the thumb either way.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeUtils.formatTime(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar sbar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar sbar) {
            }
        });
        // The buttons reflect the service state, further limited by isCurrentPlaylistActive inside
        // updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist becomes the manager's current playlist before SAVE starts, so the manager
     * receives this object together with the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.LoveBirdSounds.Audio114977.PlaylistManager.action.SAVE", null, this,
                Audio114977_PlaylistManager.class);
        intent.putExtra("com.example.LoveBirdSounds.PlaylistManager.extra.FILENAME", "Audio114977_playlist.json");
        Audio114977_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the label visible; it does nothing while the label has not been
     * looked up yet.
     */
    private void showCurrentTime() {
        if (blinker != null) {
            if (currentTimeView != null) {
                // 停止闪烁并显示当前时间
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
                blinkOn = false;
            }
        }
    }

    /**
     * 点击列表项时播放对应音轨。
     *
     * @param position 被点击的列表项位置。
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the RecyclerView no-position value, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * 为列表项填充上下文菜单。
     *
     * @param menu     要添加菜单项的菜单。
     * @param position 列表项的位置。
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the list position and its group id is the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An
        // item without data gets a generic header and no info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone as well as the flag, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * 获取用于分析事件的活动标题。
     *
     * @return 活动标题。
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The base class uses the activity title and type name below when it reports events.
        return getString(R.string.Audio114977_activity_title);
    }

    /**
     * 获取用于分析事件的活动类型名。
     *
     * @return 活动类型名。
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return 父活动类名的数组。
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Class names, relative to the package, of screens this one may return to; onCreate
        // searches the same array for activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen continues the chain only if the permission is
        // now granted and a request is still pending; otherwise the request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // 检查是否已授予修改设置的权限
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        ensureStorageThenSet(pendingType, pendingTrack);
                    }
                } else {
                    // 取消请求
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 处理播放控制按钮的点击。
     *
     * @param view 被点击的视图。
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play resumes from the playlist's current index, or 0 without a playlist. It needs the
        // service object but does not bind, unlike playTrack.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getActionPlay(), null,
                        this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.sampledev.LoveBirdSounds.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.sampledev.LoveBirdSounds.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionPause(), null,
                        this, audioService.getClass()));
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null,
                        this, audioService.getClass()));
            }

        } else if (viewId == R.id.prev) {
            // When the service plays this list, previous and next go to it. Otherwise only the
            // playlist's own cursor moves and the list is redrawn, so the next play starts from
            // the new track.
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getActionPrevious(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getActionNext(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // 在随机模式之间切换
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // 在所有重复模式之间循环
            Playlist.RepeatMode newMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for each
            // step.
            switch (newMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position and the group id the action. Handled groups return
        // true; unknown groups, and a position of -1, fall through to the superclass.
        int position = item.getItemId();
        if (position != -1) {

            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Writing system sounds needs write-settings first. Without it, the
                        // request is parked and the user is sent to the settings screen; storage
                        // is checked afterwards.
                        if (canWriteSettings()) {
                            ensureStorageThenSet(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String message = buildNowPlayingText(playlistItem);
                                // Falls back to the activity's title, wrapped in listening_to,
                                // when the built text is empty.
                                if (message.length() == 0) {
                                    message = ActivityNames.getTitle(this, activityIndex);
                                    message = getString(R.string.listening_to, message);
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                case 6:
                    // 显示音轨信息
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // 保存该项，供onPrepareDialog()使用
                            trackInfoItem = playlistItem;
                            showDialog(DIALOG_PROGRESS);
                        }

                    }
                    break;

                // Builds a PLAY intent for AudioService carrying the position, playlist id,
                // manager prefix, optional title and a PendingIntent that reloads the saved
                // playlist. It wraps this in another PendingIntent and queues the download with it
                // so playback can start afterwards. Fresh request codes from RequestCodes.next
                // keep the two PendingIntents distinct.
                case 11: // 下载并播放
                    AudioItem cacheItem = null;
                    PendingIntent retryIntent = null;
                    if (playlist != null) {
                        cacheItem = playlist.getItem(position);
                    }
                    if (cacheItem != null && cacheItem.isDownloadable() &&
                            !cacheItem.type.isLiveStream()) {

                        // 下载完成后用于开始播放的意图
                        int retryKey = RequestCodes.next();
                        String title = cacheItem.title;
                        Intent serviceIntent =
                                new Intent("com.sampledev.LoveBirdSounds.audio.action.PLAY",
                                        null, this, AudioService.class);
                        serviceIntent.putExtra("com.sampledev.LoveBirdSounds.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra(
                                "com.sampledev.LoveBirdSounds.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.sampledev.LoveBirdSounds.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        serviceIntent.putExtra("com.sampledev.LoveBirdSounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio114977_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.sampledev.LoveBirdSounds.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio114977_PlaylistManager.createLoadIntent(this, "Audio114977_playlist.json");
                        serviceIntent.putExtra("com.sampledev.LoveBirdSounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, RequestCodes.next(), loadIntent, 0));

                        retryIntent = PendingIntent.getService(this, retryKey, serviceIntent, 0);

                        // Without a PendingIntent nothing is queued. With one, a bound cache
                        // service is called directly; otherwise a DOWNLOAD intent with the
                        // AUTOPLAY extras carries the same request.
                        if (retryIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (cacheService != null) {
                                cacheService.queueDownloadWithOptions(cacheItem.url, false,
                                        true, retryIntent);
                            } else {
                                // 通过意图请求缓存服务下载
                                Intent serviceAppIntent = new Intent(
                                        "com.example.LoveBirdSounds.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceAppIntent.putExtra("com.example.LoveBirdSounds.extra.FROM_URI",
                                        cacheItem.url);
                                serviceAppIntent.putExtra("com.example.LoveBirdSounds.extra.AUTOPLAY", true);
                                serviceAppIntent.putExtra("com.example.LoveBirdSounds.extra.AUTOPLAY_INTENT",
                                        retryIntent);
                                startService(serviceAppIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same eligibility as case 11 (downloadable and not a live stream), but the
                // download is queued without a playback intent.
                case 12: // 加入下载队列
                    cacheItem = null;
                    if (playlist != null) {
                        cacheItem = playlist.getItem(position);
                    }
                    if (cacheItem != null && cacheItem.isDownloadable() &&
                            !cacheItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(cacheItem.url);
                        } else {
                            Intent serviceIntent =
                                    new Intent("com.example.LoveBirdSounds.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.example.LoveBirdSounds.extra.FROM_URI",
                                    cacheItem.url);
                            serviceIntent.putExtra("com.example.LoveBirdSounds.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Needs the bound cache service: the item is read only when cacheService exists,
                // and only queued or downloading entries get a CANCEL sent to FileDownloader with
                // the URL, a timestamp and the current cache file name.
                case 13: // 取消排队中或正在进行的下载
                    cacheItem = null;
                    if (playlist != null && cacheService != null) {
                        cacheItem = playlist.getItem(position);
                    }
                    if (cacheItem != null) {
                        String url = cacheItem.url;
                        if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.State state = cacheService.cacheMap.getState(url);
                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.example.LoveBirdSounds.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.LoveBirdSounds.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.example.LoveBirdSounds.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.LoveBirdSounds.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                    break;

                // For the item loaded in the service, playback also seeks to 0. For any item the
                // stored play position is reset to 0, but only through a bound cache service. The
                // list is redrawn only if something changed.
                case 18: // 将播放位置重置到开头
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlayPosition(
                                        playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPlayPosition(
                                    playlist.getUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Both groups simply play the chosen track, as a row tap does.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and, below, stop act only on the track the service is playing from this
                // playlist; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(
                                new Intent(audioService.getActionPause(),
                                        null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(
                                new Intent(audioService.getActionStop(),
                                        null, this, audioService.getClass()));
                    }
                    break;

                // A bound cache service deletes the item directly; otherwise a DELETE intent
                // carries its URL to the service.
                case 19: // 从离线存储中删除该项
                    cacheItem = null;
                    if (playlist != null) {
                        cacheItem = playlist.getItem(position);
                    }
                    if (cacheItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(cacheItem.url);
                        } else {
                            Intent serviceIntent =
                                    new Intent("com.example.LoveBirdSounds.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.example.LoveBirdSounds.extra.FROM_URI",
                                    cacheItem.url);
                            startService(serviceIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Creating the broadcast manager first matters because onStart registers all receivers
        // with it.
        super.onCreate(bundle);

        // 准备发送和接收应用内广播
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio114977_activity_title);
        // 加载播放控制条
        ViewStub controlStrip = (ViewStub) findViewById(R.id.music_controls);
        if (controlStrip != null) {
            controlStrip.setLayoutResource(R.layout.music_controls);
            controlStrip.setInflatedId(View.NO_ID);
            View inflatedStrip = controlStrip.inflate();
            if (inflatedStrip == null) {
                controlStrip.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // 查找本活动在activity_000_classes中的索引
        if (activityIndex == -1) {
            String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String parentClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int i = 0; i < parentClassNames.length; ++i) {
                if (parentClassName.equals(packagePrefix + parentClassNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean loadingPlaylist = false;
        // 恢复保存的状态
        if (bundle != null) {
            // Restores the saved state. A saved in-progress lookup item sets loadingPlaylist,
            // which later forces a zero maximum age when loading.
            trackInfoShowing = bundle.getBoolean("ShowingTrackInfo");
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                loadingPlaylist = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // 恢复最后显示的状态文本
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher sent no track to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request starts. A fresh start
        // then recomputes expandability, a recreation keeps the restored flags, and the spinner
        // shows when an expansion is running.
        if (!Audio114977_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 正在显示或获取音轨信息时强制重新加载
                long maxAgeMillis = (trackInfoShowing || loadingPlaylist) ?
                        0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);

            } else {
                // 从资源数组构建播放列表
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio114977/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio114977_track_files),
                        res.getStringArray(R.array.Audio114977_track_titles),
                        res.getStringArray(R.array.Audio114977_track_descriptions),
                        res.getStringArray(R.array.Audio114977_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {

            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            if (Audio114977_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout goes to AdHelper.loadBanner here and again in onDelayedAdLoad.
        AdHelper.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // 先使用默认颜色，工具栏调色板准备好后由onToolbarSwatchReady()更新
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the framework calls this once per id and reuses the dialog, calling
        // onPrepareDialog before each show. The code calls removeDialog(DIALOG_PROGRESS) after
        // each lookup so the next request builds a fresh dialog and starts a new task.
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling the progress dialog during a lookup cancels the task and
                        // forgets the item, so no late result shows the info dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill the sections and onSaveInstanceState
                // can read the scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface di, int which) {
                                        // OK and cancel both clear the flag, so onPrepareDialog
                                        // and the saved state stop treating the dialog as open.
                                        trackInfoShowing = false;
                                    }
                                }
                        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                trackInfoShowing = false;
                            }
                        });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * 创建选项菜单。
     *
     * @param menu 要填充的菜单。
     * @return 是否显示菜单。
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced to show as an always-visible action with the share icon.
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // When the refresh item is kept, refreshItem is set first so a pending
        // startRefreshAnimation request can expand it right away.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                // 之前请求过刷新动画，现在启动
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same layout as onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled and the service reference dropped, so no callback after
        // destruction sees a live service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only actions that set handled stop here. Shuffle items and unknown ids also go to the
        // superclass, as do repeat items when there is no playlist.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String message = "";
                // The service's loaded track is preferred: its now-playing text (unless it is
                // no_track), plus its URL when sharing is allowed. Otherwise the playlist's
                // current item is used, and the activity title is the last fallback.
                if (audioService != null && audioService.isTrackLoaded()) {
                    // 优先使用正在播放的音轨
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem servicePlayingItem = audioService.getCurrentItem();
                    if (servicePlayingItem != null && servicePlayingItem.shouldShareUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += servicePlayingItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = ActivityNames.getTitle(this, activityIndex);
                    message = getString(R.string.listening_to, message);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return (handled) ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are stored whenever the screen leaves the
        // foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show of a managed dialog. For the info dialog it fills each section;
        // for the progress dialog it starts the lookup for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // 显示前更新对话框内容
                if (trackInfoShowing && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String s;
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            s = trackInfoTitle;
                        } else {
                            s = getString(R.string.track_has_no_title);
                        }
                        tv.setText(s);
                    }

                    View headerView, dividerView;
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    dividerView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream and description sections all follow one
                    // rule: heading, divider and text are visible only when the value is
                    // non-empty, and gone otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // 恢复之前的滚动位置
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it applies after the dialog's layout
                                // pass, when the content height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // 在后台获取音轨信息
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams use a Shoutcast metadata task unless the URL is the last one
                    // that failed, in which case the item's own data is shown. Other items use
                    // AssetInfoTask for bundled assets or RemoteInfoTask for URLs.
                    if (audioItem.type.isLiveStream()) {
                        // 直播流从Shoutcast元数据获取信息
                        if (differsFromLastBad(audioItem.url)) {
                            trackInfoItem = audioItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(ShoutcastMetadata result) {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public final void onError(String url, int error) {
                                    // Only errors -3 and -1 keep the URL. Other errors are dropped.
                                    if (error == -3 || error == -1)
                                        lastBadUrl = url;
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoTask = task;
                            task.execute(audioItem.url);
                        } else {
                            // 已知该地址没有可用信息，只显示已有的信息
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        AssetInfoTask.TagsListener listener = new AssetInfoTask.TagsListener() {
                            @Override
                            public final void onMetadata(AssetInfoTask.Tags trackInfo) {
                                // The tag listener fills every dialog field itself instead of
                                // going through showTrackInfo, and clears the stream section and
                                // the scroll offset.
                                removeDialog(DIALOG_PROGRESS);
                                infoTask = null;
                                trackInfoTitle = audioItem.title;
                                if (trackInfo != null) {
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                } else {
                                    // A null tag result leaves artist, album and year empty, so
                                    // those sections stay hidden.
                                    trackInfoArtist =
                                    trackInfoAlbum =
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                trackInfoShowing = true;
                                trackInfoItem = null;
                                // Every field is filled before the track info dialog is shown.
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (audioItem.isAsset()) {
                            // 从资产文件读取信息
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                // Asset paths are relative to the playlist folder: folder "sounds"
                                // with url "a.mp3" opens "sounds/a.mp3", while an empty folder
                                // uses the url as is. This path assumes a playlist exists.
                                String folder = playlist.folder;
                                String url = audioItem.url;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(afd);

                            } catch (IOException e) {
                                e.printStackTrace();
                                // 无法打开资产文件，只显示已有的信息
                                infoTask = null;
                                trackInfoItem = null;
                                // When the asset cannot be opened, the dialog still shows the
                                // title and description, posted to the main thread like the other
                                // results.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            infoTask = null;
                                            trackInfoItem = null;
                                            trackInfoTitle = audioItem.title;
                                            trackInfoArtist =
                                            trackInfoAlbum =
                                            trackInfoYear =
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(audioItem.url);
                        }
                    }
                } else {
                    // 没有可显示的内容，关闭对话框
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Dismisses the progress dialog and shows a long toast instead of the track info.
                                removeDialog(DIALOG_PROGRESS);
                                Toast.makeText(Audio114977.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the current shuffle mode and, below, repeat mode,
        // both resolved with preferences taking precedence.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                MenuItem subMenuItem = sub.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subMenuItem = sub.findItem(repeatModeId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 处理权限请求的结果。
     *
     * @param requestCode  请求码。
     * @param permissions  请求的权限。
     * @param grantResults 授权结果。
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the pending type (1 ringtone, 2 notification, 3 alarm), and the
        // track comes from pendingTrack. A denial or an empty result just drops the request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // 请求已完成
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an expandable playlist is refreshed according to the manager's
        // status: EXPANDED expands again, SAVED reloads with a one-day limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus expansionStatus = Audio114977_PlaylistManager.readStatus(this);
            if (expansionStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expansionStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // 正在获取音轨信息时保存该项
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);

        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise the key is absent and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // All bindings and receivers are made here and undone in onStop, so the service fields are
        // valid only between those two calls.
        playerType = PodcastPreferences.getPlayerType(this);

        // 绑定到播放服务
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.sampledev.LoveBirdSounds.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.sampledev.LoveBirdSounds.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // 绑定到缓存服务
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true once the request is
            // accepted, before onServiceConnected runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // 接收AudioService的广播
        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.sampledev.LoveBirdSounds.broadcast.STATE_CHANGED");
            filter.addAction("com.sampledev.LoveBirdSounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sampledev.LoveBirdSounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.sampledev.LoveBirdSounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.sampledev.LoveBirdSounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // 接收SetRingtoneService的广播
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.sampledev.LoveBirdSounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sampledev.LoveBirdSounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // 接收播放列表管理器的广播
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.example.LoveBirdSounds.Audio114977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.LoveBirdSounds.Audio114977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.LoveBirdSounds.Audio114977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.LoveBirdSounds.Audio114977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.LoveBirdSounds.Audio114977.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects, this shows the idle strip; onServiceConnected refreshes it
        // again.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only if the manager is not already saving or expanding, so a
        // running expansion's own save is not raced.
        if (playlistExpandable && !Audio114977_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled; the next cache connection starts a new one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds an established or a pending connection. Both flags are reset so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Ends a pause blink, which would go on after the activity; onServiceConnected restarts it.
        showCurrentTime();

        // 活动不再可见，释放视图引用
        titleView = null;
        // Nulling the bar also ends the progressUpdater loop, since the runnable returns when
        // seekBar is null.
        seekBar = null;

        // Collapses the refresh action view and clears the pending flag.
        stopRefreshAnimation();
    }

    /**
     * 工具栏调色板准备好时调用。
     *
     * @param backgroundColor 控制条的背景色，-1表示不变。
     * @param foregroundColor 图标和文本的颜色。
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 leaves the strip background unchanged; the foreground colour always goes through
        // applyToolbarColors, where -1 again means the theme colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlStrip = (LinearLayout) findViewById(R.id.music_controls);
            if (controlStrip != null) {
                controlStrip.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the list, the control strip stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * 接收设置铃声的结果。
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.sampledev.LoveBirdSounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sampledev.LoveBirdSounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * 处理来自播放列表管理器的广播。
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playlistActive is computed before the field is replaced, because after the
            // assignment the comparison would use the new list. It is true when the service has no
            // list or plays the old one.
            if ("com.example.LoveBirdSounds.Audio114977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // 服务正在使用旧的当前播放列表时，也让它使用新列表
                boolean playlistActive = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // The modes are resolved before the new list arrives and then copied onto it, so
                // stored preferences override whatever the saved playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio114977_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    matchPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back, now with the current modes, then handed to
                    // the service if it was playing the old list.
                    savePlaylist();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // A paused track of this list restarts the blink, as on reconnect.
                    if (audioService != null && isCurrentPlaylistActive() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.example.LoveBirdSounds.Audio114977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // 没有可用的播放列表，重新展开
                expandPlaylist();

            } else if ("com.example.LoveBirdSounds.Audio114977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as a load, but without saving (the expansion was requested with
                // SAVE_AFTER_EXPANDING) and with the spinner stopped whether or not a list
                // arrived.
                boolean playlistActive = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio114977_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    matchPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.example.LoveBirdSounds.Audio114977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.LoveBirdSounds.Audio114977.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner. PlaylistStatus.valueOf throws
                // if the extra is not a known constant name.
                String status = intent.getStringExtra("com.example.LoveBirdSounds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * 新加载的播放列表与服务中的播放列表不同时，让新列表指向服务当前播放的音轨，然后交给服务。
     */
    private void matchPlaylistToService(Playlist newPlaylist) {
        // Callers assign playlist = newPlaylist first, so the field-by-field check compares the
        // new list with the service's list. If they differ but refer to the same playlist
        // (isSameAs), the new list's current index is moved to the track the service is playing.
        // In every case that does not return early, the new list is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginCompare();
                boolean identical = true;
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        if (!EqualsUtils.equal(servicePlaylist.type, playlist.type)
                                || !EqualsUtils.equal(servicePlaylist.id, playlist.id)
                                || !EqualsUtils.equal(servicePlaylist.ownerClass, playlist.ownerClass)
                                || !EqualsUtils.equal(servicePlaylist.folder, playlist.folder)
                                || !EqualsUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                                || !EqualsUtils.equal(servicePlaylist.title, playlist.title)
                                || !EqualsUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                                || !EqualsUtils.equal(servicePlaylist.source, playlist.source)
                                || !EqualsUtils.equal(servicePlaylist.items, playlist.items)
                                || !EqualsUtils.equal(servicePlaylist.trackOrder, playlist.trackOrder)) {
                            identical = false;
                        }
                    } else {
                        identical = false;
                    }
                }
                if (!identical) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A list that is not the service's playlist returns without being handed
                        // to the service.
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the item is searched by equals, then by URL ignoring
                    // case: a playing "A.mp3" matches "a.mp3" at index 4, giving 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // 先按音频项查找，再按URL查找
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found (-1) leaves the new list's current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the adapter and the blink logic see the service's
                // actual state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * 接收AudioCacheService的广播。
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * 接收来自AudioService的广播，并在当前播放列表正在播放时更新UI。
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the service plays another playlist, so another list's
            // playback never changes this strip.
            String action = intent.getAction();
            // 只处理当前播放列表的广播
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.sampledev.LoveBirdSounds.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.sampledev.LoveBirdSounds.extra.STATE");
                intent.getIntExtra("com.sampledev.LoveBirdSounds.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets progress. Stopped resets progress
                // and blanks a real title while keeping no_track. Playing refreshes the whole
                // strip. Paused starts the blink. Every state change then redraws the list so row
                // states follow.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgressDisplay();

                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // 暂停时让当前时间闪烁
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sampledev.LoveBirdSounds.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the bar exists, that is between updatePlayerUi
                // and onStop.
                if (seekBar != null) {
                    int newPosition =
                            intent.getIntExtra("com.sampledev.LoveBirdSounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeUtils.formatTime(newPosition));
                }
            } else if ("com.sampledev.LoveBirdSounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.sampledev.LoveBirdSounds.extra.NOW_PLAYING_TEXT");
                // 没有文本时显示“无曲目”
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.sampledev.LoveBirdSounds.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sampledev.LoveBirdSounds.broadcast.ERROR".equals(action)) {
                // Error broadcasts replace the title with the message; a missing message leaves
                // the title as it is.
                String errorMessage =
                        intent.getStringExtra("com.sampledev.LoveBirdSounds.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * 根据缓存文件和播放服务的状态同步音频缓存中的状态。
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as onServiceConnected does, because doInBackground reads the
         * playlist and the services through it.
         */
        Audio114977 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateUi = false;
            // Storage counts as available when it is mounted read-only too, since the task only
            // checks that files exist.
            if (activity.playlist != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean storageAvailable =
                        (Environment.MEDIA_MOUNTED.equals(storageState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                boolean onWifi = NetworkUtils.isOnWifi();
                if (activity.audioService != null) {
                    // serviceItem is the service's current item only when it plays this playlist.
                    // sameItem then compares AudioItem.getKey of the two URLs ignoring case, and a
                    // null URL on either side means not the same item.
                    boolean sameKey = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (sameKey) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.emptyItem();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistItemUrl = playlistItem.url;
                            boolean sameItem;
                            if (serviceItem != null && playlistItem.url != null &&
                                    serviceItem.url != null) {
                                String playlistItemKey = AudioItem.getKey(playlistItem.url);
                                String serviceItemKey = AudioItem.getKey(serviceItem.url);
                                sameItem = playlistItemKey.equalsIgnoreCase(serviceItemKey);
                            } else {
                                sameItem = false;
                            }
                            // For each cached entry: downloaded but file missing is marked not
                            // cached; state DOWNLOADED without the flag becomes cached if the file
                            // exists, otherwise NONE. Queued entries are queued again on Wi-Fi if
                            // downloadable and not live. PLAYING or STREAMING entries that are not
                            // the service's current track become STOPPED.
                            if (activity.cacheService.hasItem(playlistItemUrl)) {
                                CacheItem item = activity.cacheService.getItem(playlistItemUrl);
                                if (item.downloaded) {
                                    boolean hasFile = storageAvailable && activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                    if (!hasFile) {
                                        // 存在缓存条目但文件不存在
                                        activity.cacheService.setItemCached(playlistItemUrl, false);
                                        updateUi = true;
                                    }
                                } else if (item.state == CacheItem.State.DOWNLOADED) {
                                    boolean hasFile = storageAvailable && activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                    if (hasFile) {
                                        activity.cacheService.setItemCached(playlistItemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(playlistItemUrl, CacheItem.State.NONE);
                                    }
                                    updateUi = true;
                                }

                                CacheItem.State downloadState = item.state;
                                if (onWifi && downloadState == CacheItem.State.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(playlistItem.url);
                                    }
                                } else if ((downloadState == CacheItem.State.PLAYING ||
                                        downloadState == CacheItem.State.STREAMING) &&
                                        (!sameKey || !sameItem)) {
                                    // 该项已不在播放，重置状态
                                    activity.cacheService.setItemStatus(playlistItemUrl, CacheItem.State.STOPPED);
                                    updateUi = true;
                                }
                            }
                            // 该项正由服务播放时，反映服务的状态
                            if (sameKey && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.State streamState;
                                    if (activity.audioService.isStreaming()) {
                                        streamState = CacheItem.State.STREAMING;
                                    } else {
                                        streamState = CacheItem.State.PLAYING;
                                    }
                                    activity.cacheService.setItemStatus(playlistItemUrl, streamState);
                                    updateUi = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(playlistItemUrl, CacheItem.State.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // 没有服务，只检查缓存文件
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistItemUrl = playlistItem.url;
                            if (activity.cacheService.hasItem(playlistItemUrl)) {
                                CacheItem item = activity.cacheService.getItem(playlistItemUrl);
                                if (item.downloaded) {
                                    boolean hasFile = storageAvailable && activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                    if (!hasFile) {
                                        // 存在缓存条目但文件不存在
                                        activity.cacheService.setItemCached(playlistItemUrl, false);
                                        updateUi = true;
                                    }
                                } else if (item.state == CacheItem.State.DOWNLOADED) {
                                    boolean hasFile = storageAvailable && activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                    if (hasFile) {
                                        activity.cacheService.setItemCached(playlistItemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(playlistItemUrl, CacheItem.State.NONE);
                                    }
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute, which redraws the list only if an entry changed
            // and the task was not cancelled.
            return updateUi;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUi = (Boolean) result;
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
