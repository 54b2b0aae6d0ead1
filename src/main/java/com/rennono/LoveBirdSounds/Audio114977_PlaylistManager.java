/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time. Every step records its progress through setStatus, which writes it to shared preferences,
 * so other components can query it via readStatus and the is… helpers without binding to the
 * service. Results go out as local broadcasts. The static currentPlaylist links the steps: a
 * successful load sets it, expand reads it and replaces it with the expanded list, and save writes
 * it. Cancel intents are handled on the main thread in onStartCommand, which flags the running
 * loader or expander that the worker checks afterwards.
 */
package com.rennono.LoveBirdSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio114977_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.example.LoveBirdSounds.Audio114977.PlaylistManager.";
	private static final String ACTION_LOAD;
	private static final String ACTION_EXPAND;
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL;

	private static final String EXTRA_PREFIX = "com.example.LoveBirdSounds.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String PREFERENCE_FILE_KEY = "com.example.LoveBirdSounds.Audio114977.PlaylistManager";
	private static final String PREFERENCE_STATUS_KEY = "STATUS";

	/**
	 * Receivers filter on these actions; every broadcast adds CATEGORY_DEFAULT.
	 */
	private static final String ACTION_BROADCAST_PREFIX;
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED;
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED;
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED;
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED;
	private static final String ACTION_BROADCAST_ERROR;

	/**
	 * Static, so it outlives a service instance that stops once its queue empties; EXPAND and SAVE
	 * depend on an earlier load, expand or setCurrentPlaylist having set it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.Persister playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Only set in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcaster;

	static 	{
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
		ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
		ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
		ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	}

	public Audio114977_PlaylistManager() {
		super("Audio114977_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use during SAVING is left alone, so a write in progress is not cut short,
		// while a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.state == Playlist.Persister.State.PENDING
					|| playlistLoader.state == Playlist.Persister.State.RUNNING) {
				playlistLoader.state = Playlist.Persister.State.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.Expander.State.PENDING ||
					playlistExpander.state == Playlist.Expander.State.RUNNING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while a worker is busy; the intent
		// still reaches super and is queued, but onHandleIntent matches no branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.Persister.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio114977_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a save of any age. A missing extra defaults to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before reading, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading so a cancel that arrived mid-load is reported as
			// CANCELLED_LOADING even when a playlist was built; by then loadPlaylist may already
			// have notified AudioService.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
				return;
			}
			// The broadcast carries whatever status loadPlaylist left, for example STALE when the
			// save is older than the max age, or NOT_FOUND.
			broadcastPlaylistNotLoaded(filename);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once so that a later setCurrentPlaylist cannot swap the list in the middle of
			// the expansion.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = sourcePlaylist.id;
			Playlist expandedPlaylist = null;

			// The caller must supply all four array resource ids; 0 is not a valid resource for
			// getStringArray.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: a null filename makes "".equals false, so saving depends only on the
			// boolean extra, and savePlaylist then reports ERROR_SAVING for the null name.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
			} else {
          		if (sourcePlaylist != null) {
           			final Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Shared metadata is copied onto the expander before expand so the
							// tracks it builds inherit it.
							playlistExpander.basePath = sourcePlaylist.basePath;
							playlistExpander.category = sourcePlaylist.category;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.coverImage = sourcePlaylist.coverImage;
							Playlist.Builder builder = playlistExpander.expand(files, titles, descriptions, trackTypes);
							// The expanded list stays the same list as its source: owner, type and modes.
							builder.ownerClass = sourcePlaylist.ownerClass;
							builder.type = sourcePlaylist.type;
							builder.shuffleMode = sourcePlaylist.shuffleMode;
							builder.repeatMode = sourcePlaylist.repeatMode;
							expandedPlaylist = builder.build();
						}
					}
				}
			}
			// Cancellation is checked first so a cancelled run never publishes its result, even
			// one that was fully built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService, the broadcast and currentPlaylist get the expanded list.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				// Runs after the broadcast, so listeners get the expanded list before the write; a
				// failed write is reported separately as ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist,
															filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds now; a null list or a null or empty filename
			// ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent
											.getStringExtra(EXTRA_FILENAME));
			return;
		}
	}

	/**
	 * Reads the persisted status, so it works from any component even when the service is not
	 * running; UNKNOWN when nothing was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		if(preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS_KEY)) {
				final String statusString = preferences.getString(PREFERENCE_STATUS_KEY,
																PlaylistStatus.UNKNOWN.name());
				s = PlaylistStatus.valueOf(statusString);
			}
		}
		return s;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Keeps the field and the preference in step; commit writes synchronously, so a status read
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		writeStatus(PREFERENCE_STATUS_KEY, s);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(
				PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell which step failed from the status name; filename and playlist id are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * The clock is read before load, and the age is that time minus savedAtMillis. Example: max
	 * age one day (86,400,000 ms) and a save 2 hours old (7,200,000 ms) gives FRESH. A negative
	 * age gives STALE unless maxAgeMillis <= 0. A cancelled or failed load returns null and leaves
	 * the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.Persister();
		if (playlistLoader == null) {
			return null;
		}
		try {
			final long currentTimeMillis = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.Persister.State.FAILED) {
				final long playlistAgeMillis = currentTimeMillis - playlistLoader.savedAtMillis;
				if (maxAgeMillis <= 0 ||
												(playlistAgeMillis >= 0 &&
												playlistAgeMillis <= maxAgeMillis)) {
					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before the loaded broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored here so a following EXPAND or SAVE works on the loaded list.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in playlistLoader, so onDestroy sees SAVING and leaves this persister running,
		// while a cancel intent still marks it CANCELLED.
		playlistLoader = new Playlist.Persister(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// From here on, EXPAND and SAVE work on the expanded list rather than the source.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
}
