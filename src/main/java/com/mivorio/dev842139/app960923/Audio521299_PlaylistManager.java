/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request moves a status through
 * setStatus, which keeps it in a field and also commits it to shared preferences so the static
 * readStatus helpers can report it to other components. A loaded or expanded playlist becomes the
 * static current playlist before its broadcast goes out, and expanding and saving both start from
 * that reference. A CANCEL intent is acted on in onStartCommand, which flags the running loader or
 * builder, and the worker checks those flags once the load or expansion returns.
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

public class Audio521299_PlaylistManager extends IntentService
{
	public Audio521299_PlaylistManager()
   {
		super("Audio521299_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread because onHandleIntent takes queued intents
		// one after another, so a CANCEL handled there would only be seen after the load or
		// expansion it is meant to stop had finished.
		if ((intent != null) && "com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			// The loader is only given a cancel reason, while the builder below is cancelled
			// through a call.
			if (loader != null)
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPING_SERVICE;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME");
			// Defaults to 24*60*60*1000 = 86,400,000 ms, one day; createLoadIntent sends 0, which
			// turns the age check in loadPlaylist off.
			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);

			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the null test, so a playlist that finished loading
			// just as a cancel arrived is discarded and reported as CANCELLED_LOADING.
			if (cancelled || ((loader != null) && loader.cancelled()) || ((expander != null) && expander.cancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				broadcastPlaylistLoaded(filename, playlist);
				return;
			}
			
			// Failed to load the playlist, so broadcast an intent stating that a
			// playlist is not available.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status carries the reason loadPlaylist left behind: NOT_FOUND, STALE or
			// ERROR_LOADING.
			broadcastIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		else if ("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion extends the playlist set by an earlier load or expansion, so without one
			// there is nothing to build on.
			final Playlist old_playlist = getCurrentPlaylist();
			if (old_playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String old_playlistId = old_playlist.id;

			// All four array ids are needed, since getStringArray throws
			// Resources.NotFoundException for an id, such as the default 0, that names no array.
			final int filesResId = intent.getIntExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME");
			// Only an empty filename turns saving off here; a null filename still lets the flag
			// through, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename))
					&& intent.getBooleanExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, old_playlistId);
				return;
			}
			else if (old_playlist != null)
			{
   			Resources resources = getResources();
   			if (resources != null)
   			{
   				// The builder starts from the old playlist's id and title and is kept in the
   				// expander field so CANCEL or onDestroy can reach it while addTracks runs.
   				expander = new Playlist.PlaylistBuilder(old_playlist.id, old_playlist.title);
   				if (expander != null)
   				{
   					final String[] files = resources.getStringArray(filesResId);
   					final String[] titles = resources.getStringArray(titlesResId);
   					final String[] descriptions = resources.getStringArray(descriptionsResId);
   					final String[] trackTypes = resources.getStringArray(trackTypesResId);
 
   					// Copies these four values so the expanded playlist keeps the old playback
   					// mode, state, track index and position.
   					expander.mode = old_playlist.mode;
               expander.trackPosition = old_playlist.trackPosition;
               expander.trackIndex = old_playlist.trackIndex;
               expander.state = old_playlist.state;

   					Playlist.PlaylistBuilder pb = expander.addTracks(files, titles, descriptions, trackTypes);
   					expandedPlaylist = pb.build();
   				}
   			}
			}
			// The builder is asked again after build, so a cancel that landed during addTracks
			// wins over a built result.
			if ((expander != null) && expander.cancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, old_playlistId);
			}
			else if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the expanded playlist before the broadcast replaces the
				// current playlist reference.
				AudioService.playlistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				// Saving comes after the expanded playlist is already current and broadcast, so a
				// save failure only adds an ERROR broadcast.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, old_playlistId);
			}
		}
		else if ("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is current; with none set, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancelling is handled in onStartCommand()
		}
	}

	//
	// Loading Methods
	//

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.action.LOAD", null,
				context, Audio521299_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load succeeded, was not cancelled and passed the age check,
	 * and then also sets FRESH and passes it to AudioService; the other paths return null with a
	 * status naming the reason, except cancellation, whose status onHandleIntent sets.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try
		{
			Playlist playlist = null;
			// now is taken before the load, so time spent reading the file does not count towards
			// the age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.cancelled() && loader.failed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.cancelled() || loader.failed())
				return null;

			final long age = now-loader.iTimestamp;
			// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
			// the limit and the result is STALE; a timestamp later than now gives a negative age
			// and is STALE too, while maxAgeMillis 0 skips the test.
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.playlistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e)
		{
			// A missing file gets its own status so receivers can tell it apart from a read error.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	//
	// Saving Methods
	//

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Saving replaces the loader field with this one; onDestroy leaves the loader alone while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	//
	// Broadcasts
	//

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist == null)
			return;
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending so receivers that call getCurrentPlaylist see
		// the new playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist == null)
			return;
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the failure status just before calling, and receivers tell failures
		// apart by it.
		intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	//
	// Status Methods
	//

	private void setStatus(PlaylistStatus status)
	{
		// The field serves this instance, while the stored preference lets other components read
		// the status through readStatus.
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been written yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager", MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putString(key, status.name());

		// commit writes synchronously, so the status is stored before the broadcast that follows
		// goes out.
		editor.commit();
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefsName()
   {
	   return "com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.";
   }

	//
	// Current Playlist Reference
	//
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// 
	// Overrides
	//

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is only marked with a cancel reason and the builder cancelled; both are left
		// alone when not pending or running.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPING_SERVICE;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	//
	// Instance Variables
	//

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, which is why it is
	 * volatile like the status, expander and loader fields.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the reference is shared with other components and outlives any one service
	 * instance.
	 */
	private static Playlist currentPlaylist;
}
