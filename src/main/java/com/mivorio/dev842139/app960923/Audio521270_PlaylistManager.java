/*
 * Runs playlist work off the main thread as an IntentService: it loads a saved playlist file,
 * expands the current playlist from four string-array resources, and saves a playlist to a file.
 * onHandleIntent dispatches on the intent action, and each path records its progress with
 * setStatus. setStatus updates the in-memory status and also persists its name in shared
 * preferences, so other components can poll it through readStatus and the isExpanding-style
 * helpers. Results go out as local broadcasts. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later expand and save intents read. Cancel intents are caught in
 * onStartCommand on the main thread, which flags whatever loader or expander onHandleIntent may be
 * running at that moment.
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

public class Audio521270_PlaylistManager extends IntentService 
{
	// default to unknown playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// most recently loaded or built playlist
	private static Playlist currentPlaylist;
	
	// loads playlist definition from XML file contents
	private volatile Playlist.PlaylistLoader loader;
	// builds playlist from expanded playlist resources
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by a cancel intent in onStartCommand on the main thread, and read by onHandleIntent
	 * on the worker thread, hence volatile; nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; every broadcast helper depends on it, so they may only run after
	 * onCreate, which holds for onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;

	// prefix shared by the actions and broadcasts of this service
	static final String ACTION_PREFIX = "com.mivorio.dev842139.app960923.Audio521270.PlaylistManager.";

	// playlist management intents
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	/**
	 * Never processed in onHandleIntent; onStartCommand reacts to it before the intent is queued.
	 */
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

	// playlist management broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS with the status name, such as STALE, NOT_FOUND or ERROR_LOADING, plus
	 * EXTRA_FILENAME.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Always carries EXTRA_STATUS, and carries EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when the
	 * caller passed a non-null value.
	 */
	public static final String BROADCAST_PROBLEM = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app960923." + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app960923." + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app960923." + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app960923." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app960923." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app960923." + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app960923." + "PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; a null filename passes that
	 * check, and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app960923." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A value of zero or less turns the staleness check off; when the extra is absent, a load uses
	 * one day, 86400000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app960923." + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	// for saving playlist status to app service preferences
	private static final String STATUS_PREFS = "com.mivorio.dev842139.app960923." + "Audio521270.PlaylistManager";
	/**
	 * The single preferences key; its value is a PlaylistStatus name, which readStatus turns back
	 * into the enum.
	 */
	static final String STATUS_KEY = "STATUS";

	public Audio521270_PlaylistManager ()
	{
		// IntentService uses this name for its worker thread.
		super("Audio521270_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service; the caller still has to pass it to startService.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audio521270_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// a max age of zero accepts the saved playlist regardless of its age
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null if specified playlist was aborted, is stale or fails to load.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis)
	{
		// Stays null on the stale, cancelled, not-found and error paths, so callers can tell
		// success apart only by a non-null result.
		Playlist list = null;
		
		// A new loader each call, kept in the field so onStartCommand and onDestroy can set its
		// cancelReason while load is running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// load and time 
				final long loadStartTime = System.currentTimeMillis();

				// A FileNotFoundException here maps to NOT_FOUND, and any other IOException maps
				// to ERROR_LOADING.
				loader.load(this, filePath);
				// was load cancelled while in progress
				if (!loader.isCancelled() && loader.isLoaded())
				{
					// compare loaded playlist's age to the requested staleness cut-off time
					long ageMillis = loadStartTime - loader.loadTime;
					// Age is measured from loader.loadTime to the start of this load. Example:
					// loadTime one hour (3600000 ms) before the start and a max of 86400000 gives
					// FRESH, while a loadTime 25 hours earlier gives STALE. A negative age is
					// stale unless the limit is 0 or less.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						list = loader.build(this);
						// FRESH is stored before the playlist goes to AudioService, so anyone
						// polling the status already sees a usable playlist.
						setStatus(PlaylistStatus.FRESH);
						// hand the loaded playlist to the audio service
						AudioService.setPlaylist(list);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so it works from any component and
	 * reflects the last setStatus even after the service has stopped; with no stored key it
	 * returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(STATUS_PREFS, 0/*MODE_PRIVATE*/);
		if (settings != null && settings.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Static, so the playlist outlives one service instance; expand and save intents operate on
	 * whatever was last stored here.
	 */
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	/**
	 * Lets other code replace the playlist that the next expand or save intent will use.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding (ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both helpers check the persisted status, so a crash mid-operation can leave LOADING, SAVING
	 * or EXPANDING stored until the next setStatus.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// cancel any current loading unless already saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			// cancel as soon as feasible
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		// stop an expansion that is still in progress
		if (expander != null && (expander.isBuilding() || expander.isExpanding()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Rejects a null playlist or a null or empty filename by falling through to ERROR_SAVING. The
	 * save replaces the loader field with one wrapping the playlist, and success returns early
	 * after broadcasting SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// setup for saving
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			// attempt to save
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status extra is read from the field when the broadcast is sent, so every caller runs
	 * setStatus before calling this.
	 */
	private void broadcastError(String extraFilename, String extraPlaylistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PROBLEM);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (extraFilename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, extraFilename);
		}
		if (extraPlaylistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, extraPlaylistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistSaved(String filePath) 
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filePath);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * IntentService delivers intents here one at a time on its worker thread, so a load, an expand
	 * and a save never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age of one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty or missing filename is reported as ERROR_LOADING without touching the
				// loader.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
					// Any of the three cancel flags wins over the load result, including the flag
					// set in onStartCommand after loadPlaylist returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// indicate playlist load was aborted
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null && playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// most recently loaded playlist
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcaster.sendBroadcast(localIntent);
						}
						else
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// return status code
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(localIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// EXPANDING is persisted first so isExpanding and isLoadingOrExpanding report true
				// for the whole build.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String currentPlaylistId = currentPlaylist.playlistId;

					Playlist expandedPlaylist = null;

					// load resources defining files, titles, descriptions and types for each track
					int trackFilesLoadResourceId = (int)intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Every one of the four ids reaches getStringArray, so callers must supply all
					// four extras as string-array resources.
					int trackTitlesResourceId = (int)intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResourceId = (int)intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackFilesTypesResourceId = (int)intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						// indicate playlist expansion was aborted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					// must have most-recently-loaded playlist object to expand
					else if (currentPlaylist != null && currentPlaylist != null)
					{
						// initialize playlist builder with current playlist as reference
						final Resources res = getResources();
						if (res != null)
						{
							// Seeded with the current playlist's id and source, and kept in the
							// field so a cancel intent can call expander.cancel() during the
							// build.
							expander = new Playlist.PlaylistBuilder(currentPlaylistId, currentPlaylist.source);
							if (expander != null)
							{
								// attempt to expand
								String[] trackFileNames = res.getStringArray(trackFilesLoadResourceId);
								String[] trackTitles = res.getStringArray(trackTitlesResourceId);
								String[] trackDescriptions = res.getStringArray(trackDescriptionsResourceId);
								String[] trackFileTypes = res.getStringArray(trackFilesTypesResourceId);
								
								// build expanded playlist
								Playlist.PlaylistBuilder builder = expander;
								// Copies folder, name, type and sortOrder so the expanded playlist
								// keeps the same metadata as the one it replaces.
								builder.folder = currentPlaylist.folder;
								builder.name = currentPlaylist.name;
								builder.type = currentPlaylist.type;
								builder.sortOrder = currentPlaylist.sortOrder;
								expandedPlaylist = builder.withEntries(trackFileNames, trackTitles, trackDescriptions, trackFileTypes)
										 					.build();
							}
						}
					}
					
					// A cancel during the build takes precedence even when a playlist was
					// produced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						// EXPANDED is set before the AudioService update and the broadcast; an
						// optional save afterwards moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// update the playlist in the audio service
						AudioService.updatePlaylist(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// most recently built playlist
							Audio521270_PlaylistManager.currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							broadcaster.sendBroadcast(localIntent);
						}
						
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, saveFilename);
						}
					}
					else 
					{
						// Reached when the builder produced nothing, for example when getResources
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and then
				// the final status.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// already handled in onStartCommand()
			}
		}
	}

	/**
	 * Every status change goes to both the instance field, used by onDestroy and the broadcasts,
	 * and to preferences, used by readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// persist the status so other services or activities can query it
		writeStatusValue(STATUS_KEY, status);
	}

	private void writeStatusValue(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(STATUS_PREFS, 0/*MODE_PRIVATE*/);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// The value is a plain enum name; commit writes synchronously on the worker
				// thread, so readers see the new status once setStatus returns.
				editor.putString(key, value.name());
				// commit changes
				editor.commit();
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander while an earlier intent is still inside onHandleIntent; super then queues the
	 * intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				cancelled = true;
				// interrupt any in-progress loading:
				if (loader != null)
				{
					// cancel as soon as feasible
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Asks the system to stop the service; onDestroy then repeats its own cancel
				// checks.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
