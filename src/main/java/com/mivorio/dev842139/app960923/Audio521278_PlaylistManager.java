/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by each Intent's action, and reports results as local broadcasts. Each step records a
 * PlaylistStatus in the volatile status field and in a private SharedPreferences file, so the
 * static query helpers can see progress through readStatus. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which expand and save requests read, so a successful load or
 * setCurrentPlaylist must come before them. A cancel request is handled in onStartCommand on the
 * main thread, where it flags the loader, the builder and the cancelled field that the worker
 * checks.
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

public class Audio521278_PlaylistManager extends IntentService {

    /**
     * Actions matched in onHandleIntent; CANCEL is also matched in onStartCommand so it can act on
     * work already running.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app960923.Audio521278.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app960923.Audio521278.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app960923.Audio521278.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app960923.Audio521278.PlaylistManager.action.CANCEL";

    /**
     * Name of the private preferences file that holds the last status under PREF_STATUS;
     * getPreferencesName returns it with a trailing dot.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev842139.app960923.Audio521278.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Used both as keys read from request intents and as keys written into outgoing broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS";
	
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME";
    /**
     * Zero or less turns the age check off; when the extra is absent, onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays read during expansion; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; each carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev842139.app960923.Audio521278.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app960923.Audio521278.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app960923.Audio521278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app960923.Audio521278.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app960923.Audio521278.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Volatile because onDestroy and broadcastError read it while the worker thread writes it;
     * other components read the preference copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives each service instance; it is replaced only by a successful load or
     * expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Kept in a field so onStartCommand and onDestroy can set cancelReason while the worker is
     * inside load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistBuilder expansionBuilder;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set only by a cancel request and never cleared, so later queued load and expand requests in
     * this instance also end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio521278_PlaylistManager() {
        super("Audio521278_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename) {
    	
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521278_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        
    	// A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
   
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or fails. A cancel leaves the status as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();

    	if (loader != null) {
    		
    		try {

    			// The time is taken before loading. A file modified after it gives a negative age,
    			// which counts as stale when a limit is set.
    			long currentTime = System.currentTimeMillis();
    			
    			loader.load(this, filename);
    			
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				
    				long fileAge = currentTime - loader.lastModified;
    				
        			// With a limit of 86,400,000 and a file modified 90,000,000 ms before
        			// currentTime, the age exceeds the limit, so the status becomes STALE and
        			// nothing is parsed. With a limit of 0 the check is skipped.
        			if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
        				setStatus(PlaylistStatus.STALE);
        			}
        			else {

        				// AudioService is told here, before onHandleIntent stores the playlist in
        				// currentPlaylist and broadcasts it.
        				playlist = loader.parse(this);
        				
        				setStatus(PlaylistStatus.FRESH);
        				
        				AudioService.onPlaylistLoaded(playlist);
        			}
    			}
    			else if (!loader.isCancelled()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			
    		} catch (FileNotFoundException e) {
    			
    			// FileNotFoundException is a subclass of IOException and is caught first;
    			// otherwise a missing file would be reported as ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    			
    		} catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }

	/**
	 * Returns the status last stored by any instance, or UNKNOWN when none was stored; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus constructedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences =
			context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String s = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			constructedStatus = PlaylistStatus.valueOf(s);
		}

		return constructedStatus;
	}
	
	public static String getPreferencesName() {
		return PREFERENCES_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    /**
     * Shared by SAVE requests and save-after-expand. A null playlist, or a null or empty filename,
     * gives ERROR_SAVING and an error broadcast. Otherwise the status goes to SAVING, then to
     * SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else {

    		setStatus(PlaylistStatus.SAVING);
    		
    		// Stored in the field so onDestroy can see it; onDestroy leaves it alone while the
    		// status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);

    		if (loader != null) {
    			
    			try {
    				loader.save(this, filename);

    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    				
    			} catch (IOException ex) {
    				ex.printStackTrace();
    	    		setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, null);
    			}
    		}
    	}
    }

	/**
	 * Writes both the field and the preference. commit blocks until the value is stored, so the
	 * static query helpers see each change before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		putStatusPreference(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatusPreference(String key, PlaylistStatus status) {
		
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());

				editor.commit();
			}		
		}
	}

	/**
	 * The status extra comes from the field, so callers set the error status first; the filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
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
    
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
    static boolean isExpanding(android.content.ContextWrapper context) {
	
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the stored status, so the answer reflects the last step recorded by any instance, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
    	
    	PlaylistStatus status = readStatus(context);
    	
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
    	
    	PlaylistStatus status = readStatus(context);
    	
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {

    	// A save in progress is left to finish. Otherwise a running load or save gets a CANCELLED
    	// cancelReason.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && 
	    		(loader.isLoading() || loader.isSaving())) {
	    			
		    	loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
	    	}
    	}
    	
    	if (expansionBuilder != null &&
   			(expansionBuilder.isRunning() || expansionBuilder.isFinished())) {
	    			
    		expansionBuilder.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Requests run one after another on the worker thread; a CANCEL intent also reaches this
     * method, after onStartCommand has already acted on it, and is ignored here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    	if (intent != null) {
    		
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
	        	
	            // LOADING is recorded before the filename is checked, so even a rejected request
	            // passes through LOADING.
	            setStatus(PlaylistStatus.LOADING);

	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The default of 1000*60*60*24 = 86,400,000 ms applies only when the extra is
	            // absent; createLoadIntent always sets 0.
	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	            										1000 * 60 * 60 * 24);
	
	            if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	            }

	            else {
		            
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            
	            	// A cancel can arrive from onStartCommand while loadPlaylist runs. If the
	            	// flag, the loader or the builder shows it, the request ends with
	            	// CANCELLED_LOADING and an error broadcast, even when a playlist was parsed.
	            	if (!cancelled && (loader == null || !loader.isCancelled()) &&
	            		(expansionBuilder == null || !expansionBuilder.isCancelled())) {
		            	
			            if (playlist != null) {

			            	if (playlist != null) { 						
								// Broadcast the loaded playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast is sent, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
			            }
			            
			            // Broadcast the failure to load
			            else {
			            	
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
			            }
	            	}
	            	else {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		
	    				broadcastError(filename, null);
	            	}
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	
	            setStatus(PlaylistStatus.EXPANDING);

	            // Read once into a local so the id, name and settings used below all come from the
	            // same playlist.
	            Playlist current = currentPlaylist;
	            
	            if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	            	
	            }
	            else {
	            	String playlistId = current.id;
	            	
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Requires the flag and a filename that is not empty. A null filename still
	            	// passes, and savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfterExpanding = (
	            		!"".equals(filename) &&
	            	    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
	            	);

	            	Playlist playlist;
	            	
	            	// A cancel before building reports CANCELLED_EXPANDING with the current id and
	            	// returns, leaving currentPlaylist unchanged.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, current.id);

	            		playlist = null;
	            		return;
	            	}
	            	else 
	            	if (current != null) {
			        	
	            		Resources resources = this.getResources();
	            		
			        	if (resources != null) {
			        		
			        		// The new builder keeps the current id and name and copies directory,
			        		// source, extension and sortOrder, so only the tracks come from the
			        		// resource arrays.
			        		expansionBuilder =
			        			new Playlist.PlaylistBuilder(current.id, current.name);

			        		if (expansionBuilder != null) {

				        		// getStringArray throws Resources.NotFoundException for id 0 or
				        		// any id that is not a string array, so all four extras are
				        		// needed.
				        		String[] files = resources.getStringArray(filesResId);
				        		String[] titles = resources.getStringArray(titlesResId);
				        		String[] descriptions = resources.getStringArray(descriptionsResId);
				        		String[] trackTypes = resources.getStringArray(trackTypesResId);
				        		
				        		expansionBuilder.directory = current.directory;
				        		expansionBuilder.source = current.source;
				        		expansionBuilder.extension = current.extension;
				        		expansionBuilder.sortOrder = current.sortOrder;

				        		playlist = expansionBuilder.setTracks(files, titles, descriptions, trackTypes).build();
				        	}
			        		else {
			        			playlist = null;
			        		}
			        	}
			        	else {
			        		playlist = null;
			        	}
	            	}
	            	else {
	            		playlist = null;
	            	}
	            	
	            	// A cancel that reached the builder during build wins over any built result.
	            	if (expansionBuilder != null && expansionBuilder.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);	            	
	            		broadcastError(null, playlistId);
	            	}
			        else {
			            if (playlist != null) {
			            	setStatus(PlaylistStatus.EXPANDED);

			        		// Receives the expanded playlist, before currentPlaylist is
			        		// replaced below.
			        		AudioService.onPlaylistExpanded(playlist);
			        		
			            	if (playlist != null) 							{
			            		// Broadcast the expanded playlist

			            		Intent broadcastIntent = new Intent();
			            		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			            		// Replaced after AudioService is notified and before the
			            		// broadcast, so receivers read the expanded playlist.
			            		currentPlaylist = playlist;

			            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			            		broadcastManager.sendBroadcast(broadcastIntent);
			            	}
			            	// Saving runs after the expanded broadcast, so SAVED or ERROR_SAVING
			            	// replaces EXPANDED as the stored status.
			            	if (saveAfterExpanding) {
			            		savePlaylist(playlist, filename);
			            	}
			            }
			            else {
			            	setStatus(PlaylistStatus.ERROR_EXPANDING);	            	
	            			broadcastError(null, playlistId);
			            }
	            	}
	            }
	        } else if (ACTION_SAVE.equals(action)) {

	            // With no current playlist, savePlaylist changes this to ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);

	            Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(playlist, filename);

	        } else if (ACTION_CANCEL.equals(action)) {
	            // Cancellation is handled in onStartCommand
	        }
    	}    	
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Handled here so that a cancel request interrupts work already in progress
		if (intent != null) {
			final String action = intent.getAction();
			
			// Runs on the main thread before the intent is queued, so it can flag work
			// onHandleIntent is doing now; the intent still goes on to the superclass and is
			// queued.
			if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	        	
		    	if (loader != null) {
		        			
			    	loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		    	}    
		    	if (expansionBuilder != null) { 
		    		expansionBuilder.cancel();
		    	}
		    	
	            stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
