/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static helpers can check progress from
 * any ContextWrapper. The playlist from the last successful load or expansion lives in a static
 * field: ACTION_EXPAND builds on it and ACTION_SAVE writes it, so a load has to succeed first.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, so it can flag a loader or
 * builder that the worker is still running.
 */
package com.mivorio.dev842139.app960923;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521215_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share ACTION_PREFIX, while extras use the shorter EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app960923.Audio521215" + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app960923" + ".PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or less turns the age check off. If the extra is absent, the age limit is
     * one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
    public static final String EXTRA_FILES_RES_ID =	EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Name of the preferences file that holds the persisted status under the key PREF_STATUS.
     */
    public static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev842139.app960923" + ".Audio521215.PlaylistManager";
	

	private static final String PREF_STATUS = "STATUS";
	/**
	 * This one field holds either a reading loader (loadPlaylist) or a writing loader
	 * (savePlaylist). It is volatile because onStartCommand and onDestroy read it on the main
	 * thread while the worker assigns it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist. It is null until a load or expansion succeeds, or
	 * until setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true in the code shown, so once a cancel arrives, every later intent this
	 * instance handles sees it.
	 */
	private volatile boolean cancelled;
	
	public Audio521215_PlaylistManager() {
		super("Audio521215_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
		if (playlistPrefs != null) {
			if (playlistPrefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(playlistPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
    /**
     * A max age of 0 disables the staleness check, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521215_PlaylistManager.class);
        intent.putExtra(Audio521215_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio521215_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * These checks read the persisted status rather than the field, so they report the last status
     * committed, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	boolean result = false;
    	PlaylistStatus status = readStatus(contextWrapper);
    	result = 	status == PlaylistStatus.LOADING || 
    				status == PlaylistStatus.EXPANDING; 
		return result;
	}
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	boolean result = false;
    	PlaylistStatus status = readStatus(contextWrapper);
    	result = status == PlaylistStatus.EXPANDING; 
		return result;
	}
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	boolean result = false;
    	PlaylistStatus status = readStatus(contextWrapper);
    	result = 	status == PlaylistStatus.SAVING || 
    				status == PlaylistStatus.EXPANDING; 
		return result;
	}
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers depend on this instance, and the framework calls onCreate before
		// any intent arrives.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued. Handling cancel here lets
			// it reach a loader or builder that is busy on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, applies only when
				// the extra is missing.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist returned after a
					// cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. A loader that failed without an exception leaves LOADING,
						// which is reported as ERROR_LOADING.
						if (status == PlaylistStatus.LOADING) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches the loader and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// First we record that expansion has started.
				setStatus(PlaylistStatus.EXPANDING);
				// Then we expand the current playlist with the given extra resources for files, etc
				final Playlist base = currentPlaylist;
				Playlist playlist;
				if (base != null) {
					final String oldPlaylistId = base.id;
					// Get the given resource IDs for the expando
					final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename gives true here, because "".equals(null) is false. The later
					// savePlaylist call then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					} else if (base != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the base id and title and copies the description,
							// artwork, author and website from the base.
							expander = new Playlist.PlaylistBuilder(base.id, base.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(resFilesId);
								final String[] titles = resources.getStringArray(resTitlesId);
								final String[] descriptions = resources.getStringArray(resDescriptionsId);
								final String[] trackTypes = resources.getStringArray(resTrackTypesId);
								expander.description = base.description;
								expander.artwork = base.artwork;
								expander.author = base.author;
								expander.website = base.website;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This status is set only by the cancelled branch above, which has already
					// sent its error broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported as cancelled before expanding.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the expanded playlist before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Finally, save it
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						// This branch is reached when getResources returned null or the builder
						// produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. If none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * On success, the status becomes SAVED and PLAYLIST_SAVED is broadcast. A null playlist, a
	 * null or empty filename, or an IOException each lead to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A writing loader replaces any reading loader. While the status is SAVING, onDestroy
			// leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here. broadcastError reads the field, so it has to be
	 * called after this.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences playlistPrefs = getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status can be read by readStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
		
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled read, and leaves the matching status
	 * for the caller. When the read fails or is cancelled without an exception, the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String basename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the time spent reading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.read(this, basename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// Example: with maxAge 86,400,000 ms and a file written 90,000,000 ms ago, the
					// age is over the limit, giving STALE. A timestamp in the future gives a
					// negative age, which is also treated as STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// This runs before onHandleIntent sets the static playlist, so at that
						// point getCurrentPlaylist still returns the previous one.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onDestroy() {
		// Only a reading loader that is still pending or running is marked cancelled. A write in
		// progress is left as it is.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		// The status sent is the field's value at the time of the call. The filename and id extras
		// are added only when they are not null.
		broadcastIntent.setAction(Audio521215_PlaylistManager.BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio521215_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio521215_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio521215_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio521215_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio521215_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

}
