/*
 * Runs playlist work as an IntentService. Load, expand and save intents are handled one at a time
 * on a worker thread by onHandleIntent, while onStartCommand acts on a cancel at once by flagging
 * the volatile cancelled, loader and builder fields. Every state change goes through setStatus,
 * which keeps the status in a field and also commits it to shared preferences, so the static
 * readStatus helpers can query it from any context. Outcomes go out as local broadcasts whose
 * status, filename and playlist id extras tell receivers what happened. A successful load or
 * expand replaces the static currentPlaylist, which later expand and save requests read, so a load
 * or setCurrentPlaylist must come first for those to do anything.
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

/**
 * Handles local playlists in background.
 */
public class Audio521310_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app960923.PlaylistManager.";
	/**
	 * Preferences file that holds only the STATUS key, written by storeStatus and read by
	 * readStatus.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev842139.app960923.Audio521310.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";
	protected static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String ERROR = PREFIX + "broadcast.ERROR";
	protected static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String LOAD = PREFIX + "action.LOAD";
	private static final String EXPAND = PREFIX + "action.EXPAND";
	private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE = PREFIX + "action.SAVE";
	private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String CANCEL = PREFIX + "action.CANCEL";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID =  EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Static, so it is shared by every instance of the service and by the static accessors, and it
	 * outlives a single service run within the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile like the next three fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcast;


	public Audio521310_PlaylistManager()
	{
		super("Audio521310_PlaylistManager");
	}


	/**
	 * Sets the max age to 0, which turns the age check in loadPlaylist off; without this extra,
	 * onHandleIntent would apply its 86,400,000 ms (24 hour) default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD, null, context, Audio521310_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Loads the playlist stored in the given file.
	 *
	 * @param filename name of the file to load
	 * @param ttl      maximum age of the file in milliseconds; 0 or less disables the age check
	 * @return null if no playlist was loaded
	 */
	private Playlist loadPlaylist(String filename, long ttl)
	{
		Playlist playlist = null;
		try
		{
			loader = new Playlist.PlaylistLoader();
			if (loader == null)
			{
				playlist = null;
			}
			else
			{
				// Calculate last modified age (in milliseconds)
				long nowMillis = System.currentTimeMillis();
				// The timestamp is taken before load runs, so the time spent reading the file
				// counts toward the age.
				loader.load(this, filename);
				// A cancelled or unfinished loader gives null. A cancel leaves the status as the
				// caller set it; an unfinished load sets ERROR_LOADING.
				if (loader.isCancelled() || !loader.isFinished())
				{
					playlist = null;
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example: with ttl 86,400,000 and a file modified two hours before the
					// request, age is 7,200,000, so the playlist is built; a modification time
					// later than nowMillis gives a negative age and STALE.
					long age = nowMillis - loader.lastModified;

					// Check to see if we want a fresh playlist ?
					if (ttl > 0 && (age < 0 || age > ttl))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						// AudioService is told about the new playlist here, before onHandleIntent
						// stores it in currentPlaylist and broadcasts PLAYLIST_LOADED.
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		}
		catch (FileNotFoundException fnf)
		{
			// FileNotFoundException is a subclass of IOException, so this catch must come first
			// for a missing file to report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}


	/**
	 * Gets saved status of playlist (i.e. if it is being loaded in the background or not)
	 *
	 * @param context calling context
	 * @return status
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when no status was ever stored; valueOf needs an exact constant name,
		// which setStatus supplies by always writing status.name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPreferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (playlistPreferences != null && playlistPreferences.contains(STATUS_PREFERENCE))
		{
			String statusString = playlistPreferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}


	public static String getPrefix()
	{
		return PREFIX;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * Saves playlist.
	 *
	 * @param playlist playlist to save
	 * @param filename name to save as
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips to ERROR_SAVING and an error broadcast
		// that carries the filename as given.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				// The success path returns early, so the error status below is reached only on
				// rejected input or an IOException.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Sets the status and writes it to shared prefs.
	 *
	 * @param status status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Through storeStatus's synchronous commit, the status is on disk before any broadcast
		// that follows, so receivers calling readStatus see the new value.
		storeStatus(STATUS_PREFERENCE, status);
	}


	/**
	 * Stores a status under the given key in shared prefs
	 *
	 * @param name name
	 * @param status status
	 */
	private void storeStatus(String name, PlaylistStatus status)
	{
		SharedPreferences playlistPreferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (playlistPreferences != null)
		{
			SharedPreferences.Editor edit = playlistPreferences.edit();
			if (edit != null)
			{
				edit.putString(name, status.name());
				edit.commit();
			}
		}
	}


	/**
	 * Sends a broadcast saying playlist has been saved successfully.
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		// localBroadcast is assigned in onCreate, so every broadcast helper relies on onCreate
		// having run.
		localBroadcast.sendBroadcast(intent);
	}


	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field at call time, so callers set the failure status before calling
		// this.
		intent.putExtra(STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus statusGet = readStatus(context);
		return (statusGet == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statusGet = readStatus(context);
		return (statusGet == PlaylistStatus.LOADING || statusGet == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statusGet = readStatus(context);
		return (statusGet == PlaylistStatus.SAVING || statusGet == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A pending or running load is marked cancelled; while saving, loader holds the playlist
		// being written and is left alone.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isLoading()))
		{
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isDone()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Loads, expands or saves a playlist depending on the intent's action.
	 *
	 * @param intent request to handle
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD.equals(action))
			{
				// LOADING is committed before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist;
				if (filename == null || "".equals(filename))
				{
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				// Cancellation is checked after loadPlaylist returns and wins even over a playlist
				// that was built, giving CANCELLED_LOADING instead of PLAYLIST_LOADED.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						// Broadcast that playlist is loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist already see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
						localBroadcast.sendBroadcast(broadcastIntent);
					}
					return;
				}
				else
				{
					if (playlist == null)
					{
						// Broadcast intent notifying that playlist NOT loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(STATUS, status.name());
						broadcastIntent.putExtra(FILENAME, filename);
						localBroadcast.sendBroadcast(broadcastIntent);
					}
					return;
				}
			}
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so the expansion works on one playlist even if
				// another thread calls setCurrentPlaylist meanwhile.
				Playlist current = currentPlaylist;
				if (current == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expanded;
				String playlistId = current.id;

				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				// With no FILENAME extra, "".equals(null) is false, so the flag follows
				// SAVE_AFTER_EXPANDING alone; savePlaylist then rejects the null name and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
				// The cancelled flag is checked once here; a cancel during building is caught
				// afterwards through builder.isCancelled().
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					expanded = null;
					return;
				}
				else if (current != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						builder = new Playlist.PlaylistBuilder(current.id, current.name);
						if (builder != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The builder starts from the current playlist's arrays, and the
							// resource arrays are then handed to withResources.
							builder.files = current.files;
							builder.titles = current.titles;
							builder.descriptions = current.descriptions;
							builder.trackTypes = current.trackTypes;
							expanded = builder.withResources(files, titles, descriptions, trackTypes).build();
						}
						else
						{
							expanded = null;
						}
					}
					else
					{
						expanded = null;
					}
				}
				else
				{
					expanded = null;
				}
				if (builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified first, then currentPlaylist is replaced and the
					// broadcast sent; an optional save follows, which overwrites EXPANDED with
					// SAVING and then SAVED or ERROR_SAVING.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(PLAYLIST_ID, expanded.id);
						localBroadcast.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding)
					{
						savePlaylist(expanded, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			}
			else if (CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}


	/**
	 * Cancels running work as soon as a cancel request arrives.
	 *
	 * @param intent intent passed to service
	 * @param flags  flags
	 * @param startId id
	 * @return status code
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// running work at once; the intent still goes to super, and onHandleIntent ignores it.
		if (intent != null && CANCEL.equals(intent.getAction()))
		{
			// Nothing in this class resets the flag, so any LOAD or EXPAND this instance handles
			// afterwards ends as cancelled.
			cancelled = true;
			if (loader != null)
			{
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (builder != null)
			{
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
