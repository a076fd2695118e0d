/*
 * Runs playlist work on the IntentService worker thread. Load, expand and save intents are handled
 * one at a time in onHandleIntent, while a cancel intent takes effect at once in onStartCommand.
 * Each step records its PlaylistStatus in a volatile field and in private SharedPreferences, so
 * static helpers such as getStatus and isLoading can query it from any ContextWrapper. Results go
 * out as local broadcasts carrying the status, filename or playlist id. A successful load or
 * expand also replaces the static currentPlaylist, which expand and save later read.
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

public class Audio521210_PlaylistManager extends IntentService {
	// Preference constants.
	private static final String s_pref_name = "com.mivorio.dev842139.app960923.Audio521210.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum name; getStatus reads the same key.
	 */
	private static final String s_pref_playlist_status = "STATUS";

	// IntentService action constants.
	private static final String s_action_load = "com.mivorio.dev842139.app960923.Audio521210.PlaylistManager.action.LOAD";
	/**
	 * Cancel is recognised in onStartCommand on the main thread, so it can reach work still
	 * running on the worker thread; onHandleIntent later ignores it.
	 */
	private static final String s_action_cancel = "com.mivorio.dev842139.app960923.Audio521210.PlaylistManager.action.CANCEL";
	private static final String s_action_expand = "com.mivorio.dev842139.app960923.Audio521210.PlaylistManager.action.EXPAND";
	private static final String s_action_save = "com.mivorio.dev842139.app960923.Audio521210.PlaylistManager.action.SAVE";

	// Parameter constants.
	private static final String s_param_filename = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME";
	private static final String s_param_files_resid = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID";
	private static final String s_param_titles_resid = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID";
	private static final String s_param_descriptions_resid = "com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String s_param_track_types_resid = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string; see the expand branch of
	 * onHandleIntent.
	 */
	private static final String s_param_save_after_expanding = "com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent
	 * the handler falls back to DEFAULT_MAX_PLAYLIST_AGE.
	 */
	private static final String s_param_max_age_millisecs = "com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast constants.
	private static final String s_broadcast_playlist_loaded = "com.mivorio.dev842139.app960923.Audio521210.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String s_broadcast_playlist_saved = "com.mivorio.dev842139.app960923.Audio521210.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String s_broadcast_playlist_expanded = "com.mivorio.dev842139.app960923.Audio521210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String s_broadcast_playlist_not_loaded = "com.mivorio.dev842139.app960923.Audio521210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String s_broadcast_playlist_error = "com.mivorio.dev842139.app960923.Audio521210.PlaylistManager.broadcast.ERROR";


	// Broadcast parameter constants.
	private static final String s_param_playlist_id = "com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID";
	private static final String s_param_status = "com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS";

	// Playlist constants.
	// 1 day in milliseconds
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24;

	// Member variables.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save; kept in a field so onStartCommand and onDestroy can cancel
	 * the one in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel intent and never cleared on this instance, so every later load or expand
	 * handled by the same instance reports itself cancelled.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Public methods.
	public Audio521210_PlaylistManager() {
		super("Audio521210_PlaylistManager");
	}

	/**
	 * Reads the stored status rather than the field, so it works without a running instance; an
	 * expand in progress also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio521210_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static Playlist getCurrentPlaylist() {
		return Audio521210_PlaylistManager.currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so the file is accepted however
	 * old its timestamp is.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio521210_PlaylistManager.s_action_load,
				null, context, Audio521210_PlaylistManager.class);
		intent.putExtra(Audio521210_PlaylistManager.s_param_filename, filename);
		intent.putExtra(Audio521210_PlaylistManager.s_param_max_age_millisecs, 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (s_action_load.equals(action)) { 
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(s_param_filename);
				final long maxAgeMillisecs = intent.getLongExtra(
						s_param_max_age_millisecs, DEFAULT_MAX_PLAYLIST_AGE);

				Playlist playlist = null;
				// A null or empty filename fails before any loader is created, with ERROR_LOADING
				// and an error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after loading, so a cancel that arrives mid-load
				// overrides any result; the builder check also covers a builder left over from an
				// earlier expand on this instance.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					// Status was already set to FRESH inside loadPlaylist; broadcastPlaylistLoaded
					// also makes this playlist current.
					broadcastPlaylistLoaded(filename, playlist);
					return;

				} else {
					// Send a PLAYLIST_NOT_LOADED broadcast.
					Intent statusBroadcast = new Intent();
					// The status extra carries whatever loadPlaylist last set, for example STALE
					// or NOT_FOUND.
					statusBroadcast.setAction(s_broadcast_playlist_not_loaded);
					statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					statusBroadcast.putExtra(s_param_status, this.status.name());
					statusBroadcast.putExtra(s_param_filename, filename);
					broadcastManager.sendBroadcast(statusBroadcast);
				}

			} else if (s_action_expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Reads the static playlist once, so the checks and the builder below all use the
				// same object.
				final Playlist playlistOriginal = currentPlaylist;
				if (playlistOriginal == null) {
					// Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = (playlistOriginal != null) ? 
						playlistOriginal.id : null;
				// All four resource ids must be supplied: a missing one becomes 0, and
				// getStringArray throws Resources.NotFoundException for an id that does not exist,
				// which is not caught here.
				final int filesResId = intent.getIntExtra(s_param_files_resid, 0);
				final int trackTypesResId = intent.getIntExtra(s_param_track_types_resid, 0);
				final int titlesResId = intent.getIntExtra(s_param_titles_resid, 0);
				final int descriptionResId = intent.getIntExtra(s_param_descriptions_resid, 0);
				final String filename = intent.getStringExtra(s_param_filename);
				// A null filename passes the empty-string test, so with the flag set savePlaylist
				// is still called and ends in ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(s_param_save_after_expanding, false)) ? 
								true : false;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistOriginal.id);
					return;
				}
				else if (playlistOriginal != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// Create playlist builder.
						builder = new Playlist.PlaylistBuilder(
								playlistOriginal.id, playlistOriginal.source);
						if (builder != null) {
							// Load the resource arrays.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							final Playlist.PlaylistBuilder currentBuilder = builder;
							currentBuilder.name = playlistOriginal.name;
							currentBuilder.description = playlistOriginal.description;
							currentBuilder.albumArtTag = playlistOriginal.albumArtTag;
							currentBuilder.siteUrl = playlistOriginal.siteUrl;

							playlist = currentBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A builder cancelled while building takes priority over any playlist it returned.
				if (builder != null &&
						builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// Steps run in order: status first, then the audio service, then the broadcast
					// that makes this playlist current, and last the optional save, which moves
					// status on to SAVING and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// Notify the audio service.
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast that playlist expanded.
					broadcastPlaylistExpanded(playlist);

					// Save the playlist.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (s_action_save.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(s_param_filename);
				// Saves whatever playlist is current; a null current playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(Audio521210_PlaylistManager.currentPlaylist, filename);
			} else if (s_action_cancel.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (s_action_cancel.equals(action)) {
				// The intent still goes to super below and is queued, but onHandleIntent does
				// nothing for it.
				cancelled = true;

				// Cancel loader.
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}

				// Cancel builder.
				if (builder != null) {
					builder.cancel();
				}

				// stopSelf() without a start id stops the service regardless of other start
				// requests; onDestroy then cancels a loader or builder that is still active.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader that is still loading or saving
		// is flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
					(loader.isLoading() || loader.isSaving())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (builder != null &&
				(builder.isPending() ||
						builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	static public String getPrefix() {
		// Matches the common prefix of the action and broadcast constants; the extra keys use a
		// different prefix that lacks Audio521210.
		return "com.mivorio.dev842139.app960923.Audio521210.PlaylistManager.";
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				s_pref_name, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(s_pref_playlist_status)) {
			String statusName = prefs.getString(s_pref_playlist_status,
					PlaylistStatus.UNKNOWN.name());
			// Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if
			// the stored string is not a PlaylistStatus name.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	// Private methods.
	private void putStatus(final String tag, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(s_pref_name, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				// commit writes synchronously on the calling thread; its boolean result is not
				// checked.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so age is measured from the start of loading.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() ||
						loader.isInterrupted()) {
					// Cancelled. Skip further processing.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, a timestamp of 1,000 and a loadTime of 90,000,000 give
					// 89,999,000 ms, which is over the one-day default of 86,400,000, so the
					// playlist is STALE. A negative difference, meaning a timestamp in the future,
					// is also stale.
					long diffMillis = loadTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && 
							(diffMillis < 0 || diffMillis > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Notify the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND rather than an error; this catch must come
				// before IOException, its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Any failure, whether a null playlist, a null or empty filename or an IOException, falls
		// through to ERROR_SAVING and an error broadcast; only success returns early.
		if (playlist != null &&
				filename != null && 
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces the field, so onDestroy sees that a save
			// is in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Failed to save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// Every status change goes through here, so the field and the stored preference stay in
		// step.
		this.status = status;
		putStatus(s_pref_playlist_status, status);
	}

	private void broadcastSaved(String filename) {
		Intent statusBroadcast = new Intent();
		statusBroadcast.setAction(s_broadcast_playlist_saved);
		statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		statusBroadcast.putExtra(s_param_filename, filename);
		broadcastManager.sendBroadcast(statusBroadcast);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			// Send a PLAYLIST_LOADED broadcast.
			Intent statusBroadcast = new Intent();
			statusBroadcast.setAction(s_broadcast_playlist_loaded);
			statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Save the loaded playlist to be the current playlist.
			currentPlaylist = playlist;
			statusBroadcast.putExtra(s_param_filename, filename);
			statusBroadcast.putExtra(s_param_playlist_id, playlist.id);
			broadcastManager.sendBroadcast(statusBroadcast);
		}
	}		
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			// Send a PLAYLIST_EXPANDED broadcast.
			Intent statusBroadcast = new Intent();
			statusBroadcast.setAction(s_broadcast_playlist_expanded);
			statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Save the expanded playlist to be the current playlist.
			currentPlaylist = playlist;
			statusBroadcast.putExtra(s_param_playlist_id, playlist.id);
			broadcastManager.sendBroadcast(statusBroadcast);
		}
	}		
	private void broadcastError(final String filename, final String playlistId) {
		Intent statusBroadcast = new Intent();
		statusBroadcast.setAction(s_broadcast_playlist_error);
		statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the error status before broadcasting.
		statusBroadcast.putExtra(s_param_status, status.name());
		if (filename != null) {
			statusBroadcast.putExtra(s_param_filename, filename);
		}
		if (playlistId != null) {
			statusBroadcast.putExtra(s_param_playlist_id, playlistId);
		}

		broadcastManager.sendBroadcast(statusBroadcast);
	}
}
