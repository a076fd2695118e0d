/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by the intent's action, and reports each result as a local broadcast. Every step
 * writes a PlaylistStatus both to the volatile status field and to SharedPreferences under
 * "STATUS", so other components can poll progress through readStatus and the is...() helpers. The
 * loaded or expanded playlist is kept in the static currentPlaylist, and later EXPAND and SAVE
 * requests read it, so they need a prior load or setCurrentPlaylist. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the current loader
 * or builder while the worker is still inside them.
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

public class Audio521280_PlaylistManager extends IntentService {

	/**
	 * IntentService uses the given name for its worker thread.
	 */
	public Audio521280_PlaylistManager() {
		super("Audio521280_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service so that, once started, onHandleIntent takes the
	 * ACTION_LOAD path with the given file name instead of the default one-day age limit.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		
		//A max age of zero accepts a stored playlist regardless of its age
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio521280_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		
	}
	
	/**
	 * Returns null when the copy is stale, missing, unreadable, or the loader reports cancelled or
	 * failed. A cancel sets no status here, so the caller's LOADING stays in place; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		
		Playlist loadedPlaylist = null;
		
		// A fresh loader is stored in the field before open runs, so onStartCommand or onDestroy
		// can set its cancelReason while the file is being read.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			
			try {
				// The time is taken before open, so the time spent reading the file does not add
				// to the measured age.
				long now = System.currentTimeMillis();
				playlistStore.open(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					//See if the stored file is less than the max age - a max age <= 0 accepts any age
					long creationDelta = now - playlistStore.createdMillis;
					// With maxAgeMillis 86400000 (one day), a file created 90000000 ms earlier
					// gives a creationDelta above the limit, so the status is STALE and null is
					// returned. A negative delta (creation time after now) is also treated as too
					// old.
					if ((maxAgeMillis > 0) && ((creationDelta < 0) || (creationDelta > maxAgeMillis))) {
						//Too old
						setStatus(PlaylistStatus.STALE);
					} else {
						//Not too old - use this data
						loadedPlaylist = playlistStore.readPlaylist(this);
						// FRESH is set and AudioService is told before onHandleIntent stores
						// currentPlaylist and sends the loaded broadcast.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return loadedPlaylist;
		
	}
	
	/**
	 * Reads the status that the last setStatus committed, so it works from any context without a
	 * reference to the service. It returns UNKNOWN when nothing was stored, and a stored name that
	 * matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String storedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(storedStatus);
			}
		}
		return status;
		
	}
	
	/**
	 * The request actions and broadcast actions declared below all begin with this string, so a
	 * receiver can match them by prefix.
	 */
	public static String getActionPrefix() {
		
		return "com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.";
		
	}
	
	/**
	 * Sets the playlist that the next EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		//Save reference to specified playlist
		currentPlaylist = playlist;
		
	}
	
	/**
	 * A null playlist or a null or empty name ends with ERROR_SAVING and an error broadcast, and
	 * no loader is created. Otherwise the status moves from SAVING to SAVED with a PLAYLIST_SAVED
	 * broadcast, or to ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The loader is kept in the field, but onDestroy leaves it uncancelled while the status is
		// SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) return;
		
		try {
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		
	}
	
	/**
	 * The field is what broadcastError and onDestroy read, and the stored copy is what the static
	 * readers see.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		storeStatus("STATUS", status);
		
	}
	
	/**
	 * LocalBroadcastManager delivers only to receivers registered in this app's process.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
		
	}
	
	/**
	 * commit writes synchronously on the worker thread, so a readStatus call made after setStatus
	 * returns sees the new value.
	 */
	private void storeStatus(SharedPreferences prefs, String key, PlaylistStatus value) {
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
		
	}
	
	/**
	 * This is the same private preferences file that readStatus opens.
	 */
	private void storeStatus(String key, PlaylistStatus value) {
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		storeStatus(prefs, key, value);
		
	}
	
	/**
	 * The current status name is included so receivers can tell which failure occurred. The file
	 * name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String currentPlaylistId) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (currentPlaylistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		broadcaster.sendBroadcast(intent);
		
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	/**
	 * Like the two helpers below, this checks the persisted status, so after an EXPANDED or SAVED
	 * step all three return false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any onStartCommand or onHandleIntent call, so broadcaster is set
		// before any broadcast is sent.
		broadcaster = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		
		// A load still running or pending is cancelled, but not while a save is in progress. An
		// expansion still building or waiting is cancelled either way.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isLoading() || playlistStore.isPending())) {
			playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isBuilding() || playlistExpander.isWaiting())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			// LOADING is written before the name is checked, so even an invalid request passes
			// through LOADING before ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			
			//Get filename of playlist
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			
			//Ask for a max age for the stored version in case one exists (default one day) - if this is 
			//<=0 the stored version will be loaded regardless of its age
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// Without a file name nothing is opened, and the error broadcast is sent with no file
			// name extra.
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
			// A cancel from any source overrides whatever status loadPlaylist set, so receivers
			// get CANCELLED_LOADING rather than STALE or ERROR_LOADING.
			if (cancelled || 
				((playlistStore != null) && (playlistStore.isCancelled())) || 
				((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			if (loadedPlaylist != null) {
				//Broadcast the fact we've finished loading the playlist
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					//Save new current playlist for the next expansion request if necessary
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					// Only the id travels in the broadcast, while the playlist object itself is
					// held in currentPlaylist.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				//Broadcast that the playlist could not be loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		
		} else if (ACTION_EXPAND.equals(action)) {
			
			// Expansion works on the playlist from the last load, setCurrentPlaylist call or
			// expansion, and fails at once with ERROR_EXPANDING if there is none.
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			//Id of the playlist being expanded, reported if expansion fails or is cancelled
			String expandedPlaylistId = playlistToExpand.id;
			
			//Get resource IDs of arrays
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			//If requested get filename to save playlist as - it will not be saved if this is 
			//an empty string
			String saveOutputFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null name with the flag set still gives true, because !"".equals(null) is true.
			// savePlaylist then rejects the null name with ERROR_SAVING after the expansion has
			// already succeeded.
			boolean saveOutput = !"".equals(saveOutputFileName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			
			// The cancel flag is checked only once here, before building starts. A cancel that
			// arrives later reaches the builder through its cancel method instead.
			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
				
			} else {
				
				Resources res = this.getResources();
				if (res != null) {
					// The builder is stored in the field before tracks are added, so a cancel
					// arriving on the main thread can stop it mid-build.
					playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
					if (playlistExpander != null) {
						
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						//Copy properties from the current playlist
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.author = playlistToExpand.author;
						playlistExpander.imageUrl = playlistToExpand.imageUrl;
						playlistExpander.category = playlistToExpand.category;
						
						// The four arrays are passed together, and the builder combines them into
						// the new playlist's tracks.
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						
					}
				}
				
			}
			
			// Cancellation is checked before the result, so a build that was cancelled is reported
			// as CANCELLED_EXPANDING even if build() returned a playlist.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				//Expansion was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandedPlaylistId);
				
			} else if (expandedPlaylist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the expanded playlist, even though
				// currentPlaylist is replaced only below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					//Broadcast the fact we've finished expanding the playlist - passing
					//the Id of the playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					//Save new current playlist
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// Saving comes after the expanded broadcast, and savePlaylist moves the status on
				// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
				if (saveOutput) {
					savePlaylist(expandedPlaylist, saveOutputFileName);
				}
				
			} else {
				// This is reached when getResources returned null or build() produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandedPlaylistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			
			// savePlaylist sets SAVING again, and a null currentPlaylist or an empty name ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			//Get filename to save playlist under
			String saveOutputFileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, saveOutputFileName);
			
		} else if (ACTION_CANCEL.equals(action)) {
			//Cancellation is handled in onStartCommand
		}
		
	}

	/**
	 * This runs on the main thread as each intent arrives, so a cancel takes effect while the
	 * worker is still busy with an earlier intent instead of waiting its turn in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				//Signal to the worker that it should cancel processing
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues every intent for onHandleIntent, including ACTION_CANCEL,
		// which does nothing there.
		return super.onStartCommand(intent, flags, startId);
		
	}

	/**
	 * This private preferences file holds the "STATUS" key written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app960923.Audio521280.PlaylistManager";

	static final String EXTRA_FILENAME = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.action.CANCEL";
	
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.ERROR";
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * It is volatile because the worker thread writes it and onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * onStartCommand sets this on the main thread, and the worker reads it in onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	//Holder of current playlist
	private static Playlist currentPlaylist;
	
	//Loader used for the most recent load or save
	private volatile Playlist.PlaylistLoader playlistStore;
	
	//Builder used for the most recent expansion
	private volatile Playlist.PlaylistBuilder playlistExpander;

}
