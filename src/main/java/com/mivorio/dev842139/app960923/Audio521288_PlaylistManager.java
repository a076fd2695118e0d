/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast, with error broadcasts carrying the PlaylistStatus reached. The
 * status is kept both in a volatile field and in shared preferences, so the static queries at the
 * end can read it from other components. Cancel requests are caught in onStartCommand on the
 * calling thread and flag the loader and expander that the worker checks. The static
 * currentPlaylist links the actions: load and expand set it, while expand and save read it, so
 * those two need a prior load or setCurrentPlaylist.
 */
package com.mivorio.dev842139.app960923;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521288_PlaylistManager extends IntentService {
	/**
	 * Shared-preferences file holding the last status under KEY_STATUS; getStatus reads the same
	 * file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app960923.Audio521288.PlaylistManager"; 
	private static final String KEY_STATUS = "STATUS";
	
	// Actions the IntentService can perform
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.action.CANCEL";

	// Parameters
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The playlist id extra travels on loaded, expanded and error broadcasts.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	// Keep loading/expanding objects and status so cancel operation can abort work
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Loader and expander are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Last status set by setStatus; broadcastError copies it into the status extra and onDestroy
	 * checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand and read by the worker thread between steps.
	 */
	private volatile boolean cancelled; 
	
	// Current playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Builds a load request with maximum age 0, which loadPlaylist treats as no age limit, so the
	 * stored file is loaded however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio521288_PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * The string names the worker thread that IntentService creates.
	 */
	public Audio521288_PlaylistManager() {
		super("Audio521288_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize local broadcast manager
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Aborts unfinished work when the service is destroyed. A loader is left alone while the
	 * status is SAVING so an in-progress save is not cut short, whereas loading is flagged as
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel loader
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		
		// Cancel expand
		if (expander != null 
				&& (expander.isStarted() || expander.isRunning()) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.LOADING);

				// Get params
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the age limit defaults to one day: 24*60*60*1000 =
				// 86,400,000 ms. createLoadIntent always supplies 0 instead.
				final long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								24 * 60 * 60 * 1000);

				// An empty or missing filename fails at once with ERROR_LOADING; when it was null
				// the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load playlist
				Playlist playlist = loadPlaylist(filename,
						maxAgeMillis);

				// Has user cancelled?
				if (cancelled
						|| (loader != null && loader
								.isCancelled())
						|| (expander != null && expander
								.isCancelled())) {
					// A cancel observed after loading wins over any result, so no PLAYLIST_LOADED
					// is sent even if a playlist was read.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Playlist loaded?
				if (playlist != null) {
					// Broadcast message to indicate that playlist was loaded
					if (playlist != null) {
						// The loaded playlist becomes currentPlaylist before the broadcast goes
						// out, so receivers can fetch it with getCurrentPlaylist.
						Intent broadcast = new Intent();
						broadcast.setAction(
								"com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Set current playlist
						currentPlaylist = playlist;
						// Add params
						broadcast
								.putExtra(
										com.mivorio.dev842139.app960923.Audio521288_PlaylistManager.EXTRA_FILENAME,
										filename);
						broadcast
								.putExtra(
										com.mivorio.dev842139.app960923.Audio521288_PlaylistManager.EXTRA_PLAYLIST_ID,
										playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// The status extra holds whatever loadPlaylist last set: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast
							.setAction(
									"com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Add params
					broadcast
							.putExtra(
									com.mivorio.dev842139.app960923.Audio521288_PlaylistManager.EXTRA_STATUS,
									status.name());
					broadcast
							.putExtra(
									com.mivorio.dev842139.app960923.Audio521288_PlaylistManager.EXTRA_FILENAME,
									filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.SAVING);

				// Extract current playlist from state
				Playlist playlist = currentPlaylist;

				// Get filename
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// Save playlist
				savePlaylist(playlist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.EXPANDING);

				// Extract current playlist from state
				Playlist playlist = currentPlaylist;
				// Expanding works on currentPlaylist; with none set it fails at once with
				// ERROR_EXPANDING and an error broadcast with no filename or id.
				if (playlist == null) {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured now because playlist is replaced by the build result below,
				// which may be null, and the later error broadcasts still need the id.
				String playlistId = playlist.id;

				// Get resource ids
				final int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when requested and the filename is not empty. Example:
				// filename "a.pls" with the flag true saves; filename "" never does; a null
				// filename passes this test but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				// Has user cancelled?
				if (cancelled) {
					// A cancel that arrived before building leaves currentPlaylist unchanged.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else {
					// Expand playlist
					Resources resources = this.getResources();
					// A null Resources or builder yields a null playlist, which falls through to
					// ERROR_EXPANDING below.
					if (resources == null) {
						playlist = null;
					} else {
						// Create builder object
						expander = new Playlist.PlaylistBuilder(
								playlist.id, playlist.name);
						if (expander == null) {
							playlist = null;
						} else {
							// The four arrays go to addItems in files, titles, descriptions, track
							// types order, and build returns null when expansion fails.
							final String[] files = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							// Copy metadata from old playlist to new playlist
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;

							// Expand. If not successful, playlist will
							// be
							// null
							playlist = expander.addItems(files,
									titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// Has user cancelled?
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Playlist expanded?
				if (playlist != null) {
					// The status turns EXPANDED and the audio service gets the new playlist before
					// the broadcast and the optional save.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(playlist); 

					// Broadcast message to indicate that playlist was expanded
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(
								"com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Set current playlist
						currentPlaylist = playlist;
						// Add params
						broadcast
								.putExtra(
										com.mivorio.dev842139.app960923.Audio521288_PlaylistManager.EXTRA_PLAYLIST_ID,
										playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Save if necessary
					if (saveAfterExpanding) {
						// Saving runs on this same worker thread, so after EXPANDED the status
						// moves through SAVING to SAVED or ERROR_SAVING.
						this.savePlaylist(playlist, filename);
					}
				} else {
					// Failure here covers a null Resources, a null builder or a null build result.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every start request, ahead of the queue, so a cancel takes
	 * effect while a long job is still running in onHandleIntent. The cancel intent is still
	 * passed to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handle cancel action immediately
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Stop loading
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}

				// Stop expanding
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels whatever loader or
				// expander remains.
				stopSelf();
			}
		}
		// Next, super implementation calls onHandleIntent
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes playlist to filename through a new loader, kept in the loader field so onDestroy can
	 * see it saving. Reports PLAYLIST_SAVED with status SAVED, or an error broadcast with
	 * ERROR_SAVING on null or empty input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast saved
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Announces a finished save; the only extra is the filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast
				.setAction("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Add params
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Failure paths funnel through here; the status extra is the field's current value, so callers
	 * set the status first. Filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast
				.setAction("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Add params
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Keeps the in-memory status for this instance's broadcasts and persists it for getStatus,
	 * which other components call without a service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save status
		putStatus(KEY_STATUS, status);
	}

	/**
	 * Mode 0 is private mode; commit writes synchronously, so the value is stored before the
	 * caller's next broadcast goes out.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}			
		}
	}
	
	/**
	 * Returns null on cancel, failure, staleness or a read error, and sets a matching status for
	 * each except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Create loader object
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Remember time before loading to use as baseline for
				// checking max age of file
				long nowMillis = System.currentTimeMillis();

				// Load file properties. Need these for checking
				// age of playlist
				loader.loadProperties(this, filename);

				// Stop if cancelled or failed
				if (loader.isCancelled() || loader.isFailed()) {
					// On cancel the status is left at LOADING; a failure sets ERROR_LOADING. The
					// caller then reports a cancellation or sends NOT_LOADED.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Is playlist too old?
				long millisSinceLoad = nowMillis - loader.timestampMillis;
				if (maxAgeMillis > 0
						&& (millisSinceLoad < 0 || millisSinceLoad > maxAgeMillis)) {
					// Playlist is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// If not too old, load the playlist
				Playlist playlist = loader.load(this);
				setStatus(PlaylistStatus.FRESH);

				// Hand loaded playlist to the audio service
				AudioService.playlistLoaded(playlist);

				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Reached after a caught exception, with the status already at NOT_FOUND or ERROR_LOADING.
		return null;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * with a context, and gives UNKNOWN when nothing was stored. valueOf throws
	 * IllegalArgumentException for a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Load status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, 0);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefsName() {
		return "com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.";
	}

	/**
	 * Lets other components install the playlist that expand and save will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they report the last step recorded by setStatus,
	 * even one whose service instance has been destroyed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
}
