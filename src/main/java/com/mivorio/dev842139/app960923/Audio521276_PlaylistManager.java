/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts. Callers start it with LOAD, EXPAND or SAVE intents, and onHandleIntent
 * handles them one at a time on a worker thread. A successful load or expansion is kept in the
 * static currentPlaylist, which EXPAND and SAVE then read. Each status change goes through
 * setStatus, which keeps it in a field and in shared preferences, so getStatus and the
 * isLoading/isExpanding/isSaving helpers can read it from elsewhere. CANCEL is acted on in
 * onStartCommand by setting flags that the running loader or builder checks.
 */
package com.mivorio.dev842139.app960923;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521276_PlaylistManager extends IntentService {
	private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.";
	public static final String BROADCAST_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";

    public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";

    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Private preferences file holding the latest status under PREF_STATUS; putStatus writes it
	 * and getStatus reads it.
	 */
	public final static String PREFS_NAME = "com.mivorio.dev842139.app960923.Audio521276.PlaylistManager";
	public final static String PREF_STATUS = "STATUS";

	/**
	 * Builds a LOAD intent for this service. An intent without the max-age extra gets the one-day
	 * default in onHandleIntent, but this one accepts a saved file of any age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio521276_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				returnValue = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return returnValue;
	}

	/**
	 * EXPANDING counts here and also in isSaving, so an expansion reads as both a load and a save
	 * in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio521276_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio521276_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio521276_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist is shared by every instance of the service and read through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on each load or save and kept in a field so onStartCommand and onDestroy can cancel
	 * the one in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	public Audio521276_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio521276_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is one day, used when the intent omits the extra.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once; broadcastError leaves out a null
				// filename but includes an empty one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns and comes from any of
					// three sources: the service flag, the loader, or the builder left in its
					// field by an earlier expand. A cancelled load discards any playlist it read.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND works on currentPlaylist, so an earlier load must have succeeded;
				// otherwise the else branch reports ERROR_EXPANDING with no playlist id.
				Playlist originalPlaylist = currentPlaylist;
				String playlistId = null;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// Expand Playlist
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a non-empty filename. A null filename
					// passes this test, because !"".equals(null) is true, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// Kept in a field so a CANCEL can call cancel on it while
								// addTracks runs. The new playlist keeps the original id, folder
								// and metadata but takes its tracks from the four parallel arrays.
								playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.folder);
								if (playlistBuilder != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistBuilder builder = playlistBuilder;
									builder.description = originalPlaylist.description;
									builder.album = originalPlaylist.album;
									builder.artist = originalPlaylist.artist;
									builder.imageUrl = originalPlaylist.imageUrl;
									playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}

						}
					}

					// Builder cancellation takes precedence over a built playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, which currentPlaylist below
						// becomes too.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while
		// onHandleIntent would see it only after the current job ends. The intent is still passed
		// to super and queued, and the CANCEL branch in onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active load is cancelled on destroy, but not while the status is SAVING, so a write
		// in progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the load was not cancelled, had no error, and the file is
	 * young enough; otherwise it returns null with the status set. With the default maximum of
	 * 86,400,000 ms, a file modified two days earlier gives a difference of 172,800,000, which is
	 * over the limit, so the status becomes STALE. A negative difference (modified time in the
	 * future) is also STALE unless maxAgeMillisecs is 0 or below. A cancelled load leaves the
	 * status at LOADING for onHandleIntent to change.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist returnValue = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Read before the load, so the time spent loading does not count toward the file's
				// age.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
					long lastModifiedTimeDiff = currentTimeMillis - playlistStore.lastModified;
					if (maxAgeMillisecs <= 0 || (lastModifiedTimeDiff >= 0 && lastModifiedTimeDiff <= maxAgeMillisecs)) {
						returnValue = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(returnValue);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnValue;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * ERROR broadcast. Otherwise the playlist is wrapped in a new loader, written, and reported
	 * with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean hasError = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			hasError = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					hasError = true;
				}
			}
		}
		if (hasError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void putStatus(final String preferenceName, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				// commit writes before returning, so a getStatus call made right after sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * The field supplies EXTRA_STATUS for broadcasts on this thread; the preferences copy serves
	 * getStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	/**
	 * The status extra is read from the field, so callers set the error status first, as every
	 * caller here does. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
