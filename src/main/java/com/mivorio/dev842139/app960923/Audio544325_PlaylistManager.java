/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Each status change is kept both in a
 * volatile field and in private shared preferences, so the static helpers such as readStatus can
 * answer from any component without a service instance. Loading goes through loadPlaylist, which
 * checks the saved file's age before reading it. Expanding builds a new playlist from the static
 * currentPlaylist plus string arrays named by resource ids, and can go on to savePlaylist. Cancel
 * intents are caught in onStartCommand on the main thread, which sets flags that the worker checks
 * after each long step.
 */
package com.mivorio.dev842139.app960923;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app960923.Playlist.PlaylistBuilder;
import com.mivorio.dev842139.app960923.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio544325_PlaylistManager extends IntentService {
	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast send its name so
	 * receivers can tell why a job ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * 86,400,000 ms, used only as the default max age when a load intent has no max-age extra.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * The builder or loader of the job in progress, kept in fields so onStartCommand and onDestroy
	 * can cancel it from another thread.
	 */
	private volatile PlaylistBuilder expander;
	private volatile PlaylistLoader store;
	/**
	 * Static, so the last loaded or expanded playlist outlives any one service instance; expanding
	 * uses it as the base.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio544325_PlaylistManager() {
		super("Audio544325_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist skip the age check, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio544325_PlaylistManager.ACTION_LOAD, null, context, Audio544325_PlaylistManager.class);
		intent.putExtra(Audio544325_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio544325_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. All but
	 * the cancelled case set a matching status here.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {
		Playlist playlist = null;

		store = new PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before opening, so the file's age is measured from the start
				// of the load.
				long curTime = System.currentTimeMillis();
				store.open(this, fileName);
				if (!store.isCancelled() && !store.isFailed()) {
					long playlistAge = curTime - store.timestamp;
					// A max age of zero or less disables the check. Example with one day allowed:
					// a timestamp two hours old gives 7,200,000 <= 86,400,000, so it is read; a
					// timestamp in the future gives a negative age and counts as stale.
					if (maxAgeInMilliSecs <= 0 || 
						(playlistAge >= 0 && playlistAge <= maxAgeInMilliSecs)) {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences appPreferences = context.getSharedPreferences(SHARED_PREFS_NAME,	MODE_PRIVATE);
		if (appPreferences != null && appPreferences.contains(SHARED_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(appPreferences.getString(SHARED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone, so the file write can finish.
		if (status != PlaylistStatus.SAVING && store != null &&
			(store.isPending() || store.isRunning())) {
			store.state = PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent runs queued intents one by one and would only
			// see this one after the current job ends; the flags reach the running job at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is one day; createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Checked after the load because loadPlaylist also returns null when cancelled,
				// and a cancel must not be reported as stale or missing.
				if (cancelled || 
					(store != null && store.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else if (playlist == null) {
					// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;

					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken once into a local, so the base stays the same for the whole expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off; a null name passes this test and is then
				// refused by savePlaylist with ERROR_SAVING.
				boolean saveExpandedPlaylist = 
						(!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist gets the base's id, title and the metadata copied
						// below, with its tracks taken from the four resource arrays.
						expander = new PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							String[] filePaths = resources.getStringArray(filesArrayResId);
							String[] trackTitles = resources.getStringArray(titlesArrayResId);
							String[] trackDescriptions = resources.getStringArray(descriptionsArrayResId);
							String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
							expander.description = basePlaylist.description;
							expander.category = basePlaylist.category;
							expander.author = basePlaylist.author;
							expander.artwork = basePlaylist.artwork;
							playlist = expander.addTracks(filePaths, trackTitles, 
									trackDescriptions, trackTypes).build();
						}
					}

				}
				// A cancel that arrives while the builder runs is only seen here, after build has
				// returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
 				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(playlist);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;

					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving comes after the expanded broadcast, so receivers see EXPANDED before
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveExpandedPlaylist) {
					savePlaylist(playlist, fileName);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one wrapping this playlist, so onDestroy's check applies
		// to the save in progress.
		store = new PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		try {
			store.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private static final String SHARED_PREFS_NAME =
			"com.mivorio.dev842139.app960923.Audio544325.PlaylistManager";
	private static final String SHARED_STATUS_KEY = "STATUS";
	/**
	 * The field serves this instance; the preference copy is what readStatus returns to other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(SHARED_STATUS_KEY, status);
	}
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences appPreferences = getSharedPreferences(SHARED_PREFS_NAME,	MODE_PRIVATE);
		if (appPreferences != null) {
			SharedPreferences.Editor  editor = appPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id extras are added only when given; the status extra is always sent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private final static String EXTRA_PREFIX = 
			"com.mivorio.dev842139.app960923.PlaylistManager.extra.";
	/**
	 * Actions and broadcasts share the getPackagePrefix prefix, while extras use EXTRA_PREFIX,
	 * which differs from it; senders and receivers should use these constants rather than build
	 * the strings.
	 */
	private static final String ACTION_PREFIX = 
			getPackagePrefix()+"action.";
	public static final String ACTION_LOAD =
			ACTION_PREFIX+"LOAD";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX+"EXPAND";
	public static final String ACTION_SAVE =
			ACTION_PREFIX+"SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX+"CANCEL";
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX+"FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX+"PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX+"STATUS";
	private static final String BROADCAST_ACTION_PREFIX = 
			getPackagePrefix()+"broadcast.";
	public static final String ACTION_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";

	public static String getPackagePrefix() {
		return "com.mivorio.dev842139.app960923.Audio544325.PlaylistManager.";
	}
}
